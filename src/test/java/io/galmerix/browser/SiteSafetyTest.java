/*
 * Pins the URL rules of SiteSafety and HostedWalletSignIn with fixed example URLs. It covers which
 * hosts map to an official service label, which frame and page URLs count as protected wallet or
 * swap pages, which hosts are flagged as lookalikes, and which sign-in URLs are retired. Each test
 * only calls static predicates and compares their results, so no state is shared and call order
 * does not matter.
 */
package io.galmerix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteSafetyTest {
    private static final String SWAP = "https://swap.tradehub.example";
    private static final String VAULT = "https://vault.tradehub.example";

    @Test
    public void officialServicesAndProtectedHostsNeedDefaultHttps() {
        // An explicit :443 still matches, but plain http and port 8443 give null below, so a match
        // needs https on the default port. The updates host is official here yet not protected
        // further down, so the two checks accept different hosts.
        assertEquals("TradeHub", SiteSafety.officialService(SWAP + ":443/trade"));
        assertEquals("TradeHub", SiteSafety.officialService("https://updates.tradehub.example/"));
        assertEquals("Phantom", SiteSafety.officialService("https://help.phantom.com/x"));
        assertEquals("Solflare", SiteSafety.officialService("https://app.solflare.com/"));
        assertEquals("Jupiter", SiteSafety.officialService("https://jup.ag"));
        assertNull(SiteSafety.officialService("http://swap.tradehub.example/"));
        assertNull(SiteSafety.officialService(SWAP + ":8443/"));
        assertNull(SiteSafety.officialService("https://example.org/"));
        // The www host counts as protected, while the http form of the bare domain does not.
        assertTrue(SiteSafety.isProtectedGalmeRixUrl("https://www.tradehub.example/"));
        assertFalse(SiteSafety.isProtectedGalmeRixUrl("https://updates.tradehub.example/"));
        assertFalse(SiteSafety.isProtectedGalmeRixUrl("http://tradehub.example/"));
    }

    @Test
    public void protectedFramesAndHomepageSwapSources() {
        // The swap page may frame the bridge page only at its exact path. Adding any query, or
        // using another parent host such as the explorer, makes the frame unprotected.
        assertTrue(SiteSafety.isProtectedAppFrame(SWAP + "/", VAULT + "/tool-bridge.html"));
        assertFalse(SiteSafety.isProtectedAppFrame(SWAP + "/", VAULT + "/tool-bridge.html?x=1"));
        assertFalse(SiteSafety.isProtectedAppFrame("https://explorer.tradehub.example/", VAULT + "/tool-bridge.html"));
        // The wallet cleaner frame counts only with its walletHost query; the same path without
        // that query is refused.
        assertTrue(SiteSafety.isProtectedAppFrame(VAULT + "/app/wallet-cleaner",
                "https://walletcleaner.tradehub.example/walletcleaner-app?walletHost=1"));
        assertFalse(SiteSafety.isProtectedAppFrame(VAULT + "/app/wallet-cleaner",
                "https://walletcleaner.tradehub.example/walletcleaner-app"));
        // The homepage may frame the swap host only with embed=homepage, and only when the
        // homepage itself is served over https.
        assertTrue(SiteSafety.isProtectedAppFrame("https://tradehub.example/", SWAP + "/?embed=homepage"));
        assertFalse(SiteSafety.isProtectedAppFrame("https://tradehub.example/", SWAP + "/?embed=other"));
        assertFalse(SiteSafety.isProtectedAppFrame("http://tradehub.example/", SWAP + "/?embed=homepage"));

        // The bare swap origin and embed=homepage are both accepted, with or without a trailing
        // slash on the homepage. Another swap path or a homepage subpage is not.
        assertTrue(SiteSafety.isHomepageSwapSource("https://tradehub.example", SWAP));
        assertTrue(SiteSafety.isHomepageSwapSource("https://tradehub.example/", SWAP + "/?embed=homepage"));
        assertFalse(SiteSafety.isHomepageSwapSource("https://tradehub.example/", SWAP + "/pools"));
        assertFalse(SiteSafety.isHomepageSwapSource("https://tradehub.example/news", SWAP));
    }

    @Test
    public void walletDashboardApprovalReturnAndPausedPages() {
        // A fragment such as #send stops the vault root from counting as the dashboard, and a
        // query likewise stops the pin dashboard. The approval page, by contrast, accepts a
        // fragment but refuses a query.
        assertTrue(SiteSafety.isWalletDashboard(VAULT + "/"));
        assertFalse(SiteSafety.isWalletDashboard(VAULT + "/#send"));
        assertTrue(SiteSafety.isVaultPinDashboard(VAULT + "/app/vault"));
        assertFalse(SiteSafety.isVaultPinDashboard(VAULT + "/app/vault?pin=1"));
        assertTrue(SiteSafety.isWalletApprovalPage(VAULT + "/app/tool-approval#x"));
        assertFalse(SiteSafety.isWalletApprovalPage(VAULT + "/app/tool-approval?x"));

        // The result URL is reduced to its scheme and host with no path, and the explorer host
        // gives null.
        assertEquals(SWAP, SiteSafety.walletToolOrigin(SWAP + "/wallet-tool-result"));
        assertNull(SiteSafety.walletToolOrigin("https://explorer.tradehub.example/"));
        // Each tool has its own return path and query. The return is refused when the expected
        // origin differs from the URL's, even when the path is right.
        assertTrue(SiteSafety.isWalletToolReturn(SWAP + "/wallet-tool-result?view=connect", SWAP));
        assertFalse(SiteSafety.isWalletToolReturn(SWAP + "/wallet-tool-result?view=other", SWAP));
        String notepad = "https://notepad.tradehub.example";
        assertTrue(SiteSafety.isWalletToolReturn(notepad + "/tradehub-wallet-result", notepad));
        assertFalse(SiteSafety.isWalletToolReturn(notepad + "/wallet-tool-result", notepad));
        assertFalse(SiteSafety.isWalletToolReturn(notepad + "/tradehub-wallet-result", SWAP));

        String approval = VAULT + "/app/tool-approval";
        // Every approval case here is refused: a null or other origin, no fragment, another tool's
        // fragment key, or a fragment without the expected key. No case shows an accepted
        // approval.
        assertFalse(SiteSafety.isWalletToolApproval(approval + "#swap-bridge=", null));
        assertFalse(SiteSafety.isWalletToolApproval(approval, SWAP));
        assertFalse(SiteSafety.isWalletToolApproval(approval + "#swap-bridge=", notepad));
        assertFalse(SiteSafety.isWalletToolApproval(approval + "#tool-bridge=", SWAP));
        assertFalse(SiteSafety.isWalletToolApproval(approval + "#not-json", SWAP));

        // Any vault path counts as paused, and so does the swap tool's result page, but the swap
        // root does not.
        assertTrue(SiteSafety.isPausedWalletUrl(VAULT + "/anything"));
        assertTrue(SiteSafety.isPausedWalletUrl(SWAP + "/wallet-tool-result"));
        assertFalse(SiteSafety.isPausedWalletUrl(SWAP + "/"));
    }

    @Test
    public void lookalikeLuresAreFlagged() {
        // Hyphenated hosts with login or support words are flagged under either scheme. A similar
        // news host, the real domain, localhost and a string that is not a URL are not flagged.
        assertTrue(SiteSafety.isLookalike("https://tradehub-login.example.net/"));
        assertTrue(SiteSafety.isLookalike("http://support.phantom-wallet.example/"));
        assertFalse(SiteSafety.isLookalike("https://tradehub-news.example/"));
        assertFalse(SiteSafety.isLookalike("https://tradehub.example/"));
        assertFalse(SiteSafety.isLookalike("https://localhost/"));
        assertFalse(SiteSafety.isLookalike("not a url"));
    }

    @Test
    public void retiredSignInUrlsMatchExactlyOrWithQueryOrFragment() {
        // Retired means the return path itself, optionally followed by a query or fragment. A
        // longer path that only starts with it is not retired, and null gives false rather than
        // throwing.
        String signIn = "https://vault.harbor.example/app/browser-sign-in-return";
        assertTrue(HostedWalletSignIn.isRetiredSignInUrl(signIn));
        assertTrue(HostedWalletSignIn.isRetiredSignInUrl(signIn + "#done"));
        assertTrue(HostedWalletSignIn.isRetiredSignInUrl(signIn + "?step=2"));
        assertFalse(HostedWalletSignIn.isRetiredSignInUrl(signIn + "-later"));
        assertFalse(HostedWalletSignIn.isRetiredSignInUrl(null));
        // The approval page counts as retired only when its fragment carries the profile sign-in
        // key.
        String approval = "https://vault.harbor.example/app/tool-approval";
        assertTrue(HostedWalletSignIn.isRetiredSignInUrl(approval + "#browser-profile-sign-in=1"));
        assertFalse(HostedWalletSignIn.isRetiredSignInUrl(approval + "#other=1"));
        assertFalse(HostedWalletSignIn.isRetiredSignInUrl(approval));
    }
}
