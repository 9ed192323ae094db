/*
 * Tests for PhantomHandoff, which turns a page address into a browse link made of BROWSE, the
 * encoded page and REF, and for PhantomApp.isTrusted, which checks the signer of an installed
 * package. browseUrl and pickerBrowseUrl are expected to build links for https pages on the
 * portfolio host whose paths pass name and shape checks, and approvedBrowseUrl accepts a reported
 * link only when it rebuilds to the same host. pickerSource decides whether a picker page may act
 * on a target, and isBrowseRequest spots the browse path by itself.
 */
package io.galmerix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhantomHandoffTest {
    private static final String PAGE = "https://portfolio.tradehub.example";
    private static final String BROWSE = "https://phantom.com/ul/browse/";
    /**
     * The ref parameter carries only the encoded origin, with no path.
     */
    private static final String REF = "?ref=https%3A%2F%2Fportfolio.tradehub.example";

    @Test
    public void onlyPublicProtectedPagesAreHandedOff() {
        // Query and fragment are dropped and the path is encoded into one segment:
        // /holdings/sol?sort=1#top becomes %2Fholdings%2Fsol.
        assertEquals(BROWSE + "https%3A%2F%2Fportfolio.tradehub.example%2Fholdings%2Fsol" + REF,
                PhantomHandoff.browseUrl(PAGE + "/holdings/sol?sort=1#top"));
        // pickerBrowseUrl keeps the query, encoded as %3Fwallet%3Dphantom after the root slash.
        assertEquals(BROWSE + "https%3A%2F%2Fportfolio.tradehub.example%2F%3Fwallet%3Dphantom" + REF,
                PhantomHandoff.pickerBrowseUrl(PAGE + "/?wallet=phantom"));
        // Refused: account and password-reset paths (in any case), a seed.txt path, a 25-character
        // segment, a segment starting with a dash, an empty segment, plain http, a non-default
        // port, other hosts and null.
        for (String page : new String[] {
                PAGE + "/account", PAGE + "/Reset-Password", PAGE + "/a/seed.txt", PAGE + "/" + "a".repeat(25),
                PAGE + "/-start", PAGE + "/a//b", "http://portfolio.tradehub.example/", PAGE + ":8443/",
                "https://vault.tradehub.example/", "https://example.org/", null}) {
            assertNull(page, PhantomHandoff.browseUrl(page));
        }
    }

    @Test
    public void reportedBrowseLinksAreRebuiltOnlyForTheSameHost() {
        String self = BROWSE + "https%3A%2F%2Fportfolio.tradehub.example%2Fholdings" + REF;
        String root = BROWSE + "https%3A%2F%2Fportfolio.tradehub.example%2F" + REF;
        // A query inside the reported target is dropped, and the link is rebuilt from the path
        // alone.
        assertEquals(self, PhantomHandoff.approvedBrowseUrl(PAGE + "/holdings", self.replace("%2Fholdings", "%2Fholdings%3Fx%3D1")));
        // The site root is accepted even though the current page is /holdings.
        assertEquals(root, PhantomHandoff.approvedBrowseUrl(PAGE + "/holdings", root));
        for (String link : new String[] {
                BROWSE + "https%3A%2F%2Fportfolio.tradehub.example%2Fother" + REF,
                BROWSE + "https%3A%2F%2Fswap.tradehub.example%2F?ref=https%3A%2F%2Fswap.tradehub.example",
                BROWSE + "https%3A%2F%2Fportfolio.tradehub.example%2F?ref=https%3A%2F%2Fswap.tradehub.example",
                root + "%2Fpath", root + "&x=1", root + "#frag", root.replace("phantom.com", "www.phantom.com"),
                root.replace("https://", "http://"), BROWSE + "a/b" + REF, BROWSE + "%" + REF}) {
            assertNull(link, PhantomHandoff.approvedBrowseUrl(PAGE + "/holdings", link));
        }
        // A page that may not be handed off refuses even the root link.
        assertNull(PhantomHandoff.approvedBrowseUrl(PAGE + "/account", root));

        assertTrue(PhantomHandoff.isBrowseRequest("http://www.phantom.app:8080/ul/browse"));
        assertTrue(PhantomHandoff.isBrowseRequest(root));
        assertFalse(PhantomHandoff.isBrowseRequest("https://phantom.com/ul/browser"));
        assertFalse(PhantomHandoff.isBrowseRequest("https://phantom.example/ul/browse/x"));
    }

    @Test
    public void pickerSourcesMustStillPresentTheirTarget() {
        // With false, a page on the bare domain may act for the swap host, but the portfolio page
        // may not.
        assertEquals("https://swap.tradehub.example/",
                PhantomHandoff.pickerSource("https://tradehub.example/", "https://swap.tradehub.example/", false));
        assertNull(PhantomHandoff.pickerSource(PAGE + "/", "https://swap.tradehub.example/", false));
        // With true, the target must equal the page address, query included; a different query,
        // path or host gives null.
        assertEquals(PAGE + "/a?b=1", PhantomHandoff.pickerSource(PAGE + "/a?b=1", PAGE + "/a?b=1", true));
        assertNull(PhantomHandoff.pickerSource(PAGE + "/a?b=1", PAGE + "/a?b=2", true));
        assertNull(PhantomHandoff.pickerSource(PAGE + "/a", PAGE + "/b", true));
        assertNull(PhantomHandoff.pickerSource(PAGE + "/a", "https://swap.tradehub.example/a", true));
    }

    @Test
    public void phantomIsTrustedOnlyWithOnePinnedSigner() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is installed under PACKAGE_NAME yet, so trust is refused.
        assertFalse(PhantomApp.isTrusted(app));
        // Each round reinstalls the package with another signer set: one signature that is not
        // pinned, two signatures, and none; each is refused.
        for (Signature[] signers : new Signature[][] {
                {new Signature("0102")}, {new Signature("0102"), new Signature("0304")}, {}}) {
            SigningInfo signing = new SigningInfo();
            shadowOf(signing).setSignatures(signers);
            PackageInfo phantom = new PackageInfo();
            phantom.packageName = PhantomApp.PACKAGE_NAME;
            phantom.signingInfo = signing;
            shadowOf(app.getPackageManager()).installPackage(phantom);
            assertFalse(PhantomApp.isTrusted(app));
        }
    }
}
