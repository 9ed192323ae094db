/*
 * Builds and revalidates universal browse links that wrap a public protected-site HTTPS page as
 * PHANTOM_BROWSE plus the encoded target plus "?ref=" and the encoded target origin. Every public
 * entry point first passes URLs through publicPage, which needs default-port HTTPS, the SiteSafety
 * protected-site check, no official wallet URL, and a short path of plain segments with no private
 * route word. approvedBrowseUrl takes a link reported by a page apart, checks each part against
 * the current page, and returns a link rebuilt by createBrowseUrl rather than the candidate
 * string. All state is immutable static constants.
 */
package io.galmerix.browser;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Builds Phantom universal browse links for public GalmeRix HTTPS pages. Ordinary public paths
 * are limited to conservative segments, and private or wallet routes are rejected.
 */
final class PhantomHandoff {
    private static final String BROWSE_PATH = "/ul/browse/";
    private static final String SWAP_HOST = "swap.galmerix.io";
    private static final String MARKETPLACE_HOST = "nftmarketplace.galmerix.io";
    private static final String PHANTOM_SELECTION = "wallet=phantom";
    private static final String PHANTOM_BROWSE = "https://phantom.com/ul/browse/";
    private static final URI SWAP_ROOT = URI.create("https://" + SWAP_HOST + "/");
    private static final int MAX_LINK_LENGTH = 8192;
    /**
     * One segment is 1 to 24 characters and starts with a letter or digit.
     */
    private static final String PATH_SEGMENT = "[a-zA-Z0-9][a-zA-Z0-9_.-]{0,23}";
    /**
     * Matches "/" or single-slash-separated segments with an optional trailing slash. "/a//b", an
     * empty path and any percent escape in the raw path are all rejected.
     */
    private static final Pattern PUBLIC_PATH = Pattern.compile(
            "/(?:" + PATH_SEGMENT + "(?:/" + PATH_SEGMENT + ")*/?)?");
    /**
     * The fragment must be "me" or "item/" or "c/" followed by a 32 to 44 character id from that
     * character set, with an optional leading slash.
     */
    private static final Pattern MARKETPLACE_ROUTE = Pattern.compile(
            "/?(me|(?:item|c)/[1-9A-HJ-NP-Za-km-z]{32,44})");
    /**
     * Checked against whole pieces of the lowercased path split on '/', '_', '.' and '-'.
     * "/Reset-Password" is rejected, but "/resetting" is not.
     */
    private static final Set<String> PRIVATE_ROUTE_WORDS = Set.of(
            "account",
            "api",
            "auth",
            "authorization",
            "callback",
            "code",
            "confirm",
            "confirmation",
            "credential",
            "credentials",
            "forgot",
            "invite",
            "key",
            "login",
            "logout",
            "magic",
            "oauth",
            "password",
            "private",
            "profile",
            "recover",
            "recovery",
            "reset",
            "restore",
            "return",
            "secret",
            "seed",
            "session",
            "signin",
            "signout",
            "signature",
            "token",
            "tool",
            "verify");

    private PhantomHandoff() {
    }

    /** Returns a Phantom handoff URL only for permitted public pages. */
    static String browseUrl(String pageUrl) {
        URI page = publicPage(pageUrl);
        return page == null ? null : createBrowseUrl(page, page);
    }

    /**
     * Returns the handoff target for a public page; the swap picker page is handed off as the
     * swap root with Phantom preselected.
     */
    static String pickerBrowseUrl(String pageUrl) {
        URI page = publicPage(pageUrl);
        if (page == null) {
            return null;
        }
        // The picker page hands off the swap root with wallet=phantom forced, so its own query and
        // fragment are dropped.
        return isSwapPickerPage(page) ? createBrowseUrl(page, SWAP_ROOT, true) : createBrowseUrl(page, page);
    }

    /**
     * Resolves and revalidates a queued handoff source. Same-site pages must still present the
     * exact target host and path; query and fragment must also match except on the swap picker
     * page. Otherwise only homepage swap sources are accepted.
     */
    static String pickerSource(String pageUrl, String targetUrl, boolean requireExactResolvedTarget) {
        URI source = publicPage(pageUrl);
        URI target = publicPage(targetUrl);
        if (source == null || target == null) {
            return null;
        }
        // In non-exact mode both URLs still have to pass publicPage before the homepage swap
        // check. The target, not the source, is returned.
        if (!requireExactResolvedTarget) {
            return SiteSafety.isHomepageSwapSource(pageUrl, targetUrl) ? targetUrl : null;
        }
        String sourcePath = pagePath(source);
        String targetPath = pagePath(target);
        if (!host(source).equals(host(target))
                || !sourcePath.equals(targetPath)) {
            return null;
        }
        // On the picker page any query or fragment is accepted, and the source string is returned
        // as it was given.
        if (isSwapPickerPage(source)) {
            return pageUrl;
        }
        return Objects.equals(source.getRawQuery(), target.getRawQuery())
                && Objects.equals(source.getRawFragment(), target.getRawFragment()) ? pageUrl : null;
    }

    private static boolean isSwapPickerPage(URI page) {
        String path = pagePath(page);
        return SWAP_HOST.equals(host(page))
                && ("/".equals(path) || "/index.html".equals(path));
    }
    /**
     * Revalidates a Phantom browse link reported by a page. The current page, encoded target, and
     * referrer must all share the same host before the link is rebuilt.
     */
    static String approvedBrowseUrl(String pageUrl, String candidate) {
        URI page = publicPage(pageUrl);
        URI uri = parse(candidate);
        if (page == null
                || !isDefaultHttps(uri)
                || !isOfficialBrowseHost(host(uri))
                || !uri.getRawPath().startsWith(BROWSE_PATH)
                || uri.getRawFragment() != null) {
            return null;
        }

        String target = uri.getRawPath().substring(BROWSE_PATH.length());
        String rawQuery = uri.getRawQuery();
        // The target must be one encoded path segment. The query must be exactly one "ref="
        // parameter, since any '&' rejects the link.
        if (target.isEmpty() || target.indexOf('/') >= 0 || rawQuery == null
                || !rawQuery.startsWith("ref=") || rawQuery.indexOf('&') >= 0) {
            return null;
        }
        // A decode failure gives null, which publicPage rejects through parse.
        URI targetUrl = publicPage(decode(target));
        URI referrer = parse(decode(rawQuery.substring("ref=".length())));
        // The referrer has to be a bare HTTPS origin on the same host as the current page and the
        // decoded target.
        if (targetUrl == null
                || !isDefaultHttps(referrer)
                || referrer.getRawQuery() != null
                || referrer.getRawFragment() != null
                || !"/".equals(pagePath(referrer))
                || !host(page).equals(host(targetUrl))
                || !host(page).equals(host(referrer))) {
            return null;
        }
        String pagePath = pagePath(page);
        String targetPath = pagePath(targetUrl);
        // The target may be the current page or that host's root. The returned link is rebuilt
        // from these parsed parts.
        return pagePath.equals(targetPath) || "/".equals(targetPath) ? createBrowseUrl(page, targetUrl) : null;
    }

    /** True when {@code url} is a Phantom universal browse link. */
    static boolean isBrowseRequest(String url) {
        URI uri = parse(url);
        if (uri == null) {
            return false;
        }
        String host = host(uri);
        String path = uri.getPath();
        return (isOfficialBrowseHost(host)
                || "www.phantom.com".equals(host)
                || "www.phantom.app".equals(host))
                && ("/ul/browse".equals(path) || path.startsWith(BROWSE_PATH));
    }

    private static URI publicPage(String pageUrl) {
        URI page = parse(pageUrl);
        if (!isDefaultHttps(page)
                || !SiteSafety.isProtectedGalmeRixUrl(pageUrl)
                || SiteSafety.isOfficialWalletUrl(pageUrl)) {
            return null;
        }
        String path = pagePath(page);
        if (path.length() > 256 || !PUBLIC_PATH.matcher(path).matches()) {
            return null;
        }
        for (String segment : path.toLowerCase(Locale.ROOT).split("[/_.-]")) {
            if (PRIVATE_ROUTE_WORDS.contains(segment)) {
                return null;
            }
        }
        return page;
    }

    private static URI parse(String value) {
        // Oversized values are rejected before parsing. A value without a host or with user info
        // gives null, so host() is always safe on the result.
        if (value == null || value.length() > MAX_LINK_LENGTH) {
            return null;
        }
        try {
            URI uri = URI.create(value);
            return uri.getHost() == null || uri.getRawUserInfo() != null ? null : uri;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean isDefaultHttps(URI uri) {
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static String host(URI uri) {
        return uri.getHost().toLowerCase(Locale.ROOT);
    }

    private static String pagePath(URI uri) {
        String path = uri.getRawPath();
        return path.isEmpty() ? "/" : path;
    }

    private static boolean isOfficialBrowseHost(String host) {
        return "phantom.com".equals(host) || "phantom.app".equals(host);
    }

    private static String decode(String value) {
        try {
            // UTF-8 support is required on every Java platform, so the AssertionError path is not
            // expected. Malformed escapes such as "%zz" give null.
            return URLDecoder.decode(value, "UTF-8");
        } catch (IllegalArgumentException ignored) {
            return null;
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
    }

    private static String createBrowseUrl(URI sourcePage, URI targetPage) {
        return createBrowseUrl(sourcePage, targetPage, false);
    }

    private static String createBrowseUrl(URI sourcePage, URI targetPage, boolean forceSwapSelection) {
        String targetOrigin = "https://" + host(targetPage);
        // The target keeps only origin and raw path. Any other query is dropped, and a fragment is
        // kept only for the marketplace host.
        String target = targetOrigin + pagePath(targetPage);

        // wallet=phantom is appended when forced, for the marketplace host, or when the page's
        // whole query is exactly that parameter.
        if (forceSwapSelection || MARKETPLACE_HOST.equals(host(targetPage)) || PHANTOM_SELECTION.equals(targetPage.getRawQuery())) {
            target += "?" + PHANTOM_SELECTION;
        }
        if (MARKETPLACE_HOST.equals(host(targetPage))) {
            String route = sourcePage.getRawFragment();
            // The route comes from the source page's fragment and is written as "#/route". For
            // example, a marketplace page with fragment "item/<id>" yields a target ending
            // "/?wallet=phantom#/item/<id>".
            if (route != null && MARKETPLACE_ROUTE.matcher(route).matches()) {
                target += route.startsWith("/") ? "#" + route : "#/" + route;
            }
        }

        try {
            return PHANTOM_BROWSE
                    + URLEncoder.encode(target, "UTF-8")
                    + "?ref="
                    + URLEncoder.encode(targetOrigin, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
    }
}
