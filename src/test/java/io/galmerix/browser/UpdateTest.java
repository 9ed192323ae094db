/*
 * Drives UpdateApkVerifier and the install-status receiver under Robolectric. setUp installs the
 * app's package with a test signing certificate, derives that certificate's SHA-256 fingerprint,
 * and writes plain bytes to a temp file in the cache directory. Each test builds signed manifests
 * through UpdateManifestTest.release, so the file's size and hash either match or deliberately do
 * not. Refusals are checked by the exact IOException message, so changing those strings breaks
 * these tests.
 */
package io.galmerix.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The update steps that lie behind the pinned release signer, reached with the test's own signer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The one message expected for a null manifest, for an artifact from another manifest, and for
     * an ABI the device lacks.
     */
    private static final String UNAVAILABLE = "The update is unavailable for this device.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Seventeen plain bytes, not an archive. The size and hash checks pass on them, but the last
     * verify case expects the archive check to refuse them.
     */
    private final byte[] apk = "not really an apk".getBytes();
    private String fingerprint;
    private File file;

    @Before
    public void setUp() throws Exception {
        Signature signer = new Signature("30820102");
        // The fingerprint is the lowercase 64-digit hex SHA-256 of the certificate bytes. That is
        // the form verify accepts; the uppercase form is refused as unverifiable.
        fingerprint = String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())));
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {signer});
        // Setting signing info on the installed package gives the tests a known certificate,
        // against which the zero fingerprint is reported as a mismatch.
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        installed.signingInfo = signing;
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Tests later rewrite this file in place to change its length or its content.
        file = File.createTempFile("update-", ".apk", app.getCacheDir());
        Files.write(file.toPath(), apk);
    }

    /**
     * Runs verify with a cancel check that never stops and returns the refusal message; it fails
     * if verify returns normally.
     */
    private String refusal(UpdateManifest manifest, UpdateManifest.Artifact artifact, String fingerprint) {
        IOException refused = assertThrows(IOException.class,
                () -> UpdateApkVerifier.verify(app, file, manifest, artifact, fingerprint, () -> false));
        return refused.getMessage();
    }

    @Test
    public void stagedBytesMustMatchTheSignedSizeAndHash() throws Exception {
        UpdateManifest.Artifact artifact =
                UpdateManifestTest.release(42, "x86_64", apk).selectForDevice(new String[] {"x86_64"});
        ByteArrayOutputStream staged = new ByteArrayOutputStream();
        // A matching file is copied into the stream, and a cancel check that returns true stops
        // with Update stopped.
        UpdateApkVerifier.stageVerifiedBytes(file, artifact, staged, () -> false);
        assertArrayEquals(apk, staged.toByteArray());
        assertEquals("Update stopped", assertThrows(IOException.class,
                () -> UpdateApkVerifier.stageVerifiedBytes(file, artifact, staged, () -> true)).getMessage());
        // One extra byte gives 18 bytes against the signed 17, which is reported as incomplete.
        // The next case keeps 17 bytes but changes three letters, so only the hash differs.
        Files.write(file.toPath(), "not really an apk!".getBytes());
        assertEquals("The update file is incomplete.", assertThrows(IOException.class,
                () -> UpdateApkVerifier.stageVerifiedBytes(file, artifact, staged, () -> false)).getMessage());
        Files.write(file.toPath(), "NOT really an apk".getBytes());
        assertEquals("The update file could not be verified.", assertThrows(IOException.class,
                () -> UpdateApkVerifier.stageVerifiedBytes(file, artifact, staged, () -> false)).getMessage());
    }

    @Test
    public void verifyRefusesForeignReleasesSignersVersionsAndArchives() throws Exception {
        // The first supported ABI lets selectForDevice find the artifact on whatever ABI list
        // Robolectric reports.
        String abi = Build.SUPPORTED_ABIS[0];
        UpdateManifest newer = UpdateManifestTest.release(42, abi, apk);
        UpdateManifest.Artifact artifact = newer.selectForDevice(Build.SUPPORTED_ABIS);
        // A separately parsed copy of the same release is also refused, so the artifact must come
        // from the very manifest passed in.
        assertEquals(UNAVAILABLE, refusal(null, artifact, fingerprint));
        assertEquals(UNAVAILABLE, refusal(UpdateManifestTest.release(42, abi, apk), artifact, fingerprint));
        UpdateManifest foreign = UpdateManifestTest.release(42, "mips", apk);
        assertEquals(UNAVAILABLE, refusal(foreign, foreign.selectForDevice(new String[] {"mips"}), fingerprint));

        // An uppercase fingerprint is refused as unverifiable, while a well-formed fingerprint
        // that differs from the installed certificate's is refused as a mismatch.
        assertEquals("The update signing certificate could not be verified.",
                refusal(newer, artifact, fingerprint.toUpperCase()));
        assertEquals("The update signing certificate does not match TradeHub Browser.",
                refusal(newer, artifact, "0".repeat(64)));
        // Release 41 is refused as not newer. Release 42 gets past that check and is refused only
        // at the archive step.
        UpdateManifest current = UpdateManifestTest.release(41, abi, apk);
        assertEquals("The update does not contain a newer browser version.",
                refusal(current, current.selectForDevice(Build.SUPPORTED_ABIS), fingerprint));
        assertEquals("The downloaded APK does not match the browser release.", refusal(newer, artifact, fingerprint));
        // Asking for a package name that is not installed makes installedVersionCode throw
        // IOException rather than return a default.
        assertThrows(IOException.class, () -> UpdateApkVerifier.installedVersionCode(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "io.galmerix.browser.other";
            }
        }));
    }

    @Test
    public void anInstallStatusForNoCommittedRunIsIgnored() {
        // An updater exists, but no install was committed, so a success status that arrives later
        // must show no toast.
        new BrowserUpdater(Robolectric.buildActivity(Activity.class).setup().get(), version -> { });
        new UpdateInstallReceiver().onReceive(app, new Intent(BrowserUpdater.INSTALL_STATUS_ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Idling the main looper runs anything the receiver posted, so a toast queued there would
        // be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
