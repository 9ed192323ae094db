package io.galmerix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserStateTest {
    private static final String WALLET = "So11111111111111111111111111111111111111112";
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences preferences(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static List<String> urls(List<BrowserState.Entry> entries) {
        List<String> urls = new ArrayList<>();
        for (BrowserState.Entry entry : entries) urls.add(entry.url);
        return urls;
    }

    @Test
    public void keptWalletMovesIntoItsOwnStorage() {
        preferences("wallet_session").edit().putString("address", WALLET).commit();
        BrowserState wallet = BrowserState.openLocal(app);
        assertTrue(wallet.profileContextId().matches("w[0-9a-f]{32}"));
        assertFalse(preferences("wallet_session").contains("address"));
        wallet.recordVisit("https://example.org/", "Example");

        BrowserState later = BrowserState.openLocal(app);
        assertEquals(wallet.profileContextId(), later.profileContextId());
        assertEquals("Example", later.lastVisited().title);
        assertFalse(preferences("browser_state").contains("history"));
    }

    @Test
    public void malformedUnreadableOrMissingWalletUsesGuestStorage() {
        preferences("wallet_session").edit().putString("address", "0OIl-is-not-a-base58-wallet-address").commit();
        assertEquals("browser_guest", BrowserState.openLocal(app).profileContextId());
        // An unreadable wallet records nothing, so the next launch tries again.
        preferences("wallet_session").edit().putInt("address", 7).commit();
        assertEquals("browser_guest", BrowserState.openLocal(app).profileContextId());
        assertFalse(preferences("browser_state").contains("localProfileStorage"));

        preferences("wallet_session").edit().clear().commit();
        assertEquals("browser_guest", BrowserState.openLocal(app).profileContextId());
        assertEquals("browser_state", preferences("browser_state").getString("localProfileStorage", null));
        preferences("wallet_session").edit().putString("address", WALLET).commit();
        assertTrue(BrowserState.openLocal(app).profileContextId().startsWith("w"));
    }

    @Test
    public void linksCarryingPrivateMaterialAreNeverStored() {
        BrowserState state = BrowserState.openLocal(app);
        for (String url : new String[] {
                "https://example.org/callback?state=1&code=abc",
                "https://example.org/#access_token=abc",
                "https://example.org/file;sig=abc",
                "https://example.org/?next=%2526token%253D1",
                "https://example.org/connect?uri=wc:a1b2@2",
                "https://example.org/reset-password/abcdefghijklmnopqrstuvwx",
                "https://example.org/reset/MQ/abc123-0123456789abcdef0123",
                "https://vault.harbor.example/app/browser-sign-in-return?x=1",
                "https://vault.tradehub.example/app/tool-approval#request",
                "javascript:alert(1)"}) {
            assertFalse(url, BrowserState.canSaveAddress(url));
            state.recordVisit(url, "Page");
            assertFalse(url, state.toggleBookmark(url, "Page"));
        }
        assertTrue(state.history().isEmpty());
        assertTrue(state.bookmarks().isEmpty());
        for (String url : new String[] {
                "https://example.org/?barcode=1",
                "https://example.org/reset-password/short",
                "https://vault.tradehub.example/app/tool-approval"}) {
            assertTrue(url, BrowserState.canSaveAddress(url));
        }
    }

    @Test
    public void storedEntriesAreFilteredAgainWhenTheFilterVersionChanges() {
        String history = "[{\"url\":\"https://example.org/?token=a\",\"title\":\"t\"},"
                + "{\"url\":\"https://example.org/ok\",\"title\":\"code=123\"},5]";
        preferences("browser_state").edit().putString("history", history)
                .putString("tabs", "[\"https://example.org/?token=a\",\"https://example.org/ok\"]")
                .putInt("privateLinkFilterVersion", 6).commit();
        BrowserState state = BrowserState.openLocal(app);
        String pruned = preferences("browser_state").getString("history", "");
        assertFalse(pruned.contains("token") || pruned.contains("code=") || pruned.contains("5"));
        assertEquals("https://example.org/ok", state.history().get(0).title);
        assertEquals(Arrays.asList("", "https://example.org/ok"), state.loadTabs().urls);
        assertEquals(7, preferences("browser_state").getInt("privateLinkFilterVersion", 0));

        // At the current version the stored text is left alone, and reading still filters it.
        preferences("browser_state").edit().putString("history", history).commit();
        assertEquals(1, BrowserState.openLocal(app).history().size());
        assertEquals(history, preferences("browser_state").getString("history", ""));
    }

    @Test
    public void historyKeepsTheNewest250AndMovesARevisitToTheFront() {
        BrowserState state = BrowserState.openLocal(app);
        for (int i = 0; i <= 250; i++) state.recordVisit("https://example.org/" + i, "Page " + i);
        List<String> urls = urls(state.history());
        assertEquals(250, urls.size());
        assertEquals("https://example.org/250", urls.get(0));
        assertEquals("https://example.org/1", urls.get(249));

        state.recordVisit("https://example.org/100", "Again");
        urls = urls(state.history());
        assertEquals(250, urls.size());
        assertEquals("Again", state.lastVisited().title);
        assertEquals(urls.indexOf("https://example.org/100"), urls.lastIndexOf("https://example.org/100"));

        state.removeVisit("https://example.org/100");
        assertFalse(urls(state.history()).contains("https://example.org/100"));
        state.toggleBookmark("https://example.org/a", "A");
        state.toggleBookmark("https://example.org/b", "B");
        state.removeBookmark("https://example.org/a");
        assertEquals(List.of("https://example.org/b"), urls(state.bookmarks()));
    }

    @Test
    public void titlesAreCleanedCutWholeAndDroppedWhenPrivate() {
        BrowserState state = BrowserState.openLocal(app);
        state.recordVisit("https://example.org/a", " Bank\u202Eevil\u0007x ");
        assertEquals("Bank evil x", state.lastVisited().title);
        state.updateVisitTitle("https://example.org/a", "");
        assertEquals("Bank evil x", state.lastVisited().title);
        state.updateVisitTitle("https://example.org/a", "a".repeat(239) + "\uD83D\uDE00b");
        assertEquals("a".repeat(239), state.lastVisited().title);
        state.updateVisitTitle("https://example.org/a", "Done ?token=abc");
        assertEquals("a".repeat(239), state.lastVisited().title);
        state.recordVisit("https://example.org/b", "Reset#session=abc");
        assertEquals("https://example.org/b", state.lastVisited().title);
    }

    @Test
    public void tabsKeep24UnsafeOnesAsEmptyAndClampTheSelection() {
        BrowserState state = BrowserState.openLocal(app);
        List<String> urls = new ArrayList<>(List.of("https://example.org/?token=a"));
        for (int i = 1; i < 30; i++) urls.add("https://example.org/" + i);
        state.saveTabs(urls, 40);
        BrowserState.Tabs tabs = BrowserState.openLocal(app).loadTabs();
        assertEquals(24, tabs.urls.size());
        assertEquals("", tabs.urls.get(0));
        assertEquals("https://example.org/23", tabs.urls.get(23));
        assertEquals(23, tabs.selectedIndex);
        state.saveTabs(urls, -3);
        assertEquals(0, state.loadTabs().selectedIndex);
    }

    @Test
    public void corruptedStoredValuesReadAsEmpty() {
        preferences("browser_state").edit().putInt("history", 5).putString("bookmarks", "{not json")
                .putString("tabs", "[1,").putString("selectedTab", "x").commit();
        BrowserState state = BrowserState.openLocal(app);
        assertTrue(state.history().isEmpty());
        assertNull(state.lastVisited());
        assertTrue(state.bookmarks().isEmpty());
        assertTrue(state.loadTabs().urls.isEmpty());
        assertEquals(0, state.loadTabs().selectedIndex);
    }
}
