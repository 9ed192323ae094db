/*
 * Checks whether the installed package named by PACKAGE_NAME is signed by exactly one certificate
 * whose SHA-256 digest appears in a fixed list. The single static method reads signer certificates
 * through PackageManager, choosing the query by platform level. It hashes the one certificate,
 * renders the digest as lowercase hex and compares that with the listed strings. Any lookup
 * failure yields false.
 */
package io.galmerix.browser;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class PhantomApp {
    static final String PACKAGE_NAME = "app.phantom";

    private PhantomApp() {}

    /** Requires Phantom to have exactly one signer whose SHA-256 digest is one of the pinned values. */
    static boolean isTrusted(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Signature[] signers;
            // From API 28 the signing-certificate query is used and the current APK content
            // signers are read; older releases fall back to the legacy signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        PACKAGE_NAME, PackageManager.GET_SIGNING_CERTIFICATES);
                signers = packageInfo.signingInfo == null
                        ? null
                        : packageInfo.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        PACKAGE_NAME, PackageManager.GET_SIGNATURES);
                signers = packageInfo.signatures;
            }
            if (signers == null || signers.length != 1 || signers[0] == null) return false;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // Character.forDigit yields lowercase letters, two digits per byte with the high
                // nibble first, which matches the lowercase listed strings.
                hex.append(Character.forDigit((value >>> 4) & 0xF, 16));
                hex.append(Character.forDigit(value & 0xF, 16));
            }
            return switch (hex.toString()) {
                case "5d080089df537f0d4246db6c8e3ef07c722ca3b44720736a40ea0c90c4af9a0b",
                     "eaba91de4daf61ff64ef3449e84489717bc8fb697846ed6f5ba090dbb0eec0ed",
                     "e7b5779c0cd040f78c109d844bf7ae52a9d6d2f3cdf445828101c174cbe5dbe1" ->
                        true;
                default -> false;
            };
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | SecurityException ignored) {
            return false;
        }
    }
}
