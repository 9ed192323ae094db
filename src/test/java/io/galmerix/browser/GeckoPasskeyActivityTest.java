/*
 * Robolectric tests for GeckoPasskeyActivity, which starts a passkey prompt from a PendingIntent
 * and settles the GeckoResult it returns once the activity result arrives. The prompt helper
 * builds an immutable activity or broadcast PendingIntent and sets through the shadow which
 * package created it; lastCode reads back the request code that was started, and failure reports
 * how a result ended. The tests cover refused prompts, results for other codes, canceled or empty
 * results, cancel(), and a prompt that fails to start.
 */
package io.galmerix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeckoPasskeyActivityTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Wraps a real Robolectric activity, so its shadow records each intent sender start.
     */
    private final GeckoPasskeyActivity passkeys = new GeckoPasskeyActivity(activity);

    static PendingIntent prompt(String creator, boolean forActivity) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("passkey");
        // Both kinds use request code 0 and FLAG_IMMUTABLE; they differ only in whether they
        // target an activity.
        PendingIntent operation = forActivity
                ? PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        shadowOf(operation).setCreatorPackage(creator);
        return operation;
    }

    private GeckoResult<Intent> launch() {
        // The one case the tests accept: an activity prompt whose creator is
        // com.google.android.gms.
        return passkeys.launch(prompt("com.google.android.gms", true), () -> true);
    }

    private int lastCode() {
        return shadowOf(activity).getLastIntentSenderRequest().requestCode;
    }

    /** The exception the result completed with, or null while it is open or holds a value. */
    static Throwable failure(GeckoResult<?> result) {
        // The one-element array lets the lambda store the error, since a local that a lambda
        // captures must be effectively final.
        Throwable[] failure = new Throwable[1];
        result.accept(null, error -> failure[0] = error);
        return failure[0];
    }

    @Test
    public void onlyPlayServicesActivitiesMayPrompt() {
        assertTrue(failure(passkeys.launch(null, () -> true)) instanceof SecurityException);
        assertTrue(failure(passkeys.launch(prompt("com.example.other", true), () -> true)) instanceof SecurityException);
        assertTrue(failure(passkeys.launch(prompt("com.google.android.gms", false), () -> true)) instanceof SecurityException);
        // An accepted launch stays pending, and the top byte of its request code is 0x54 while the
        // lower bits may vary.
        assertNull(failure(launch()));
        assertEquals(0x54000000, lastCode() & 0xFF000000);
    }

    @Test
    public void foreignStaleCanceledAndEmptyResultsAreHandled() {
        GeckoResult<Intent> result = launch();
        int code = lastCode();
        Intent data = new Intent();
        // 4107 is 0x100B, whose top byte is 0 and not 0x54, so the result is not claimed.
        assertFalse(passkeys.onActivityResult(4107, Activity.RESULT_OK, data));
        // code ^ 1 keeps the top byte but flips the lowest bit, so it is claimed yet leaves the
        // pending result open.
        assertTrue(passkeys.onActivityResult(code ^ 1, Activity.RESULT_OK, data));
        assertNull(failure(result));
        // The matching code with null data cancels the result instead of completing it.
        assertTrue(passkeys.onActivityResult(code, Activity.RESULT_OK, null));
        assertTrue(failure(result) instanceof CancellationException);

        result = launch();
        passkeys.onActivityResult(lastCode(), Activity.RESULT_CANCELED, data);
        assertTrue(failure(result) instanceof CancellationException);

        result = launch();
        code = lastCode();
        passkeys.cancel();
        assertTrue(failure(result) instanceof CancellationException);
        // After cancel(), a late result for the old code is still claimed.
        assertTrue(passkeys.onActivityResult(code, Activity.RESULT_OK, data));
    }

    @Test
    public void aPromptThatFailsToOpenFreesTheSlot() {
        shadowOf(activity).setThrowIntentSenderException(true);
        // The message is the one the wrapper sets, and the next launch stays pending, so the
        // failed start left nothing blocking.
        assertEquals("Could not open the passkey prompt", failure(launch()).getMessage());
        shadowOf(activity).setThrowIntentSenderException(false);
        assertNull(failure(launch()));
    }
}
