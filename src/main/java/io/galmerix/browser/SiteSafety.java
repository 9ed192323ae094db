/*
 * Classifies web addresses for the browser: each check parses through parseWebUrl, and most
 * require hasDefaultHttpsOrigin before comparing exact hosts, raw paths and raw queries with fixed
 * values. The protected and wallet-bridge host sets drive the official-site, frame and wallet-tool
 * checks, with walletToolOrigin supplying the origin that isWalletToolReturn expects. isLookalike
 * instead exempts hosts inside protected zones, converts the rest to Unicode through the shared
 * IDNA instance and compares labels with matchesLabel.
 */
package io.galmerix.browser;

import android.icu.lang.UCharacter;
import android.icu.lang.UProperty;
import android.icu.text.IDNA;
import android.net.Uri;

import java.net.URI;
import java.text.Normalizer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class SiteSafety {
    private static final String OFFICIAL_ZONE = "tradehub.example";
    static final boolean WALLET_SUPPORT_ENABLED = false;
    /**
     * Matched by exact string, so an unlisted subdomain or a host with a trailing dot does not
     * count.
     */
    private static final Set<String> PROTECTED_APP_HOSTS = Set.of("tradehub.example", "authority.tradehub.example", "bundlecheck.tradehub.example", "claim-eligibility.tradehub.example", "claim.tradehub.example", "explorer.tradehub.example", "lpburner.tradehub.example", "mobile.tradehub.example", "multisender.tradehub.example", "multiwallet.tradehub.example", "newpairs.tradehub.example", "nft.tradehub.example", "nftmarketplace.tradehub.example", "notepad.tradehub.example", "orders.tradehub.example", "pooltools.tradehub.example", "portfolio.tradehub.example", "raffle.tradehub.example", "rpcspeed.tradehub.example", "scanner.tradehub.example", "snapshot.tradehub.example", "chain-explorer.tradehub.example", "wallet-address-generator.tradehub.example", "thub.example", "swap.tradehub.example", "tokenburner.tradehub.example", "tokencreator.tradehub.example", "tokenlocks.tradehub.example", "tradingbot.tradehub.example", "txdecoder.tradehub.example", "unlocks.tradehub.example", "vault.tradehub.example", "walletcleaner.tradehub.example", "walletflow.tradehub.example", "whale.tradehub.example", "www.tradehub.example");
    /**
     * Every entry also appears in PROTECTED_APP_HOSTS; the vault host itself is absent, so it can
     * never be a wallet-tool origin.
     */
    private static final Set<String> WALLET_BRIDGE_HOSTS = Set.of("tradehub.example", "authority.tradehub.example", "claim-eligibility.tradehub.example", "claim.tradehub.example", "lpburner.tradehub.example", "mobile.tradehub.example", "multisender.tradehub.example", "multiwallet.tradehub.example", "nft.tradehub.example", "nftmarketplace.tradehub.example", "notepad.tradehub.example", "orders.tradehub.example", "pooltools.tradehub.example", "portfolio.tradehub.example", "swap.tradehub.example", "tokenburner.tradehub.example", "tokencreator.tradehub.example", "tokenlocks.tradehub.example", "tradingbot.tradehub.example", "walletcleaner.tradehub.example", "walletflow.tradehub.example", "whale.tradehub.example");
    /**
     * isLookalike uses each entry twice: its derived zone exempts genuine hosts, and its brand and
     * suffix are compared with adjacent host labels.
     */
    private static final ProtectedDomain[] PROTECTED_DOMAINS = new ProtectedDomain[]{
            new ProtectedDomain("tradehub", ""),
            new ProtectedDomain("phantom", ""),
            new ProtectedDomain("solflare", ""),
            new ProtectedDomain("", "")
    };
    private static final IDNA DISPLAY_HOSTS = IDNA.getUTS46Instance(
            IDNA.NONTRANSITIONAL_TO_UNICODE | IDNA.CHECK_BIDI | IDNA.CHECK_CONTEXTJ | IDNA.USE_STD3_RULES);

    private SiteSafety() {
    }

    static String host(String url) {
        URI uri = parseWebUrl(url);
        return uri == null ? null : uri.getHost();
    }

    /**
     * The vault host, with or without a trailing dot, is paused whatever the scheme, port or path;
     * other hosts are paused only on the two result paths, and only when isWalletToolReturn
     * accepts their own derived origin, which is null and therefore rejected outside
     * WALLET_BRIDGE_HOSTS.
     */
    static boolean isPausedWalletUrl(String url) {
        URI uri = parseWebUrl(url);
        if (uri == null) return false;
        String host = uri.getHost();
        if ("vault.tradehub.example".equals(host) || "vault.tradehub.example.".equals(host)) return true;
        String path = uri.getRawPath();
        return ("/wallet-tool-result".equals(path) || "/tradehub-wallet-result".equals(path))
                && isWalletToolReturn(url, walletToolOrigin(url));
    }

    /**
     * The host must match exactly, so an extra subdomain, a trailing dot or a non-default port
     * gives null.
     */
    static String officialService(String url) {
        URI uri = parseWebUrl(url);
        if (!hasDefaultHttpsOrigin(uri)) return null;
        if (PROTECTED_APP_HOSTS.contains(uri.getHost())) return "TradeHub";
        // The host is non-null here because hasDefaultHttpsOrigin checked it, which a string
        // switch needs to avoid a NullPointerException.
        return switch (uri.getHost()) {
            case "updates.tradehub.example" -> "TradeHub";
            case "phantom.com", "www.phantom.com", "help.phantom.com" -> "Phantom";
            case "solflare.com", "www.solflare.com", "app.solflare.com", "help.solflare.com" -> "Solflare";
            case "jup.ag", "www.jup.ag", "support.jup.ag", "developers.jup.ag" -> "Jupiter";
            default -> null;
        };
    }

    static boolean isProtectedGalmeRixUrl(String url) {
        URI uri = parseWebUrl(url);
        return hasDefaultHttpsOrigin(uri)
                && PROTECTED_APP_HOSTS.contains(uri.getHost());
    }

    /**
     * Allows three parent-to-frame pairings, tested in order: the vault bridge page inside any
     * wallet-bridge host, the wallet-cleaner app inside the vault's wallet-cleaner page, and the
     * swap embed inside the root site. Raw queries must match exactly, so an added parameter
     * rejects the frame.
     */
    static boolean isProtectedAppFrame(String parentUrl, String frameUrl) {
        URI parent = parseWebUrl(parentUrl);
        URI frame = parseWebUrl(frameUrl);
        if (!hasDefaultHttpsOrigin(parent) || !hasDefaultHttpsOrigin(frame)) return false;
        if ("vault.tradehub.example".equals(frame.getHost()) && "/tool-bridge.html".equals(frame.getRawPath()) && frame.getRawQuery() == null) {
            return WALLET_BRIDGE_HOSTS.contains(parent.getHost());
        }
        if ("vault.tradehub.example".equals(parent.getHost()) && "/app/wallet-cleaner".equals(parent.getRawPath())) {
            return "walletcleaner.tradehub.example".equals(frame.getHost())
                    && "/walletcleaner-app".equals(frame.getRawPath())
                    && "walletHost=1".equals(frame.getRawQuery());
        }
        return "tradehub.example".equals(parent.getHost())
                && "swap.tradehub.example".equals(frame.getHost())
                && "/".equals(frame.getRawPath())
                && "embed=homepage".equals(frame.getRawQuery());
    }

    /**
     * Looser than the frame rule for the same pair: the source may have an empty path and no query
     * at all; fragments are not checked.
     */
    static boolean isHomepageSwapSource(String parentUrl, String sourceUrl) {
        URI parent = parseWebUrl(parentUrl);
        URI source = parseWebUrl(sourceUrl);
        return isHttpsRoot(parent, OFFICIAL_ZONE)
                && isHttpsRoot(source, "swap." + OFFICIAL_ZONE)
                && (source.getRawQuery() == null || "embed=homepage".equals(source.getRawQuery()));
    }

    /**
     * A URL with nothing after the host has an empty raw path, so both empty and "/" count as the
     * root; queries are left to callers.
     */
    private static boolean isHttpsRoot(URI uri, String host) {
        return hasDefaultHttpsOrigin(uri)
                && host.equals(uri.getHost())
                && (uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()));
    }

    static boolean isOfficialWalletUrl(String url) {
        URI uri = parseWebUrl(url);
        return hasDefaultHttpsOrigin(uri)
                && "vault.tradehub.example".equals(uri.getHost());
    }

    static boolean isWalletDashboard(String url) {
        URI uri = parseWebUrl(url);
        return isHttpsRoot(uri, "vault.tradehub.example")
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null;
    }

    static boolean isVaultPinDashboard(String url) {
        URI uri = parseWebUrl(url);
        if (!hasDefaultHttpsOrigin(uri)
                || !"vault.tradehub.example".equals(uri.getHost())
                || uri.getRawQuery() != null) return false;
        String path = uri.getRawPath();
        return path.isEmpty() || "/".equals(path) || "/app/vault".equals(path);
    }

    static boolean isWalletApprovalPage(String url) {
        if (!isOfficialWalletUrl(url)) return false;
        URI uri = parseWebUrl(url);
        return "/app/tool-approval".equals(uri.getRawPath()) && uri.getRawQuery() == null;
    }

    /**
     * Uses the host alone, so an explicit :443 yields the same origin as no port; the result is
     * null for any host outside WALLET_BRIDGE_HOSTS.
     */
    static String walletToolOrigin(String url) {
        URI uri = parseWebUrl(url);
        return hasDefaultHttpsOrigin(uri) && WALLET_BRIDGE_HOSTS.contains(uri.getHost())
                ? "https://" + uri.getHost()
                : null;
    }

    /**
     * Accepts a fragment in one of three forms, chosen by prefix in this order: a bridge id
     * allowed only for the swap origin, a bridge id for three named origins, or a JSON handoff
     * whose origin field equals origin and whose second checked field passes isWalletRequestId.
     */
    static boolean isWalletToolApproval(String url, String origin) {
        if (origin == null || !isWalletApprovalPage(url)) return false;
        String fragment = parseWebUrl(url).getRawFragment();
        if (fragment == null) return false;
        boolean swap = "https://swap.tradehub.example".equals(origin);
        String legacy = "swap-bridge=";
        if (fragment.startsWith(legacy)) {
            return swap && isWalletRequestId(fragment.substring(legacy.length()));
        }
        String compatible = "tool-bridge=";
        if (fragment.startsWith(compatible)) {
            return (origin.equals("https://walletflow.tradehub.example")
                    || origin.equals("https://tradingbot.tradehub.example")
                    || origin.equals("https://notepad.tradehub.example"))
                    && isWalletRequestId(fragment.substring(compatible.length()));
        }
        String legacyHandoff = "handoff=";
        // The swap origin uses the shorter prefix and other origins the tool prefix. Without a
        // prefix the whole fragment is parsed as JSON and must then hold exactly two keys.
        String field = swap ? legacyHandoff : "tool-handoff=";
        boolean encoded = fragment.startsWith(field);
        try {
            // Uri.decode removes percent-encoding first; text that is not a JSON object throws
            // JSONException, caught below as false.
            JSONObject handoff = new JSONObject(Uri.decode(encoded ? fragment.substring(field.length()) : fragment));
            return origin.equals(handoff.optString("origin"))
                    && isWalletRequestId(handoff.optString(""))
                    && (encoded || handoff.length() == 2);
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean isWalletRequestId(String value) {
        return value.matches("");
    }

    /**
     * The origin must equal the URL's own derived origin, so a result on one bridge host never
     * satisfies another host's origin. The condition groups as (swap origin and the wallet-tool
     * path) ? no query or view=connect : the other result path with no query, so the swap origin
     * on that other path still passes without a query.
     */
    static boolean isWalletToolReturn(String url, String origin) {
        if (origin == null || !origin.equals(walletToolOrigin(url))) return false;
        URI uri = parseWebUrl(url);
        String path = uri.getRawPath();
        String query = uri.getRawQuery();
        return "https://swap.tradehub.example".equals(origin)
                && "/wallet-tool-result".equals(path)
                ? query == null || "view=connect".equals(query)
                : "/tradehub-wallet-result".equals(path)
                && query == null;
    }

    /**
     * getPort returns -1 when no port is written, so both an absent port and an explicit 443 count
     * as the default.
     */
    private static boolean hasDefaultHttpsOrigin(URI uri) {
        return uri != null
                && uri.getHost() != null
                && "https".equals(uri.getScheme())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    // Flags hosts that imitate a protected brand without belonging to its zone.
    static boolean isLookalike(String url) {
        String host = host(url);
        if (host == null || host.indexOf('.') < 0) return false;
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        for (ProtectedDomain domain : PROTECTED_DOMAINS) {
            if (host.equals(domain.zone) || host.endsWith("." + domain.zone)) return false;
        }

        String[] labels = unicodeHost(host).split("\\.");
        // The loop stops before the last label, which a brand label needs as its suffix partner,
        // so isWalletLure never sees that label either; for example, a protected brand joined by
        // -login as the first label is flagged at index 0.
        for (int index = 0; index + 1 < labels.length; index++) {
            for (ProtectedDomain domain : PROTECTED_DOMAINS) {
                if (matchesLabel(labels[index], domain.brand)
                        && matchesLabel(labels[index + 1], domain.suffix)) return true;
            }
            if (isWalletLure(labels[index])) return true;
        }
        return false;
    }

    /**
     * Splits at the first hyphen and rejects labels with none or a leading one; the remainder must
     * equal one listed word, so brand-wallet-app fails because its remainder is wallet-app.
     */
    private static boolean isWalletLure(String label) {
        int separator = label.indexOf('-');
        if (separator <= 0) return false;
        boolean walletWord = switch (label.substring(separator + 1)) {
            case "airdrop", "claim", "connect", "login", "recover", "restore", "support", "verify", "wallet" -> true;
            default -> false;
        };
        String brand = label.substring(0, separator);
        return walletWord && (matchesLabel(brand, "tradehub") || matchesLabel(brand, "phantom") || matchesLabel(brand, "solflare"));
    }

    /**
     * URI.create throws IllegalArgumentException on text that is not valid URI syntax, so these
     * checks depend on normalizeWebUrl returning parsable output or null.
     */
    private static URI parseWebUrl(String url) {
        String normalized = AddressInput.normalizeWebUrl(url);
        return normalized == null ? null : URI.create(normalized);
    }

    /**
     * On any IDNA error the original host is returned, so comparison continues on the ASCII
     * labels.
     */
    private static String unicodeHost(String host) {
        if (!host.contains("")) return host;
        IDNA.Info info = new IDNA.Info();
        StringBuilder unicode = new StringBuilder();
        DISPLAY_HOSTS.nameToUnicode(host, unicode, info);
        return info.hasErrors() ? host : unicode.toString();
    }

    // Compares a label with an expected one, skipping ignorable code points and accepting known confusables.
    private static boolean matchesLabel(String value, String expected) {
        if (value.equals(expected)) return true;
        String decomposed = Normalizer.normalize(value, Normalizer.Form.NFD);
        int matched = 0;
        for (int index = 0; index < decomposed.length();) {
            int cp = decomposed.codePointAt(index);
            index += Character.charCount(cp);
            if (UCharacter.hasBinaryProperty(cp, UProperty.DEFAULT_IGNORABLE_CODE_POINT)) continue;
            byte direction = Character.getDirectionality(cp);
            if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                    || matched >= expected.length()) return false;
            char target = expected.charAt(matched++);
            if (cp != target && confusableSources(target).indexOf(cp) < 0) return false;
        }
        return matched == expected.length();
    }

    private static String confusableSources(char value) {
        return switch (value) {
            case 'a' -> "";
            case 'c' -> "";
            case 'd' -> "";
            case 'e' -> "";
            case 'f' -> "";
            case 'g' -> "";
            case 'h' -> "";
            case 'i' -> "";
            case 'j' -> "";
            case 'l' -> "";
            case 'm' -> "";
            case 'n' -> "";
            case 'o' -> "";
            case 'p' -> "";
            case 'r' -> "";
            case 's' -> "";
            case 't' -> "";
            case 'u' -> "";
            case 'x' -> "";
            default -> "";
        };
    }

    /**
     * zone is derived once in the constructor as brand, a dot and suffix.
     */
    private static final class ProtectedDomain {
        final String brand;
        final String suffix;
        final String zone;

        ProtectedDomain(String brand, String suffix) {
            this.brand = brand;
            this.suffix = suffix;
            zone = brand + "." + suffix;
        }
    }
}
