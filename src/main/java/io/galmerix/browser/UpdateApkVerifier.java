/*
 * Checks a downloaded update APK before installation, reporting every failure as an IOException.
 * verify runs the steps in order: manifest, artifact and ABI; the installed app's single signer
 * pinned to a SHA-256 fingerprint; a strictly newer version code; a streamed size and hash check
 * of the file; then Android's own parse of the archive for package, version, minimum SDK, the same
 * pinned signer and the ABI's native libraries. stageVerifiedBytes reuses the streamed check to
 * copy the bytes while checking them. The caller's BooleanSupplier is polled between steps and for
 * every buffer read.
 */
package io.galmerix.browser;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class UpdateApkVerifier {
    /**
     * These are lower-case digits, so artifact.sha256 must be lower-case to pass the exact
     * comparison in verifyBytes, while fingerprints are compared ignoring case.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private UpdateApkVerifier() {
    }

    /**
     * Returns the public key of the installed app's certificate only after it matches the
     * fingerprint; a parse failure becomes an IOException.
     */
    static PublicKey trustedKey(Context context, String fingerprint) throws IOException {
        byte[] certificate = pinnedCertificate(installedPackage(context, signingFlags()), fingerprint);
        try (ByteArrayInputStream input = new ByteArrayInputStream(certificate)) {
            return CertificateFactory.getInstance("").generateCertificate(input).getPublicKey();
        } catch (CertificateException error) {
            throw new IOException("The installed browser signing certificate is unavailable.", error);
        }
    }

    static long installedVersionCode(Context context) throws IOException {
        return versionCode(installedPackage(context, 0));
    }

    static void verify(
            Context context,
            File apk,
            UpdateManifest manifest,
            UpdateManifest.Artifact artifact,
            String fingerprint,
            BooleanSupplier cancelRequested
    ) throws IOException {
        checkCancellation(cancelRequested);
        if (manifest == null || !manifest.contains(artifact) || !supportsAbi(artifact.abi)) {
            throw new IOException("The update is unavailable for this device.");
        }

        PackageInfo installed = installedPackage(context, signingFlags());
        // This call matters only for its exception: the installed app must already carry the
        // pinned signer before any update is considered.
        pinnedCertificate(installed, fingerprint);
        // Equal versions are rejected too: installed 120 with manifest 120 fails, while manifest
        // 121 passes.
        if (manifest.versionCode <= versionCode(installed)) {
            throw new IOException("The update does not contain a newer browser version.");
        }

        // Check size and hash of the downloaded bytes before Android parses the archive.
        verifyBytes(apk, artifact, null, cancelRequested);

        PackageInfo archive;
        try {
            archive = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), signingFlags());
        } catch (RuntimeException error) {
            throw new IOException("Android could not verify the update APK.", error);
        }
        checkCancellation(cancelRequested);
        // getPackageArchiveInfo returns null for an archive Android cannot read, and that is
        // rejected with the same mismatch error.
        if (archive == null
                || !BuildConfig.APPLICATION_ID.equals(archive.packageName)
                || manifest.versionCode != versionCode(archive)
                || !manifest.versionName.equals(archive.versionName)) {
            throw new IOException("The downloaded APK does not match the browser release.");
        }
        if (archive.applicationInfo == null || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("The downloaded APK requires a newer Android version.");
        }
        // Both the installed app and the archive must hash to the same fingerprint, so an update
        // cannot change the signer.
        pinnedCertificate(archive, fingerprint);
        // try-with-resources closes the ZipFile even when the architecture check throws.
        try (ZipFile archivedApk = new ZipFile(apk)) {
            String libraryPath = "lib/" + artifact.abi + "/";
            if (!containsLibrary(archivedApk, libraryPath + "")
                    || !containsLibrary(archivedApk, libraryPath + "")) {
                throw new IOException("The downloaded APK has the wrong processor architecture.");
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static int signingFlags() {
        // On API 28 and later pinnedCertificate reads signingInfo, which only
        // GET_SIGNING_CERTIFICATES fills; older releases use signatures.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
    }

    private static PackageInfo installedPackage(Context context, int flags) throws IOException {
        // Rejects a build whose runtime package name differs from the build's application id
        // before PackageManager is queried.
        if (!BuildConfig.APPLICATION_ID.equals(context.getPackageName())) {
            throw new IOException("The installed app does not match the browser release.");
        }
        try {
            return context.getPackageManager().getPackageInfo(BuildConfig.APPLICATION_ID, flags);
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            throw new IOException("Android could not verify the installed browser.", error);
        }
    }

    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo info) {
        // getLongVersionCode exists from API 28; older releases only offer the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    @SuppressWarnings("deprecation")
    private static byte[] pinnedCertificate(PackageInfo info, String fingerprint) throws IOException {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        // The fingerprint format is validated first, and exactly one signer is required, so an
        // unsigned package or one with several signers is rejected.
        if (!UpdateManifest.validSha256(fingerprint) || signatures == null || signatures.length != 1) {
            throw new IOException("The update signing certificate could not be verified.");
        }
        byte[] certificate = signatures[0].toByteArray();
        String actual = hex(sha256().digest(certificate));
        if (!actual.equalsIgnoreCase(fingerprint)) {
            throw new IOException("The update signing certificate does not match TradeHub Browser.");
        }
        return certificate;
    }

    /**
     * Bytes reach destination before the final hash is known, so on an IOException the destination
     * may hold a partial or unverified copy that the caller must discard.
     */
    static void stageVerifiedBytes(
            File source,
            UpdateManifest.Artifact artifact,
            OutputStream destination,
            BooleanSupplier cancelRequested
    ) throws IOException {
        verifyBytes(source, artifact, destination, cancelRequested);
    }

    private static void verifyBytes(
            File source,
            UpdateManifest.Artifact artifact,
            OutputStream destination,
            BooleanSupplier cancelRequested
    ) throws IOException {
        checkCancellation(cancelRequested);
        // File.length screens the size up front; the running total below catches a file that grows
        // while it is read, and the final equality catches one that shrinks.
        if (source == null || !source.isFile() || source.length() != artifact.sizeBytes) {
            throw new IOException("The update file is incomplete.");
        }
        MessageDigest digest = sha256();
        // Each read takes up to 128 KiB, 131072 bytes.
        byte[] buffer = new byte[128 * 1024];
        long copied = 0;
        try (FileInputStream input = new FileInputStream(source)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                checkCancellation(cancelRequested);
                copied += read;
                if (copied > artifact.sizeBytes) {
                    throw new IOException("The update file does not match the release size.");
                }
                digest.update(buffer, 0, read);
                if (destination != null) {
                    destination.write(buffer, 0, read);
                }
            }
        }
        checkCancellation(cancelRequested);
        if (copied != artifact.sizeBytes || !hex(digest.digest()).equals(artifact.sha256)) {
            throw new IOException("The update file could not be verified.");
        }
    }

    private static void checkCancellation(BooleanSupplier cancelRequested) throws IOException {
        // cancelRequested must not be null.
        if (cancelRequested.getAsBoolean()) {
            throw new IOException("Update stopped");
        }
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("Android could not verify the update checksum.", error);
        }
    }

    private static String hex(byte[] bytes) {
        // Two characters per byte, high nibble first: 0xAF masks to 175, giving 'a' then 'f', and
        // a 32-byte SHA-256 digest gives 64 characters.
        char[] encoded = new char[bytes.length << 1];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xFF;
            encoded[index << 1] = HEX_DIGITS[value >>> 4];
            encoded[(index << 1) + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(encoded);
    }

    private static boolean supportsAbi(String abi) {
        // The ABI must match an entry in the device's supported ABI list exactly.
        for (String supported : Build.SUPPORTED_ABIS) {
            if (supported.equals(abi)) return true;
        }
        return false;
    }

    private static boolean containsLibrary(ZipFile apk, String entryName) {
        ZipEntry entry = apk.getEntry(entryName);
        // Each entry must be a non-directory with a known positive size; getSize returns -1 when
        // the size is unknown, which fails.
        return entry != null && !entry.isDirectory() && entry.getSize() > 0;
    }
}
