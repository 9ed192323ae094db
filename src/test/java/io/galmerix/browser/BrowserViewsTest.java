/*
 * Robolectric tests for the home panel, the address suggestion list and the tab-count icon,
 * checking the text they show, which views answer clicks or keys, and their accessibility labels.
 * Two static helpers do the inspecting: shownText walks a view tree and joins the text of each
 * visible TextView with newlines, and described finds a view by its content description so a test
 * can click it. Panel and suggestion tests hand in callbacks that append to the opened list, so
 * asserting on that list shows which addresses were really opened, and an empty list proves a
 * click did nothing.
 */
package io.galmerix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> opened = new ArrayList<>();

    /** Text of the TextViews that are not hidden themselves or by a parent. */
    static String shownText(View view) {
        // A view that is not VISIBLE hides its whole subtree, so this returns before any child is
        // read.
        if (view.getVisibility() != View.VISIBLE) return "";
        // A TextView ends the walk and adds its text plus a newline, so one row reads as lines
        // like "A\nexample.org\n/a\n"; a view that is neither a TextView nor a ViewGroup adds
        // nothing.
        if (view instanceof TextView text) return text.getText() + "\n";
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup group) {
            // Children are read in index order, so the joined text follows the child order.
            for (int i = 0; i < group.getChildCount(); i++) result.append(shownText(group.getChildAt(i)));
        }
        return result.toString();
    }

    static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches the description, not the shown text; only
        // the first match is returned, and null when none exists.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void managedHomeShowsOnlyProtectedShortcutsAndAllApps() {
        HomePanel panel = new HomePanel(app, false, true, opened::add);
        // Measuring loads the header art, so every picture has loaded under its pinned id.
        panel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        // Because text follows child order, the startsWith check also pins that Official sites
        // comes first and All apps right after it.
        String shown = shownText(panel);
        assertTrue(shown.startsWith("Official sites\nAll apps\n"));
        assertFalse(shown.contains("Swap"));
        // The click must pass exactly the directory address to the callback, once.
        described(panel, "Open All apps").performClick();
        assertEquals(List.of("https://harbor.example/tools/directory"), opened);
        assertEquals("Harbor Browser", app.getString(R.string.app_name));
    }

    @Test
    public void privateHomeHasNoShortcutsNorLastVisit() {
        HomePanel panel = new HomePanel(app, true, opened::add);
        panel.setLastVisited(new BrowserState.Entry("https://example.org/", "Example"));
        // The last visit set above shows nowhere; only the two-line private notice is visible.
        assertEquals("Private tab\nPages opened here stay out of your browsing history.\n", shownText(panel));
    }

    @Test
    public void lastVisitedCardShowsValidEntriesOnly() {
        HomePanel panel = new HomePanel(app, false, opened::add);
        // The normal panel shows the four default shortcut titles in this order.
        assertTrue(shownText(panel).contains("Harbor\nSwap\nWallet\nBlockBriefNews\n"));
        assertFalse(shownText(panel).contains("Last visited"));
        // The title equals the address, and the card shows host and non-default port,
        // example.org:8443, instead.
        panel.setLastVisited(new BrowserState.Entry("https://example.org:8443/a", "https://example.org:8443/a"));
        assertTrue(shownText(panel).endsWith("Last visited\nexample.org:8443\n"));
        // The card is kept from before the bad entry is set, so the click below tests that a stale
        // card opens nothing.
        View card = described(panel, "Open last visited, example.org:8443");
        panel.setLastVisited(new BrowserState.Entry("javascript:alert(1)", "Bad"));
        assertFalse(shownText(panel).contains("Last visited"));
        card.performClick();
        assertTrue(opened.isEmpty());
    }

    @Test
    public void suggestionRowsSkipBadEntriesAndSelectionMovesAsDocumented() {
        AddressSuggestionsView view = new AddressSuggestionsView(app);
        // The rows sit in the view's first child, one row per accepted entry.
        ViewGroup rows = (ViewGroup) view.getChildAt(0);
        view.show(List.of(new BrowserState.Entry("javascript:alert(1)", "Bad"),
                new BrowserState.Entry("https://example.org/a", "A"),
                new BrowserState.Entry("http://example.org/b", "B")), entry -> opened.add(entry.url));
        // The javascript: entry is dropped, leaving two rows.
        assertEquals(2, rows.getChildCount());
        assertEquals("A\nexample.org\n/a\n", shownText(rows.getChildAt(0)));
        assertEquals("B\nhttp://example.org\n/b\n", shownText(rows.getChildAt(1)));

        // Nothing is selected right after show, so activating does nothing and moving up fails.
        assertFalse(view.activateSelection());
        assertFalse(view.moveSelection(-1));
        // From no selection the first move selects row 0, the second row 1, and the third stays on
        // the last row but still returns true.
        assertTrue(view.moveSelection(1));
        assertTrue(view.moveSelection(1));
        assertTrue(view.moveSelection(1));
        assertTrue(rows.getChildAt(1).isSelected());
        assertTrue(view.moveSelection(-1));
        // The second move up leaves no row selected, as one move down then lands on row 0 and
        // activation opens A.
        assertTrue(view.moveSelection(-1));
        assertFalse(rows.getChildAt(0).isSelected());
        assertTrue(view.moveSelection(1));
        assertTrue(view.activateSelection());
        assertEquals(List.of("https://example.org/a"), opened);
    }

    @Test
    public void clearedSuggestionsIgnoreStaleClicksAndKeys() {
        AddressSuggestionsView view = new AddressSuggestionsView(app);
        view.show(List.of(new BrowserState.Entry("https://example.org/", "Example")), entry -> opened.add(entry.url));
        View row = ((ViewGroup) view.getChildAt(0)).getChildAt(0);
        view.clear();
        // The row was taken before clear, so this clicks a row of a cleared list.
        row.performClick();
        assertFalse(view.moveSelection(1));
        view.show(List.of(), entry -> opened.add(entry.url));
        // An empty list hides the whole view.
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(opened.isEmpty());
    }

    @Test
    public void tabCountLabelsNameTheWindowAndPlural() {
        BrowserIcon icon = new BrowserIcon(app, BrowserIcon.Symbol.TABS, "Switch tabs", 0xFFFFFFFF);
        // The boolean picks "open" or "private" in the label, and any count other than 1 takes the
        // plural.
        icon.setCount(1, false);
        assertEquals("Switch tabs, 1 open tab", icon.getContentDescription());
        icon.setCount(1, true);
        assertEquals("Switch tabs, 1 private tab", icon.getContentDescription());
        icon.setCount(3, true);
        assertEquals("Switch tabs, 3 private tabs", icon.getContentDescription());
    }
}
