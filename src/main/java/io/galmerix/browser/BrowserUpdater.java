/*
 * Runs the browser's in-app update: a Run takes one user-requested update from a signed manifest
 * check through download, APK verification, PackageInstaller staging and commit, and a bare Fetch
 * carries each background automatic check. Network, disk and session staging run on one worker
 * thread and post results to the main handler, where Run fields, the dialog and the schedule are
 * changed; posted callbacks first check that their Run or Fetch is still current. Lifecycle calls
 * gate progress, so confirmation screens and commits start only while resumed and close() stops
 * everything. Install results come back through a static weak reference that a broadcast receiver
 * uses to reach the live instance, and a persisted release floor rejects manifests older than one
 * already accepted.
 */
package io.galmerix.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

/** Checks, downloads, verifies and installs browser updates through PackageInstaller. */
final class BrowserUpdater implements AutoCloseable {
  /**
   * Action put on the install-status PendingIntent; onInstallStatus drops any intent whose action
   * differs.
   */
  static final String INSTALL_STATUS_ACTION = "io.galmerix.browser.next.UPDATE_INSTALL_STATUS";
  static final int INSTALL_PERMISSION_REQUEST = 4301;
  // Pinned SHA-256 of the trusted update signing key.
  private static final String SIGNER_SHA256 = BuildConfig.RELEASE_SIGNER_SHA256;
  private static final String UPDATE_PREFERENCES = "browser_update_state";
  // Anti-rollback floor; only releases with a compatible artifact raise it.
  private static final String HIGHEST_COMPATIBLE_RELEASE = "highest_compatible_release";
  /**
   * Static, so the read-compare-write of the release floor stays atomic across every updater
   * instance in the process.
   */
  private static final Object RELEASE_STATE_LOCK = new Object();
  private static final String UPDATE_DIR = "browser-updates";
  /**
   * Bounds the whole manifest fetch, connection included, because readManifest computes its
   * deadline before opening.
   */
  private static final long MAX_CHECK_MILLIS = TimeUnit.SECONDS.toMillis(35);
  private static final long MAX_DOWNLOAD_MILLIS = TimeUnit.MINUTES.toMillis(30);
  /**
   * A successful automatic check waits this long before the next one, and a failed or dropped
   * check waits UPDATE_CHECK_RETRY.
   */
  private static final long UPDATE_CHECK_INTERVAL = TimeUnit.HOURS.toMillis(4);
  private static final long UPDATE_CHECK_RETRY = TimeUnit.MINUTES.toMillis(15);
  private static final int TRANSFER_BUFFER_BYTES = 64 * 1024;
  /**
   * Receiver broadcasts reach the updater only through this; it is set at commit and cleared on
   * reset.
   */
  private static WeakReference<BrowserUpdater> callbackOwner = new WeakReference<>(null);

  private final Activity activity;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread, so check, download and staging tasks never run at the same time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final PackageInstaller installer;
  private final SharedPreferences updateState;
  private final Consumer<String> onUpdateAvailable;
  /**
   * Kept in a field because removeCallbacks matches by instance, and a fresh method reference
   * would never remove the posted one.
   */
  private final Runnable automaticCheck = this::startAutomaticCheck;
  private AlertDialog dialog;
  private Run run;
  /**
   * Non-null while an automatic check is in flight; it blocks new scheduling and lets a late
   * result be told apart from a cancelled one.
   */
  private Fetch pendingCheck;
  /**
   * elapsedRealtime target for the next automatic check; starting at 0 makes the first resume
   * check at once.
   */
  private long nextCheckAt;
  private boolean resumed;
  private boolean closed;

  BrowserUpdater(Activity activity, Consumer<String> onUpdateAvailable) {
    this.activity = activity;
    this.onUpdateAvailable = onUpdateAvailable;
    installer = activity.getPackageManager().getPackageInstaller();
    updateState = activity.getSharedPreferences(UPDATE_PREFERENCES, Activity.MODE_PRIVATE);
  }

  /**
   * Updates count as configured only when the build's pinned signer hash passes
   * UpdateManifest.validSha256.
   */
  static boolean isConfigured() {
    return UpdateManifest.validSha256(SIGNER_SHA256);
  }

  /**
   * A second request while a run exists only resumes it: a pending confirmation is relaunched,
   * otherwise the progress dialog is shown again unless the installer screen is already open.
   */
  void requestUpdate() {
    if (closed) return;
    recoverMissingConfirmationSession();
    if (run != null) {
      if (run.confirmation != null) continueUpdate(run);
      else if (!run.confirmationOpened) showProgress(run);
      return;
    }
    Run next = new Run();
    run = next;
    cancelAutomaticCheck();
    showProgress(next);
    // showProgress can end the run when the dialog can't be shown, so the worker starts only if
    // next is still current.
    if (run == next) worker.execute(() -> checkAndDownload(next));
  }

  void onResume() {
    resumed = true;
    recoverMissingConfirmationSession();
    // A run waiting on the settings screen continues through onPermissionResult instead.
    if (run != null && !run.askingPermission) continueUpdate(run);
    scheduleAutomaticCheck();
  }

  // Drops a run whose opened confirmation refers to a session that no longer exists.
  private void recoverMissingConfirmationSession() {
    Run current = run;
    if (current == null || !current.confirmationOpened || current.sessionId < 0) return;
    try {
      if (installer.getSessionInfo(current.sessionId) != null) return;
    } catch (RuntimeException ignored) {
      return;
    }
    reset(current);
  }

  void onPause() {
    resumed = false;
    cancelAutomaticCheck();
  }

  private void scheduleAutomaticCheck() {
    main.removeCallbacks(automaticCheck);
    if (!resumed || closed || run != null || pendingCheck != null || !isConfigured()) return;
    // Delay is never negative: with nextCheckAt 15 minutes ahead it posts in 15 minutes, and with
    // nextCheckAt in the past it posts at once.
    main.postDelayed(automaticCheck, Math.max(0, nextCheckAt - SystemClock.elapsedRealtime()));
  }

  private void startAutomaticCheck() {
    if (!resumed || closed || run != null || pendingCheck != null) return;
    Fetch check = new Fetch();
    pendingCheck = check;
    // Set before the check runs, so a failed or dropped check retries in 15 minutes, and only
    // success pushes it out to 4 hours.
    nextCheckAt = SystemClock.elapsedRealtime() + UPDATE_CHECK_RETRY;
    worker.execute(() -> {
      CheckedRelease release = null;
      try {
        release = checkRelease(check);
      } catch (IOException | RuntimeException ignored) {
        // Automatic checks fail silently.
      }
      CheckedRelease found = release;
      main.post(() -> finishAutomaticCheck(check, found));
    });
  }

  private void finishAutomaticCheck(Fetch finished, CheckedRelease release) {
    // A result is dropped when its check was cancelled or replaced, or the updater is closed or
    // paused.
    if (pendingCheck != finished || closed || !resumed) return;
    pendingCheck = null;
    if (release != null) {
      nextCheckAt = SystemClock.elapsedRealtime() + UPDATE_CHECK_INTERVAL;
      // A failed check doesn't call the consumer; any other status than AVAILABLE passes null.
      onUpdateAvailable.accept(
          release.status == ReleaseStatus.AVAILABLE ? release.manifest.versionName : null);
    }
    scheduleAutomaticCheck();
  }

  private void cancelAutomaticCheck() {
    main.removeCallbacks(automaticCheck);
    Fetch check = pendingCheck;
    pendingCheck = null;
    if (check != null) cancelFetch(check);
  }

  /**
   * Rechecks the permission itself rather than trusting the settings screen's result.
   */
  void onPermissionResult() {
    Run current = run;
    if (current == null || !current.askingPermission) return;
    current.askingPermission = false;
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      finish(current, "Android didn’t grant permission to install the update.");
      return;
    }
    continueUpdate(current);
  }

  private void checkAndDownload(Run current) {
    // Reject rollback before creating a staging file.
    UpdateManifest manifest;
    UpdateManifest.Artifact artifact;
    // Updated as each stage starts, so the catch reports the stage that failed.
    String failure = "Couldn’t check for a verifiable browser update.";
    File apk = null;
    try {
      if (current.cancelled) return;
      CheckedRelease release = checkRelease(current);
      if (release.status != ReleaseStatus.AVAILABLE) {
        String message = switch (release.status) {
          case CURRENT -> "Your browser is up to date.";
          case OLDER -> "The update server returned an older release. Try again later.";
          case INCOMPATIBLE -> "This update is unavailable for your device.";
          // Unreachable because of the check above; it keeps the switch exhaustive.
          case AVAILABLE -> throw new IllegalStateException("Expected no update");
        };
        main.post(
            () -> {
              // A cancelled or replaced run gets neither the toast nor the availability callback.
              if (run == current) {
                onUpdateAvailable.accept(null);
                finish(current, message);
              }
            });
        return;
      }
      if (current.cancelled) return;
      manifest = release.manifest;
      artifact = release.artifact;
      failure = "Couldn’t download the update. Check your connection and try again.";
      // Require room for both the download and the installed copy.
      File updateDir = new File(activity.getCacheDir(), UPDATE_DIR);
      if (!updateDir.isDirectory() && !updateDir.mkdirs()) throw new IOException("Update cache unavailable");
      // Deletes leftover update-*.apk files from earlier runs before a new one is made.
      clearOldDownloads(updateDir);
      // Example: 300 MB usable halves to 150 MB, below a 160 MB artifact, so the run ends with the
      // free-space message.
      if (updateDir.getUsableSpace() / 2 < artifact.sizeBytes) {
        main.post(() -> finish(current, "Free space for the download and installation, then try again."));
        return;
      }
      // The name pattern matches the clearOldDownloads filter.
      apk = File.createTempFile("update-", ".apk", updateDir);
      postProgress(current, "Downloading update…");
      download(current, artifact, apk);
      failure = "The downloaded update couldn’t be verified. Try again.";
      postProgress(current, "Verifying update…");
      UpdateApkVerifier.verify(activity, apk, manifest, artifact, SIGNER_SHA256, () -> current.cancelled);
      File downloaded = apk;
      // post returns true once queued, and then offerInstall owns the file, so the finally block
      // must not delete it.
      if (main.post(() -> offerInstall(current, downloaded, artifact))) apk = null;
    } catch (IOException | RuntimeException ignored) {
      String message = failure;
      main.post(() -> finish(current, message));
    } finally {
      // Removes the staging file on every early return, failure or unqueued handoff.
      delete(apk);
    }
  }

  /**
   * Order matters: the trusted key is loaded and the manifest parsed against it before any version
   * is compared, and Long.MAX_VALUE makes checkOperation test only cancellation.
   */
  private CheckedRelease checkRelease(Fetch operation) throws IOException {
    checkOperation(operation, Long.MAX_VALUE);
    PublicKey key = UpdateApkVerifier.trustedKey(activity, SIGNER_SHA256);
    String rawManifest = readManifest(operation);
    UpdateManifest manifest =
        UpdateManifest.parse(
            rawManifest,
            "https://updates.browser-vendor.example/android-next/latest.json",
            key);
    checkOperation(operation, Long.MAX_VALUE);
    long installed = UpdateApkVerifier.installedVersionCode(activity);
    UpdateManifest.Artifact artifact = manifest.selectForDevice(Build.SUPPORTED_ABIS);
    // With installed 120: manifest 118 is OLDER without touching the floor; 120 is CURRENT; 125
    // without an artifact is INCOMPATIBLE; 125 with one is AVAILABLE and raises the floor to 125.
    // A manifest below the floor is OLDER even above the installed version.
    ReleaseStatus status =
        (manifest.versionCode < installed
                || !acceptRelease(manifest.versionCode, artifact != null))
            ? ReleaseStatus.OLDER
            : manifest.versionCode == installed
                ? ReleaseStatus.CURRENT
                : artifact == null ? ReleaseStatus.INCOMPATIBLE : ReleaseStatus.AVAILABLE;
    return new CheckedRelease(manifest, artifact, status);
  }

  /**
   * Example: floor 130 and manifest 128 returns false. commit() is synchronous, so a failed write
   * throws instead of accepting a release whose floor wasn't saved.
   */
  private boolean acceptRelease(long manifestVersion, boolean compatibleArtifact) throws IOException {
    synchronized (RELEASE_STATE_LOCK) {
      long highest = updateState.getLong(HIGHEST_COMPATIBLE_RELEASE, 0);
      if (manifestVersion < highest) return false;
      if (compatibleArtifact
          && manifestVersion > highest
          && !updateState.edit().putLong(HIGHEST_COMPATIBLE_RELEASE, manifestVersion).commit()) {
        throw new IOException("Could not save the update release state");
      }
      return true;
    }
  }

  private record CheckedRelease(
      UpdateManifest manifest, UpdateManifest.Artifact artifact, ReleaseStatus status) {}

  private enum ReleaseStatus { AVAILABLE, CURRENT, OLDER, INCOMPATIBLE }

  /**
   * The body is capped at 16 KiB: with 14336 bytes held and 4096 more read, 18432 exceeds 16384
   * and the read fails.
   */
  private String readManifest(Fetch operation) throws IOException {
    long deadline = SystemClock.elapsedRealtime() + MAX_CHECK_MILLIS;
    HttpsURLConnection connection =
        open(operation, "https://updates.browser-vendor.example/android-next/latest.json");
    try (InputStream input = openBody(operation, connection, deadline)) {
      ByteArrayOutputStream manifest = new ByteArrayOutputStream();
      byte[] buffer = new byte[4 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        checkOperation(operation, deadline);
        if (manifest.size() + (long) read > 16 * 1024) throw new IOException("Release metadata is too large");
        manifest.write(buffer, 0, read);
      }
      checkOperation(operation, deadline);
      // Strict decoding throws CharacterCodingException, an IOException, so malformed bytes fail
      // the check like a network error.
      return decodeUtf8(manifest.toByteArray());
    } finally {
      // Clears the Fetch's connection so a later cancelFetch finds nothing to close.
      disconnect(operation);
    }
  }

  private static String decodeUtf8(byte[] bytes) throws CharacterCodingException {
    return StandardCharsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString();
  }

  /**
   * Bytes must match the signed size three ways: a declared Content-Length (−1 means none), a
   * running total that may never pass it, and a final total that must equal it.
   */
  private void download(
      Run current, UpdateManifest.Artifact artifact, File destination) throws IOException {
    long deadline = SystemClock.elapsedRealtime() + MAX_DOWNLOAD_MILLIS;
    HttpsURLConnection connection = open(current, artifact.url);
    try (InputStream input = openBody(current, connection, deadline);
        FileOutputStream output = new FileOutputStream(destination)) {
      long declared = connection.getContentLengthLong();
      if (declared != -1 && declared != artifact.sizeBytes) {
        throw new IOException("Unexpected APK length");
      }
      byte[] buffer = new byte[TRANSFER_BUFFER_BYTES];
      long total = 0;
      int read, lastPercent = -1;
      while ((read = input.read(buffer)) != -1) {
        checkOperation(current, deadline);
        total += read;
        if (total > artifact.sizeBytes) throw new IOException("APK exceeds signed length");
        output.write(buffer, 0, read);
        // Progress posts only when the whole percent changes: 50,000,000 of 200,000,000 bytes
        // gives 25.
        int percent = (int) (total * 100 / artifact.sizeBytes);
        if (percent != lastPercent) {
          postProgress(current, "Downloading update… " + percent + "%");
          lastPercent = percent;
        }
      }
      checkOperation(current, deadline);
      if (total != artifact.sizeBytes) throw new IOException("Incomplete APK");
    } finally {
      disconnect(current);
    }
  }

  /**
   * With redirects off, a 3xx response isn't 200 and openBody fails; identity encoding keeps the
   * byte count equal to the signed size.
   */
  private static HttpsURLConnection open(Fetch operation, String rawUrl) throws IOException {
    if (!UpdateManifest.isTrustedUpdateUrl(rawUrl)) throw new IOException("Unexpected update origin");
    HttpsURLConnection connection = (HttpsURLConnection) URI.create(rawUrl).toURL().openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(15_000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept-Encoding", "identity");
    // Published before the cancelled recheck, so a cancel racing this call either sees the
    // connection or is seen here.
    operation.connection.set(connection);
    if (operation.cancelled) {
      disconnect(operation);
      throw new IOException("Update stopped");
    }
    return connection;
  }

  /**
   * getResponseCode can block for the full timeouts, so cancellation and the deadline are checked
   * on both sides of it.
   */
  private static InputStream openBody(
      Fetch operation, HttpsURLConnection connection, long deadline) throws IOException {
    checkOperation(operation, deadline);
    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
      throw new IOException("Update server did not return a file");
    }
    checkOperation(operation, deadline);
    return connection.getInputStream();
  }

  private static void disconnect(Fetch operation) {
    // getAndSet(null) lets only one of disconnect and cancelFetch close a given connection.
    HttpsURLConnection connection = operation.connection.getAndSet(null);
    if (connection != null) connection.disconnect();
  }

  // Disconnect off the calling thread, since it can block.
  private static void cancelFetch(Fetch operation) {
    // Set first so the worker's next checkOperation throws even when no connection is open.
    operation.cancelled = true;
    HttpsURLConnection connection = operation.connection.getAndSet(null);
    if (connection != null) {
      CompletableFuture.runAsync(connection::disconnect);
    }
  }

  private static void checkOperation(Fetch operation, long deadline) throws IOException {
    if (operation.cancelled || SystemClock.elapsedRealtime() >= deadline) {
      throw new IOException("Update stopped");
    }
  }

  /**
   * Runs on the main thread; a stale run or closed updater still owns the file, so it is deleted
   * here.
   */
  private void offerInstall(Run current, File apk, UpdateManifest.Artifact artifact) {
    if (run != current || closed || current.cancelled) {
      delete(apk);
      return;
    }
    current.apk = apk;
    current.artifact = artifact;
    setProgress(current, "Update verified. Preparing installation…");
    continueUpdate(current);
  }

  /**
   * Steps in order: launch a pending confirmation; commit a staged session whose commit was held
   * while paused; otherwise wait for a verified APK, get install permission, then stage on the
   * worker.
   */
  private void continueUpdate(Run current) {
    if (run != current || closed || !resumed || current.askingPermission) return;
    if (current.confirmation != null) {
      Intent confirmation = current.confirmation;
      // Cleared before launching so a later resume doesn't open the same confirmation twice.
      current.confirmation = null;
      try {
        dismissProgress();
        activity.startActivity(confirmation);
        current.confirmationOpened = true;
      } catch (ActivityNotFoundException | SecurityException ignored) {
        finish(current, "Android couldn’t open the update confirmation.");
      }
      return;
    }
    // Reached when commit stored the session ID while paused and returned before making a
    // callback.
    if (current.committing && current.sessionId != PackageInstaller.SessionInfo.INVALID_ID
        && current.callback == null) {
      commit(current, current.sessionId);
      return;
    }
    if (current.apk == null || current.committing
        || current.sessionId != PackageInstaller.SessionInfo.INVALID_ID) {
      return;
    }
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      // Keeps onResume from continuing the run until onPermissionResult clears it.
      current.askingPermission = true;
      setProgress(current, "Allow " + activity.getString(R.string.app_name) + " to install updates in Android Settings.");
      try {
        activity.startActivityForResult(
            new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", activity.getPackageName(), null)),
            INSTALL_PERMISSION_REQUEST);
      } catch (ActivityNotFoundException | SecurityException ignored) {
        current.askingPermission = false;
        finish(current, "Android couldn’t open the install permission settings.");
      }
      return;
    }
    // committing blocks a second staging, and moving the file out of the Run keeps reset from
    // deleting it while the worker reads it.
    current.committing = true;
    File apk = current.apk;
    current.apk = null;
    // Session creation and staging run on the worker thread.
    worker.execute(() -> stage(current, apk));
  }

  /**
   * Runs on the worker; sessionId stays local until the commit is queued, so the finally block
   * abandons the session after any failure.
   */
  private void stage(Run current, File apk) {
    int sessionId = PackageInstaller.SessionInfo.INVALID_ID;
    try {
      if (current.cancelled) return;
      // Fail early when there is no room for the session copy.
      long requiredBytes = current.artifact.sizeBytes;
      // Measured on the filesystem holding the downloaded APK, against the signed artifact size.
      if (apk.getUsableSpace() < requiredBytes) {
        main.post(() -> finish(current, "Free some storage and try the update again."));
        return;
      }
      PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(activity.getPackageName());
      params.setSize(current.artifact.sizeBytes);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On Android 12 and later, requires the user to confirm the install.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
      }
      sessionId = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(sessionId);
          OutputStream output =
              session.openWrite("base.apk", 0, current.artifact.sizeBytes)) {
        // The cancellation check lets a cancelled run stop the copy partway.
        UpdateApkVerifier.stageVerifiedBytes(apk, current.artifact, output, () -> current.cancelled);
        session.fsync(output);
      }
      delete(apk);
      int committedSession = sessionId;
      // Once commit is queued it owns the session, so clearing sessionId keeps the finally block
      // from abandoning it.
      if (main.post(() -> commit(current, committedSession))) sessionId = PackageInstaller.SessionInfo.INVALID_ID;
    } catch (IOException | RuntimeException ignored) {
      main.post(() -> finish(current, "Android couldn’t prepare the update."));
    } finally {
      abandon(sessionId);
      delete(apk);
    }
  }

  /**
   * Records the session before the resumed check, so a paused app commits later through
   * continueUpdate's committing branch.
   */
  private void commit(Run current, int sessionId) {
    if (closed || run != current || current.cancelled) {
      abandon(sessionId);
      return;
    }
    current.sessionId = sessionId;
    if (!resumed) return;
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      finish(current, "Android didn’t grant permission to install the update.");
      return;
    }
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      Intent status = new Intent(activity, UpdateInstallReceiver.class)
          .setAction(INSTALL_STATUS_ACTION)
          .setData(current.callbackUri(sessionId));
      // On Android 12 and later the PendingIntent must be mutable so the installer can add its
      // status extras.
      int mutability = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? PendingIntent.FLAG_MUTABLE
          : 0;
      current.callback =
          PendingIntent.getBroadcast(activity, sessionId, status, mutability);
      callbackOwner = new WeakReference<>(this);
      session.commit(current.callback.getIntentSender());
    } catch (IOException | RuntimeException ignored) {
      finish(current, "Android couldn’t start the installation.");
    }
  }

  /**
   * Called for receiver broadcasts; without a live owner the status is dropped.
   */
  static void handleInstallStatus(Intent intent) {
    BrowserUpdater owner = callbackOwner.get();
    if (owner != null) owner.onInstallStatus(intent);
  }

  private void onInstallStatus(Intent intent) {
    Run current = run;
    // Action, nonce URI and session-ID extra must all match the current run, so a broadcast from
    // an earlier run or session is ignored.
    if (current == null || current.sessionId < 0 || intent == null
        || !INSTALL_STATUS_ACTION.equals(intent.getAction())
        || !current.callbackUri(current.sessionId).equals(intent.getData())
        || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != current.sessionId) {
      return;
    }
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    // Stores the installer's confirmation intent; continueUpdate launches it now if resumed, or on
    // the next resume.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      current.confirmation =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
              ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
              : intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (current.confirmation == null) {
        finish(current, "Android didn’t supply an update confirmation.");
        return;
      }
      setProgress(current, "Confirm the update in the Android installer.");
      continueUpdate(current);
      return;
    }
    // Cleared so reset doesn't abandon a session that has reached a final status.
    current.sessionId = PackageInstaller.SessionInfo.INVALID_ID;
    finish(
        current,
        switch (status) {
          case PackageInstaller.STATUS_SUCCESS -> "Browser updated.";
          case PackageInstaller.STATUS_FAILURE_ABORTED -> "Update canceled.";
          case PackageInstaller.STATUS_FAILURE_STORAGE ->
              "Free some storage and try the update again.";
          default -> "Android couldn’t install the update.";
        });
  }

  private void postProgress(Run current, String message) {
    main.post(() -> setProgress(current, message));
  }

  /**
   * Records the text on the Run so a dialog shown again later starts with the latest message.
   */
  private void setProgress(Run current, String message) {
    if (run != current) return;
    current.message = message;
    if (dialog != null) dialog.setMessage(message);
  }

  /**
   * At most one dialog; Cancel and back both end the run without a toast.
   */
  private void showProgress(Run current) {
    if (dialog != null || activity.isFinishing()) return;
    dialog =
        new AlertDialog.Builder(activity)
            .setTitle("Update browser")
            .setMessage(current.message)
            .setNegativeButton("Cancel", (ignored, which) -> finish(current, null))
            .setOnCancelListener(ignored -> finish(current, null))
            .create();
    Window window = dialog.getWindow();
    if (window != null) {
      // Guard the dialog against overlays and obscured touches.
      window.getDecorView().setFilterTouchesWhenObscured(true);
      // The dialog copies FLAG_SECURE only when the activity window has it.
      if ((activity.getWindow().getAttributes().flags
              & WindowManager.LayoutParams.FLAG_SECURE)
          != 0) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        window.setHideOverlayWindows(true);
      }
    }
    try {
      dialog.show();
    } catch (WindowManager.BadTokenException ignored) {
      finish(current, null);
    }
  }

  private void dismissProgress() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  /**
   * Ignores stale runs; after reset, automatic checks resume, and a toast appears only when there
   * is a message and the updater isn't closed.
   */
  private void finish(Run current, String message) {
    if (run != current) return;
    reset(current);
    scheduleAutomaticCheck();
    if (message != null && !closed) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Cancels the fetch first so worker tasks stop at their next check; a session is abandoned only
   * while its installer screen isn't open.
   */
  private void reset(Run current) {
    cancelFetch(current);
    run = null;
    dismissProgress();
    if (current.callback != null) current.callback.cancel();
    if (callbackOwner.get() == this) callbackOwner.clear();
    if (!current.confirmationOpened) abandon(current.sessionId);
    delete(current.apk);
  }

  /**
   * Errors for sessions already gone or no longer owned are ignored.
   */
  private void abandon(int sessionId) {
    if (sessionId == PackageInstaller.SessionInfo.INVALID_ID) return;
    try {
      installer.abandonSession(sessionId);
    } catch (IllegalArgumentException | SecurityException ignored) {
    }
  }

  private static void clearOldDownloads(File directory) {
    File[] old = directory.listFiles((dir, name) -> name.startsWith("update-") && name.endsWith(".apk"));
    if (old == null) return;
    for (File file : old) delete(file);
  }

  private static void delete(File file) {
    if (file != null) //noinspection ResultOfMethodCallIgnored
      file.delete();
  }

  /**
   * Queued worker tasks may still run after shutdown, but their posted callbacks see closed or a
   * cleared run and do nothing.
   */
  @Override
  public void close() {
    closed = true;
    cancelAutomaticCheck();
    Run current = run;
    if (current != null) reset(current);
    worker.shutdown();
  }

  private static final class Run extends Fetch {
    /**
     * Makes the callback URI unique per run, so a reused session ID from an earlier run can't
     * match.
     */
    final String nonce = UUID.randomUUID().toString();
    String message = "Checking for a signed update…";
    boolean askingPermission;
    UpdateManifest.Artifact artifact;
    File apk;
    boolean committing;
    int sessionId = PackageInstaller.SessionInfo.INVALID_ID;

    Uri callbackUri(int sessionId) {
      return Uri.fromParts("galmerix-update-session", sessionId + ":" + nonce, null);
    }
    Intent confirmation;
    boolean confirmationOpened;
    PendingIntent callback;
  }

  /**
   * cancelled is volatile because the main thread sets it while the worker polls it; the
   * connection is atomic so either thread can take it once.
   */
  private static class Fetch {
    volatile boolean cancelled;
    final AtomicReference<HttpsURLConnection> connection = new AtomicReference<>();
  }
}
