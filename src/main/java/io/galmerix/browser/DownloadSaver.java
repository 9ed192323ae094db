/*
 * Takes a download stream from the browser, checks its source and file type through DownloadRisk,
 * asks the user to confirm, opens the system create-document picker and copies the body into the
 * chosen document on a single worker thread. The fields choosingLocation and copying hold the one
 * download in progress: the first from request until the picker result arrives, the second while
 * the worker copies. While either is set, new requests are refused. Calls must go request, then
 * the dialog's positive button, which opens the picker, then onActivityResult, which the host
 * activity must forward. Abandoned downloads have their streams closed through closeInBackground,
 * and close cancels any work that has not yet started writing.
 */
package io.galmerix.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Saves one download at a time through the Android document picker.
 */
final class DownloadSaver implements AutoCloseable {
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so results
     * carrying other codes are left to other handlers.
     */
    private static final int SAVE_DOCUMENT = 4107;
    private static final int COPY_BUFFER_SIZE = 64 * 1024;
    /**
     * Byte cap enforced only while spooling, so a body that fits in the first in-memory chunk is
     * never measured against it.
     */
    private static final long MAX_DOWNLOAD_BYTES = 256_000_000L;
    /**
     * Wall-clock limit counted from the first read in save and checked by readChunk after each
     * read.
     */
    private static final long MAX_DOWNLOAD_NANOS = TimeUnit.MINUTES.toNanos(15);
    /**
     * Accepts only a bare type/subtype made of token characters; anything else falls back to
     * DEFAULT_MIME_TYPE.
     */
    private static final Pattern MIME_TYPE = Pattern.compile(
            "[A-Za-z0-9_!#$&^.+-]+/[A-Za-z0-9_!#$&^.+-]+");
    /**
     * Control, format, line and paragraph separator characters and path or reserved characters are
     * each replaced with an underscore.
     */
    private static final Pattern UNSAFE_FILENAME_CHARACTERS =
            Pattern.compile("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}\\\\/:*?\"<>|]");
    /**
     * Shared daemon thread, so closing a stream that may block holds up neither the UI thread nor
     * the copy worker, and does not keep the process alive.
     */
    private static final Executor STREAM_CLOSER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "download-stream-close");
        thread.setDaemon(true);
        return thread;
    });

    private final Activity activity;
    /**
     * A single thread, so at most one save runs at a time; close shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Download choosingLocation;
    /**
     * Set on the UI thread just before the worker starts and cleared on the UI thread after save
     * posts its result.
     */
    private Download copying;
    /**
     * The dialog currently shown; its listeners compare against this field so callbacks from an
     * older dialog are ignored.
     */
    private AlertDialog confirmation;
    private boolean closed;

    DownloadSaver(Activity activity) {
        this.activity = activity;
    }

    /**
     * Closes a body that will not be passed to request, off the calling thread; null is ignored.
     */
    static void discard(InputStream body) {
        if (body != null) closeInBackground(new Download(body));
    }

    /**
     * The fields are read and written without locks and save clears copying through runOnUiThread,
     * so calls belong on the UI thread.
     */
    void request(
            String sourceUri,
            String suggestedFileName,
            String reportedMimeType,
            InputStream body) {
        if (body == null) {
            notifyUser("This download is unavailable.");
            return;
        }
        // Wrapped first so every rejection below can close the stream through the same once-only
        // path.
        Download download = new Download(body);
        if (closed) {
            closeInBackground(download);
            return;
        }
        if (choosingLocation != null || copying != null) {
            closeInBackground(download);
            notifyUser("Finish the current download first.");
            return;
        }
        DownloadRisk.Source source = DownloadRisk.source(sourceUri);
        if (source == null) {
            closeInBackground(download);
            notifyUser("This download source was blocked.");
            return;
        }
        String mimeType = safeMimeType(reportedMimeType);
        String documentTitle = safeFileName(source.fileName(), suggestedFileName);
        // The check receives both the raw suggested name and the sanitized title, along with the
        // reported type and the source's own name.
        if (DownloadRisk.isActiveFile(mimeType, suggestedFileName, documentTitle, source.fileName())) {
            closeInBackground(download);
            notifyUser("For your safety, this file type was blocked.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, documentTitle);
        // Set before the dialog shows, so a second request made while the dialog is open is
        // refused.
        choosingLocation = download;
        confirmDownload(download, intent, documentTitle, source);
    }

    private void confirmDownload(
            Download download, Intent intent, String documentTitle, DownloadRisk.Source source) {
        String message = documentTitle + "\n" + source.description();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Save this file?")
                .setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save file", (clicked, which) -> {
                    // Ignores clicks from a stale dialog or after cancel or close. Clearing
                    // confirmation matters twice: the dismissal that follows the click then leaves
                    // the download alone, and onActivityResult no longer discards the picker
                    // result.
                    if (confirmation != clicked || choosingLocation != download || closed) return;
                    confirmation = null;
                    openPicker(download, intent);
                })
                .create();
        confirmation = dialog;
        // Cancel, back and touches outside all dismiss the dialog; only a still-current dialog
        // abandons its download here.
        dialog.setOnDismissListener(dismissed -> {
            if (confirmation != dismissed) return;
            confirmation = null;
            choosingLocation = null;
            closeInBackground(download);
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // Copies FLAG_SECURE from the activity so the dialog is protected from screen capture
            // whenever the page's window is.
            if ((activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            // On Android 12 and later, non-system overlay windows are hidden while the dialog is
            // showing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) window.setHideOverlayWindows(true);
        }
        try {
            dialog.show();
            // Drops touches on the save button whenever another window covers it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setFilterTouchesWhenObscured(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later, a touch flagged as partially obscured is consumed by
                // returning true, so the click never fires.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnTouchListener(
                        (ignored, event) -> (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0);
            }
        } catch (WindowManager.BadTokenException exception) {
            // The window could not be shown, so the pending state is undone as a dismissal would.
            confirmation = null;
            choosingLocation = null;
            closeInBackground(download);
        }
    }

    /**
     * Clears both fields before dismissing so the dismiss listener sees a mismatch and returns,
     * leaving the stream to be closed here. It only acts while the dialog is showing; an open
     * picker is unaffected.
     */
    void cancelPendingConfirmation() {
        AlertDialog dialog = confirmation;
        if (dialog == null) return;
        Download download = choosingLocation;
        confirmation = null;
        choosingLocation = null;
        dialog.dismiss();
        closeInBackground(download);
    }

    private void openPicker(Download download, Intent intent) {
        try {
            activity.startActivityForResult(intent, SAVE_DOCUMENT);
        } catch (ActivityNotFoundException | SecurityException exception) {
            choosingLocation = null;
            closeInBackground(download);
            notifyUser("The file picker could not open.");
        }
    }

    /** Returns true when the activity result belongs to this saver. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SAVE_DOCUMENT) return false;
        // Consumed without effect while closed or while a confirmation dialog is still showing, so
        // choosingLocation stays with that dialog.
        if (closed || confirmation != null) {
            return true;
        }
        Download download = choosingLocation;
        choosingLocation = null;
        if (resultCode != Activity.RESULT_OK) {
            if (download != null) closeInBackground(download);
            return true;
        }
        // A successful result arrived with no download pending, so nothing can be written.
        if (download == null) {
            notifyUser("Download interrupted. Please try again.");
            return true;
        }
        Uri destination = data == null ? null : data.getData();
        if (!hasDocumentWriteGrant(data, destination)) {
            closeInBackground(download);
            notifyUser("The download location is unavailable.");
            return true;
        }
        copying = download;
        worker.execute(() -> save(download, destination));
        return true;
    }

    /**
     * Requires a content URI with an authority, a returned write grant that is not a prefix grant,
     * a document URI, and write permission that this process actually holds. Any runtime failure
     * counts as no grant.
     */
    private boolean hasDocumentWriteGrant(Intent data, Uri destination) {
        if (destination == null
                || !"content".equals(destination.getScheme())
                || destination.getAuthority() == null
                || destination.getAuthority().isEmpty()
                || data == null
                || (data.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0
                || (data.getFlags() & Intent.FLAG_GRANT_PREFIX_URI_PERMISSION) != 0) {
            return false;
        }
        try {
            return DocumentsContract.isDocumentUri(activity, destination)
                    && activity.checkUriPermission(
                    destination,
                    Process.myPid(),
                    Process.myUid(),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Reads up to 64 KiB into memory. A body that ends sooner is written straight from that chunk;
     * a longer one is spooled into an unlinked cache file under the size and time limits, then
     * rewound. The source is closed before the destination opens, and beginCommit settles the race
     * with close. The outcome message is posted back to the UI thread.
     */
    private void save(Download download, Uri destination) {
        boolean saved = false;
        boolean committed = false;
        String message = "The download could not be saved.";
        File staged = null;
        boolean unlinked = false;
        try {
            byte[] firstChunk = new byte[COPY_BUFFER_SIZE];
            int firstBytes = 0;
            long started = System.nanoTime();
            while (!download.cancelled && firstBytes < firstChunk.length) {
                int read = readChunk(download.body, firstChunk, firstBytes, started);
                if (read == -1) break;
                firstBytes += read;
            }
            // Example: a 10,000-byte body stops with firstBytes at 10,000, below 65,536, so staged
            // stays null and those bytes are later written directly.
            staged = firstBytes == firstChunk.length && !download.cancelled
                    ? File.createTempFile("download-", ".tmp", activity.getCacheDir())
                    : null;
            boolean complete = false;
            // try-with-resources accepts a null resource, so the in-memory path needs no separate
            // branch.
            try (RandomAccessFile spool = staged == null ? null : new RandomAccessFile(staged, "rw")) {
                long copied = firstBytes;
                if (spool != null) {
                    // The temporary file is unlinked at once; the open descriptor keeps its
                    // contents reachable.
                    unlinked = staged.delete();
                    if (!unlinked) throw new IOException("Unable to unlink temporary download");
                    spool.write(firstChunk, 0, firstBytes);
                    byte[] buffer = new byte[COPY_BUFFER_SIZE];
                    while (!download.cancelled) {
                        int read = readChunk(download.body, buffer, 0, started);
                        if (read == -1) break;
                        // Compares against the remaining allowance instead of adding, so copied +
                        // read cannot overflow. Example: with 255,990,000 copied, a 20,000-byte
                        // read exceeds the 10,000 left and is rejected.
                        if (read > MAX_DOWNLOAD_BYTES - copied) {
                            throw new DownloadLimitException("Website downloads are limited to 256 MB.");
                        }
                        spool.write(buffer, 0, read);
                        copied += read;
                    }
                    // Rewinds so the commit step reads the spool from its start.
                    spool.seek(0);
                }
                // The source is closed before anything is written to the chosen document.
                download.closeSource();
                // Returns false when close cancelled first; nothing is written and complete stays
                // false.
                if (download.beginCommit()) {
                    committed = true;
                    try (OutputStream output =
                            activity.getContentResolver().openOutputStream(destination, "wt")) {
                        if (output == null) throw new IOException("File provider supplied no output stream");
                        if (spool == null) {
                            output.write(firstChunk, 0, firstBytes);
                        } else {
                            byte[] buffer = new byte[COPY_BUFFER_SIZE];
                            int read;
                            while ((read = spool.read(buffer)) != -1) output.write(buffer, 0, read);
                        }
                    }
                    complete = true;
                }
            }
            saved = complete;
        } catch (DownloadLimitException limit) {
            message = limit.getMessage();
        } catch (IOException | RuntimeException exception) {
            // The generic failure message is kept.
        } finally {
            download.closeSource();
            // Covers failures before the unlink, such as the spool file failing to open.
            if (staged != null && !unlinked) staged.delete();
        }
        // A committed but incomplete save gets its own message, because the truncating write may
        // have left a partial document.
        final String result = saved ? "Download saved." : committed ? "Download failed. The selected file may be incomplete." : message;
        activity.runOnUiThread(() -> {
            // Clearing copying here, on the UI thread, lets the next request through.
            copying = null;
            notifyUser(result);
        });
    }

    /**
     * The time limit is checked only after read returns, so a read that blocks inside the stream
     * is not cut short by it.
     */
    private static int readChunk(
            InputStream body, byte[] buffer, int offset, long started) throws IOException {
        int read = body.read(buffer, offset, buffer.length - offset);
        if (System.nanoTime() - started >= MAX_DOWNLOAD_NANOS) {
            throw new DownloadLimitException("The download timed out.");
        }
        if (read == 0) {
            // A stream that keeps returning no bytes would otherwise be read forever.
            throw new IOException("Download stream made no progress");
        }
        return read;
    }

    @Override
    public void close() {
        // Repeated calls do nothing.
        if (closed) return;
        closed = true;
        cancelPendingConfirmation();
        if (choosingLocation != null) {
            closeInBackground(choosingLocation);
            choosingLocation = null;
        }
        // cancelBeforeCommit fails once the worker has passed beginCommit; that copy keeps its
        // stream until save closes it.
        if (copying != null && copying.cancelBeforeCommit()) closeInBackground(copying);
        // A copy that already started writing is left to finish.
        worker.shutdown();
    }

    /**
     * A distinct subtype so limit messages reach the user while other I/O errors keep the generic
     * text.
     */
    private static final class DownloadLimitException extends IOException {
        DownloadLimitException(String message) {
            super(message);
        }
    }


    private void notifyUser(String message) {
        // Toasts are suppressed once the saver is closed.
        if (!closed) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private static void closeInBackground(Download download) {
        STREAM_CLOSER.execute(download::closeSource);
    }

    /**
     * committing and cancelled are changed under the object's monitor, so exactly one of
     * beginCommit and cancelBeforeCommit can succeed. cancelled is volatile so the worker's read
     * loops see it without locking.
     */
    private static final class Download {
        private final InputStream body;
        private final AtomicBoolean sourceClosed = new AtomicBoolean();
        private boolean committing;
        private volatile boolean cancelled;

        Download(InputStream body) {
            this.body = body;
        }

        boolean beginCommit() {
            synchronized (this) {
                if (cancelled) return false;
                committing = true;
                return true;
            }
        }

        boolean cancelBeforeCommit() {
            synchronized (this) {
                if (committing) return false;
                cancelled = true;
                return true;
            }
        }

        void closeSource() {
            // Compare-and-set lets only the first caller close the stream, whichever thread
            // reaches it first; close failures are swallowed.
            if (sourceClosed.compareAndSet(false, true)) {
                try { body.close(); } catch (IOException | RuntimeException exception) { }
            }
        }
    }

    private static String safeMimeType(String reportedMimeType) {
        if (reportedMimeType == null) return DEFAULT_MIME_TYPE;
        // Example: " Text/HTML; charset=utf-8" becomes "text/html".
        String normalized = reportedMimeType.split(";", 2)[0].trim()
                .toLowerCase(Locale.ROOT);
        return MIME_TYPE.matcher(normalized).matches() ? normalized : DEFAULT_MIME_TYPE;
    }

    /**
     * Example: a 60-code-point name ending ".pdf" keeps the extension (4 code points) and its
     * first 48 code points, giving 52 in total. An extension is kept only when its dot is not the
     * first character and spans at most 12 chars.
     */
    private static String safeFileName(String sourceName, String suggestedName) {
        // A non-blank suggested name takes precedence over the source's name.
        String fileName = suggestedName != null && !suggestedName.trim().isEmpty()
                ? suggestedName : sourceName;
        if (fileName == null) return "download";
        fileName = UNSAFE_FILENAME_CHARACTERS.matcher(fileName).replaceAll("_")
                .replaceAll("^[.\\s]+|[.\\s]+$", "");
        if (fileName.isEmpty()) return "download";
        // Code points are counted so truncation never splits a surrogate pair.
        if (fileName.codePointCount(0, fileName.length()) <= 52) return fileName;
        String extension = "";
        int dot = fileName.lastIndexOf('.');
        if (dot > 0 && fileName.length() - dot <= 12) extension = fileName.substring(dot);
        int length = fileName.offsetByCodePoints(0,
                52 - extension.codePointCount(0, extension.length()));
        return fileName.substring(0, length) + extension;
    }
}
