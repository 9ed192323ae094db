package io.galmerix.browser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A signed release manifest: the release JSON as a string and a signature over its UTF-8 bytes. */
final class UpdateManifest {
    private static final String UPDATE_HOST = "updates.browser-vendor.example";
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    final long versionCode;
    final String versionName;
    private final List<Artifact> artifacts;

    private UpdateManifest(long versionCode, String versionName, List<Artifact> artifacts) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.artifacts = artifacts;
    }

    /** Exactly 64 lowercase hex digits. */
    static boolean validSha256(String value) {
        return value != null && SHA256.matcher(value).matches();
    }

    /** Https on the update host at its default port, with no user info and no fragment. */
    static boolean isTrustedUpdateUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme())
                    && UPDATE_HOST.equals(uri.getHost())
                    && uri.getPort() == -1
                    && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null;
        } catch (URISyntaxException malformed) {
            return false;
        }
    }

    static UpdateManifest parse(String raw, String url, PublicKey key) throws IOException {
        try {
            JSONObject envelope = new JSONObject(raw);
            String release = envelope.getString("release");
            if (!verified(release, Base64.getDecoder().decode(envelope.getString("signature")), key)) {
                throw new IOException("The release signature does not match.");
            }
            JSONObject body = new JSONObject(release);
            long versionCode = body.getLong("versionCode");
            String versionName = body.getString("versionName");
            JSONArray list = body.getJSONArray("artifacts");
            if (!url.equals(body.getString("manifestUrl")) || versionCode < 1
                    || versionName.isEmpty() || list.length() == 0) {
                throw new IOException("The release does not describe this update.");
            }
            List<Artifact> artifacts = new ArrayList<>();
            Set<String> abis = new HashSet<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Artifact artifact = new Artifact(item.getString("abi"), item.getString("url"),
                        item.getLong("sizeBytes"), item.getString("sha256"));
                if (artifact.abi.isEmpty() || !abis.add(artifact.abi)
                        || !isTrustedUpdateUrl(artifact.url) || artifact.sizeBytes < 1
                        || !validSha256(artifact.sha256)) {
                    throw new IOException("The release lists an invalid artifact.");
                }
                artifacts.add(artifact);
            }
            return new UpdateManifest(versionCode, versionName, Collections.unmodifiableList(artifacts));
        } catch (JSONException | IllegalArgumentException | GeneralSecurityException malformed) {
            throw new IOException("The release manifest is malformed.", malformed);
        }
    }

    private static boolean verified(String release, byte[] signature, PublicKey key)
            throws GeneralSecurityException {
        String algorithm = switch (key.getAlgorithm()) {
            case "RSA" -> "SHA256withRSA";
            case "EC" -> "SHA256withECDSA";
            default -> throw new GeneralSecurityException("Unsupported release key");
        };
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(release.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(signature);
    }

    /** The artifact of the first ABI, in the given order, that this release lists. */
    Artifact selectForDevice(String[] abis) {
        for (String abi : abis) {
            for (Artifact artifact : artifacts) {
                if (artifact.abi.equals(abi)) return artifact;
            }
        }
        return null;
    }

    boolean contains(Artifact artifact) {
        return artifacts.contains(artifact);
    }

    static final class Artifact {
        final String abi;
        final String url;
        final long sizeBytes;
        final String sha256;

        private Artifact(String abi, String url, long sizeBytes, String sha256) {
            this.abi = abi;
            this.url = url;
            this.sizeBytes = sizeBytes;
            this.sha256 = sha256;
        }
    }
}
