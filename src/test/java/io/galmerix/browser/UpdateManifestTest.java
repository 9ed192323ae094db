/*
 * Checks UpdateManifest.parse, which takes three inputs: a JSON envelope holding a release string
 * and a Base64 signature over that string's UTF-8 bytes, the expected manifest URL, and a public
 * key. Helpers build a valid two-artifact release and sign it with a per-class EC key. Each test
 * changes one field or the envelope and shows which inputs parse and which make parse throw
 * IOException. The parsed manifest then picks an artifact from a device's ABI list, and static
 * helpers vet update URLs and SHA-256 strings.
 */
package io.galmerix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class UpdateManifestTest {
    private static final String URL = "https://updates.browser-vendor.example/android-next/latest.json";
    /**
     * Sixty-four lowercase hex characters, the form validSha256 accepts; the uppercase form is
     * refused.
     */
    private static final String SHA = "ab".repeat(32);
    /**
     * Generated once per class load; every helper-signed release, including those UpdateTest
     * builds, is signed with this pair.
     */
    private static final KeyPair EC = keys("EC");

    private static KeyPair keys(String algorithm) {
        try {
            // A missing algorithm means a broken test environment, so it surfaces as an
            // AssertionError rather than a checked exception.
            return KeyPairGenerator.getInstance(algorithm).generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject artifact(String abi) throws JSONException {
        return new JSONObject().put("abi", abi).put("sizeBytes", 1200).put("sha256", SHA)
                .put("url", "https://updates.browser-vendor.example/android-next/" + abi + ".apk");
    }

    private static JSONObject release() throws JSONException {
        return new JSONObject().put("manifestUrl", URL).put("versionCode", 42).put("versionName", "0.1.0-beta.42")
                .put("artifacts", new JSONArray().put(artifact("x86_64")).put(artifact("arm64-v8a")));
    }

    /**
     * The release text is signed exactly as given and wrapped with the Base64 signature. The
     * forged case below pairs this signature with other text.
     */
    private static String signed(String release, KeyPair keys, String algorithm) throws Exception {
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(keys.getPrivate());
        signer.update(release.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("release", release)
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }

    /** A release signed with the test's key, whose one artifact carries the given bytes' size and hash. */
    static UpdateManifest release(long versionCode, String abi, byte[] apk) throws Exception {
        // The digest is read as an unsigned BigInteger and zero-padded to 64 hex digits, so
        // leading zero bytes keep their width. For example, a first byte of 0x0a still prints as
        // 0a rather than a.
        JSONObject artifact = artifact(abi).put("sizeBytes", apk.length).put("sha256",
                String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk))));
        return parse(release().put("versionCode", versionCode).put("artifacts", new JSONArray().put(artifact)));
    }

    private static UpdateManifest parse(JSONObject release) throws Exception {
        // Signs with SHA256withECDSA under the class key and verifies with that same public key,
        // so only the release content decides whether parse accepts it.
        return UpdateManifest.parse(signed(release.toString(), EC, "SHA256withECDSA"), URL, EC.getPublic());
    }

    @Test
    public void signedReleaseParsesAndSelectsByAbiOrder() throws Exception {
        UpdateManifest manifest = parse(release());
        assertEquals(42, manifest.versionCode);
        assertEquals("0.1.0-beta.42", manifest.versionName);
        // The device list is walked in order, so arm64-v8a wins even though the manifest lists
        // x86_64 first. The next cases show that the same object comes back and that no shared ABI
        // gives null.
        UpdateManifest.Artifact arm = manifest.selectForDevice(new String[] {"arm64-v8a", "x86_64"});
        assertEquals("arm64-v8a", arm.abi);
        assertEquals(1200, arm.sizeBytes);
        assertTrue(manifest.contains(arm));
        assertSame(arm, manifest.selectForDevice(new String[] {"armeabi-v7a", "arm64-v8a"}));
        assertNull(manifest.selectForDevice(new String[] {"armeabi-v7a"}));
        // An artifact from a second parse of identical JSON is not contained, so contains ties an
        // artifact to the manifest object that produced it.
        assertFalse(parse(release()).contains(arm));

        KeyPair rsa = keys("RSA");
        String body = release().toString();
        // RSA signatures are accepted as well, but an Ed25519 key and signature make parse throw
        // IOException.
        assertEquals(42, UpdateManifest.parse(signed(body, rsa, "SHA256withRSA"), URL, rsa.getPublic()).versionCode);
        KeyPair edwards = keys("Ed25519");
        assertThrows(IOException.class,
                () -> UpdateManifest.parse(signed(body, edwards, "Ed25519"), URL, edwards.getPublic()));
    }

    @Test
    public void envelopeAndSignatureRefusals() throws Exception {
        String body = release().toString();
        String other = release().put("versionCode", 43).toString();
        // The envelope keeps the signature made over the versionCode 43 text but carries the 42
        // text, so signature and release no longer agree.
        String forged = new JSONObject(signed(other, EC, "SHA256withECDSA")).put("release", body).toString();
        // The cases are broken JSON, a top-level array, a missing signature, the mismatched
        // pairing and a signature that is not Base64. Each must surface as IOException, so a
        // JSONException leaking out would fail the test.
        for (String raw : new String[] {
                "{", "[]", new JSONObject().put("release", body).toString(), forged,
                new JSONObject(forged).put("signature", "not base64!").toString()}) {
            assertThrows(raw, IOException.class, () -> UpdateManifest.parse(raw, URL, EC.getPublic()));
        }
        // A correctly signed envelope still fails when parse is told to expect another manifest
        // URL than the release's manifestUrl.
        assertThrows(IOException.class, () -> UpdateManifest.parse(signed(body, EC, "SHA256withECDSA"),
                URL.replace("latest", "beta"), EC.getPublic()));
    }

    private interface Change {
        void apply(JSONObject release) throws JSONException;
    }

    @Test
    public void releaseAndArtifactRefusals() throws Exception {
        // Each change breaks one rule: versionCode 0, an empty versionName, no artifacts, an http
        // URL, size 0, an uppercase hash, or an empty ABI. The last case gives the first artifact
        // the same ABI as the second, so duplicate ABIs are refused.
        for (Change change : new Change[] {
                release -> release.put("versionCode", 0),
                release -> release.put("versionName", ""),
                release -> release.put("artifacts", new JSONArray()),
                release -> first(release).put("url", "http://updates.browser-vendor.example/a.apk"),
                release -> first(release).put("sizeBytes", 0),
                release -> first(release).put("sha256", SHA.toUpperCase()),
                release -> first(release).put("abi", ""),
                release -> first(release).put("abi", "arm64-v8a")}) {
            // A fresh release is built on each pass, so no change carries into the next case.
            JSONObject release = release();
            change.apply(release);
            assertThrows(release.toString(), IOException.class, () -> parse(release));
        }
    }

    private static JSONObject first(JSONObject release) throws JSONException {
        return release.getJSONArray("artifacts").getJSONObject(0);
    }

    @Test
    public void trustedUpdateUrlsAndDigests() {
        assertTrue(UpdateManifest.isTrustedUpdateUrl(URL));
        // A trusted URL must be https on exactly the update host, with no explicit port, no user
        // info, no fragment and no space. A host that merely starts with the update host is
        // refused.
        for (String url : new String[] {
                "http://updates.browser-vendor.example/a.apk",
                "https://updates.browser-vendor.example:443/a.apk",
                "https://user@updates.browser-vendor.example/a.apk",
                "https://updates.browser-vendor.example/a.apk#part",
                "https://updates.browser-vendor.example.evil.example/a.apk",
                "https://updates.browser-vendor.example/a b"}) {
            assertFalse(url, UpdateManifest.isTrustedUpdateUrl(url));
        }
        // Exactly 64 lowercase hex characters pass; one extra character fails, and null returns
        // false instead of throwing.
        assertTrue(UpdateManifest.validSha256(SHA));
        assertFalse(UpdateManifest.validSha256(SHA.toUpperCase()));
        assertFalse(UpdateManifest.validSha256(SHA + "0"));
        assertFalse(UpdateManifest.validSha256(null));
    }
}
