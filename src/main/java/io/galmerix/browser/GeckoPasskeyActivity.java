/*
 * Starts a Play services passkey PendingIntent for GeckoView and completes the returned
 * GeckoResult once the host activity forwards the matching activity result. The pending field
 * holds the single outstanding request: launch refuses a second one, and onActivityResult or
 * cancel clears it and completes its result. Each request gets a code in a reserved band, so
 * results for codes outside it are left to other handlers, and stale codes inside it are consumed.
 */
package io.galmerix.browser;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.mozilla.geckoview.GeckoResult;

/** Opens one passkey prompt from Google Play services at a time and reports its result to GeckoView. */
final class GeckoPasskeyActivity {
  private static final String PLAY_SERVICES = "com.google.android.gms";

  // Request codes are 0x54000000 through 0x54ffffff.
  private static final int REQUEST_CODE_PREFIX = 0x54000000;
  private static final int REQUEST_CODE_MASK = 0x00FFFFFF;

  // Request codes start at a random offset within the range.
  private static final AtomicInteger NEXT_REQUEST =
      new AtomicInteger(ThreadLocalRandom.current().nextInt(REQUEST_CODE_MASK + 1));

  private final Activity activity;
  private Request pending;

  GeckoPasskeyActivity(Activity activity) {
    this.activity = activity;
  }

  GeckoResult<Intent> launch(PendingIntent operation, BooleanSupplier pageStillCurrent) {
    if (pending != null) {
      return GeckoResult.fromException(new IllegalStateException("A passkey prompt is already open"));
    }
    // Rejects operations not created by Play services; on Android 12 and later the intent must
    // also launch an activity.
    if (operation == null
        || !PLAY_SERVICES.equals(operation.getCreatorPackage())
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !operation.isActivity())) {
      return GeckoResult.fromException(new SecurityException("Unexpected passkey provider"));
    }

    GeckoResult<Intent> result = new GeckoResult<>();
    // Example: a counter value of 0x00FFFFFF gives 0x54FFFFFF, and the next increment wraps under
    // the mask to 0x54000000.
    int code = REQUEST_CODE_PREFIX + (NEXT_REQUEST.getAndIncrement() & REQUEST_CODE_MASK);
    pending = new Request(code, result, pageStillCurrent);
    try {
      activity.startIntentSenderForResult(operation.getIntentSender(), code, null, 0, 0, 0);
    } catch (IntentSender.SendIntentException | RuntimeException ignored) {
      pending = null;
      result.completeExceptionally(
          new IllegalStateException("Could not open the passkey prompt"));
    }
    return result;
  }

  boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if ((requestCode & ~REQUEST_CODE_MASK) != REQUEST_CODE_PREFIX) return false;
    Request request = pending;
    // Codes inside the band that do not match the pending request are consumed and dropped.
    if (request == null || request.code() != requestCode) return true;
    pending = null;
    // The page is checked when the result arrives, so a page navigated away from receives a
    // cancellation instead of the credential.
    if (resultCode == Activity.RESULT_OK && data != null && request.pageStillCurrent().getAsBoolean()) {
      request.result().complete(data);
    } else {
      request.result().completeExceptionally(new CancellationException("Passkey request was canceled"));
    }
    return true;
  }

  void cancel() {
    Request request = pending;
    if (request == null) return;
    pending = null;
    try {
      // Failures from finishing the prompt are ignored so the result is still completed below.
      activity.finishActivity(request.code());
    } catch (RuntimeException ignored) {
    }
    request.result().completeExceptionally(new CancellationException("Passkey request was canceled"));
  }

  private record Request(
      int code,
      GeckoResult<Intent> result,
      BooleanSupplier pageStillCurrent) {
  }
}
