package io.galmerix.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Each test works one feature through BrowserActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BrowserActivity activity;

    private ActivityController<BrowserActivity> start(boolean privateWindow) {
        // A normal permission that the manifest asks for; Android grants it at install.
        shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        Intent intent = new Intent(app, BrowserActivity.class)
                .putExtra(BrowserActivity.EXTRA_PRIVATE_WINDOW, privateWindow);
        ActivityController<BrowserActivity> controller =
                Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        activity = controller.get();
        return controller;
    }

    private <T extends View> T find(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    private String visibleText() {
        return BrowserViewsTest.shownText(activity.getWindow().getDecorView());
    }

    private View described(String description) {
        return BrowserViewsTest.described(activity.getWindow().getDecorView(), description);
    }

    private void go(String typed) {
        find(EditText.class).setText(typed);
        find(EditText.class).onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private String shownAddress() {
        return find(EditText.class).getText().toString();
    }

    private GeckoSession session() {
        return find(GeckoView.class).getSession();
    }

    /** Opens the menu, chooses its item at index and returns the item's title. */
    private String chooseMenuItem(int index) {
        described("Menu").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
        return menu.getMenu().getItem(index).getTitle().toString();
    }

    static void pressDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startShowsHomeWithShortcutsAndLastVisit() {
        BrowserState.openLocal(app).recordVisit("https://example.org/news", "Morning news");
        start(false);
        String shown = visibleText();
        assertTrue(shown.contains("Harbor Browser"));
        assertTrue(shown.contains("Swap"));
        assertTrue(shown.contains("Morning news"));
        assertTrue(find(HomePanel.class).isShown());

        go("example.org/today");
        described("Switch tabs").performClick();
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(described("Open last visited, example.org").isShown());
    }

    @Test
    public void typedAddressOrSearchOpensAndUnsafeInputOpensNothing() {
        start(false);
        for (String unsafe : new String[] {"", "//example.org", "javascript:alert(1)", "example.org\u0007"}) {
            go(unsafe);
            assertEquals(unsafe, shownAddress());
            assertTrue(find(HomePanel.class).isShown());
        }
        go("example.org");
        assertEquals("https://example.org", shownAddress());
        assertFalse(find(HomePanel.class).isShown());
        go("harbor news");
        assertEquals("https://www.google.com/search?q=harbor+news", shownAddress());
    }

    @Test
    public void suggestionsAreChosenByArrowKeysOrTap() {
        BrowserState.openLocal(app).recordVisit("https://docs.example.org/guide", "Guide");
        start(false);
        AddressSuggestionsView list = find(AddressSuggestionsView.class);
        EditText field = find(EditText.class);
        field.setText("docs");
        assertTrue(list.isShown());
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://docs.example.org/guide", shownAddress());
        assertFalse(list.isShown());

        field.setText("harb");
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("https://harbor.example/", shownAddress());
    }

    @Test
    public void historyRecordsTitlesLeavesPrivateLinksOutAndClears() {
        start(false);
        go("example.org/page");
        GeckoSession session = session();
        session.getContentDelegate().onTitleChange(session, "Example page");
        go("https://example.org/reset?token=abc");
        List<BrowserState.Entry> history = BrowserState.openLocal(app).history();
        assertEquals(1, history.size());
        assertEquals("https://example.org/page", history.get(0).url);
        assertEquals("Example page", history.get(0).title);

        chooseMenuItem(2);
        assertNull(BrowserState.openLocal(app).lastVisited());
    }

    @Test
    public void bookmarkIconTogglesTheCurrentPage() {
        start(false);
        go("example.org/read");
        described("Add bookmark").performClick();
        assertTrue(BrowserState.openLocal(app).isBookmarked("https://example.org/read"));
        described("Remove bookmark").performClick();
        assertFalse(BrowserState.openLocal(app).isBookmarked("https://example.org/read"));
        assertTrue(described("Add bookmark").isShown());
    }

    @Test
    public void tabsSurviveRestartAndPrivateWindowKeepsNoHistory() {
        ActivityController<BrowserActivity> first = start(false);
        go("example.org");
        described("Switch tabs").performClick();
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        go("example.net");
        first.pause().stop().destroy();

        start(false);
        assertEquals("https://example.net", shownAddress());
        assertTrue(described("Switch tabs, 2 open tabs").isShown());
        described("Switch tabs").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("https://example.org", shownAddress());
        described("Switch tabs").performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent privateWindow = shadowOf(activity).getNextStartedActivity();

        ActivityController<BrowserActivity> window =
                Robolectric.buildActivity(BrowserActivity.class, privateWindow).setup();
        activity = window.get();
        assertTrue(visibleText().contains("Private tab"));
        go("example.com");
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        window.configurationChange(turned);
        activity = window.get();
        assertEquals("https://example.com", shownAddress());
        assertTrue(described("Switch tabs, 1 private tab").isShown());
        assertEquals("https://example.org", BrowserState.openLocal(app).lastVisited().url);
    }

    @Test
    public void siteIconTellsLookalikeOfficialHttpsAndHttpApart() {
        start(false);
        go("https://tradehub-login.example.net/");
        assertTrue(described("imitates a known service").isShown());
        go("https://portfolio.tradehub.example/");
        assertTrue(described("Official TradeHub site").isShown());
        go("https://example.org/");
        assertTrue(described("Secure connection").isShown());
        go("http://example.org/");
        assertTrue(described("not secure").isShown());
    }

    @Test
    public void downloadIsSavedThroughConfirmAndPickerAndActiveTypeIsRefused() throws Exception {
        start(false);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri destination = DownloadTest.writableDocument(app, saved);
        byte[] bytes = "quarterly report".getBytes();

        GeckoSession session = session();
        session.getContentDelegate().onExternalResponse(session,
                new WebResponse.Builder("https://files.example.org/get?id=7")
                        .addHeader("content-disposition", "attachment; filename=\"report.pdf\"")
                        .addHeader("Content-Type", "application/pdf")
                        .body(new ByteArrayInputStream(bytes)).build());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("report.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(destination).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        awaitToast("Download saved.");
        assertArrayEquals(bytes, saved.toByteArray());

        session.getContentDelegate().onExternalResponse(session,
                new WebResponse.Builder("https://files.example.org/setup.apk")
                        .body(new ByteArrayInputStream(bytes)).build());
        assertEquals("For your safety, this file type was blocked.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passkeyResultReachesOnlyTheAskingPageAndOnePromptAtATime() {
        start(false);
        go("https://example.org/sign-in");
        PendingIntent operation = GeckoPasskeyActivityTest.prompt("com.google.android.gms", true);
        GeckoResult<Intent> first = BrowserActivity.runtime.getActivityDelegate().onStartActivityForResult(operation);
        assertTrue(GeckoPasskeyActivityTest.failure(
                BrowserActivity.runtime.getActivityDelegate().onStartActivityForResult(operation))
                instanceof IllegalStateException);

        Intent credential = new Intent().putExtra("credential", "signed");
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, credential);
        Object[] delivered = new Object[1];
        first.accept(value -> delivered[0] = value, null);
        assertSame(credential, delivered[0]);

        GeckoResult<Intent> stale = BrowserActivity.runtime.getActivityDelegate().onStartActivityForResult(operation);
        go("https://example.org/elsewhere");
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, credential);
        assertTrue(GeckoPasskeyActivityTest.failure(stale) instanceof CancellationException);
    }

    @Test
    public void phantomLinkFromPageIsDeniedAndNotHandedToUntrustedPhantom() {
        start(false);
        go("https://portfolio.tradehub.example/");
        String link = PhantomHandoff.browseUrl("https://portfolio.tradehub.example/");
        session().loadUri(link);
        assertEquals("https://portfolio.tradehub.example/", shownAddress());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("This page can't be opened in Phantom.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        chooseMenuItem(1);
        assertEquals("This page can't be opened in Phantom.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateBrowserStopsAtThePinnedReleaseSigner() throws Exception {
        start(false);
        assertEquals("Update browser", chooseMenuItem(0));
        awaitToast("Couldn’t check for a verifiable browser update.");
    }
}
