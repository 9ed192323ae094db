/*
 * Suggests history entries for typed address-bar input. The constructor keeps only entries whose
 * URL parses as http or https with a host and no user info, and precomputes a Candidate for each.
 * findAcross folds the input once into an address query and a title query, then walks the groups
 * in order, letting each group append its matches into one shared LinkedHashMap keyed by
 * destination. Within a group, address matches go straight into that map, while title-prefix and
 * title-substring matches are buffered and appended afterwards. The map keeps first-insertion
 * order and drops repeated destinations, and filling it to max stops the search.
 */
package io.galmerix.browser;

import android.icu.lang.UCharacter;
import android.icu.text.IDNA;

import java.net.URI;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HistorySuggestions {
    /**
     * Used only to turn punycode hosts into their Unicode form. It applies STD3, bidi and CONTEXTJ
     * checks, so a malformed label sets errors instead of giving a display host.
     */
    private static final IDNA DISPLAY_HOSTS = IDNA.getUTS46Instance(
            IDNA.USE_STD3_RULES | IDNA.CHECK_BIDI | IDNA.CHECK_CONTEXTJ | IDNA.NONTRANSITIONAL_TO_UNICODE);

    /**
     * Candidates stay in the same order as the entries passed in, so results follow that order.
     */
    private final List<Candidate> candidates;

    HistorySuggestions(List<BrowserState.Entry> entries) {
        candidates = new ArrayList<>(entries.size());
        for (BrowserState.Entry entry : entries) {
            URI url = historyAddress(entry.url);
            if (url != null) {
                candidates.add(new Candidate(entry, url));
            }
        }
    }

    /**
     * Searches history lists in order. Address matches take precedence; title prefix matches and
     * then title substring matches follow. Results preserve history order and remove duplicate
     * destinations across lists.
     */
    static List<BrowserState.Entry> findAcross(String input, int max, HistorySuggestions... groups) {
        if (input == null || max <= 0) {
            return Collections.emptyList();
        }
        String query = input.trim();
        String addressQuery = withoutWww(withoutScheme(foldAddress(query)));
        if (addressQuery.isEmpty()) {
            return Collections.emptyList();
        }
        // Title matching uses the whole trimmed input, scheme included, because titles that are
        // URLs keep their scheme.
        String titleQuery = foldTitle(query);
        Map<String, BrowserState.Entry> matches = new LinkedHashMap<>();
        for (HistorySuggestions suggestions : groups) {
            suggestions.collectMatches(addressQuery, titleQuery, max, matches);
            // Later groups are skipped once earlier groups have filled all max slots.
            if (matches.size() == max) {
                break;
            }
        }
        return new ArrayList<>(matches.values());
    }

    private static String destinationKey(String url) {
        int schemeEnd = url.indexOf("://");
        int pathEnd = url.length() - 1;
        return url.endsWith("/")
                && url.indexOf('/', schemeEnd + 3) == pathEnd
                && url.indexOf('?') < 0
                && url.indexOf('#') < 0
                ? url.substring(0, pathEnd) : url;
    }

    /** Convenience form for one list; multi-group callers should reuse {@link #findAcross}. */
    List<BrowserState.Entry> find(String input, int max) {
        return findAcross(input, max, this);
    }

    private void collectMatches(
            String addressQuery, String titleQuery, int max, Map<String, BrowserState.Entry> out) {
        // Title buckets are local to this group, so they are appended after this group's address
        // matches and before anything from later groups.
        Map<String, BrowserState.Entry> startsWith = new LinkedHashMap<>();
        Map<String, BrowserState.Entry> contains = new LinkedHashMap<>();
        // remaining is taken before any of this group's address matches are added, so a bucket may
        // hold more than is needed. The append loop below still stops at max.
        int remaining = max - out.size();
        for (Candidate candidate : candidates) {
            String destination = candidate.destination;
            if (out.containsKey(destination)) {
                continue;
            }
            if (candidate.matchesAddress(addressQuery)) {
                out.put(destination, candidate.entry);
                if (out.size() == max) {
                    return;
                }
                continue;
            }
            // A title that starts with the query never goes into the contains bucket, even when
            // the startsWith bucket is full.
            if (candidate.title.startsWith(titleQuery)) {
                if (startsWith.size() < remaining) {
                    startsWith.putIfAbsent(destination, candidate.entry);
                }
            } else if (contains.size() < remaining && candidate.title.contains(titleQuery)) {
                contains.putIfAbsent(destination, candidate.entry);
            }
        }

        for (Map<String, BrowserState.Entry> bucket : Arrays.asList(startsWith, contains)) {
            for (Map.Entry<String, BrowserState.Entry> match : bucket.entrySet()) {
                out.putIfAbsent(match.getKey(), match.getValue());
                if (out.size() == max) {
                    return;
                }
            }
        }
    }

    private static URI historyAddress(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            URI uri = URI.create(raw);
            String scheme = uri.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
                return null;
            }
            if (uri.getHost() == null || uri.getRawUserInfo() != null) {
                return null;
            }
            return uri;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static List<String> addressAuthorities(URI url) {
        List<String> authorities = new ArrayList<>(3);
        String host = foldAddress(url.getHost());
        String hostWithoutWww = withoutWww(host);
        String port = url.getPort() == -1 ? "" : ":" + url.getPort();
        authorities.add(hostWithoutWww + port);
        if (!host.equals(hostWithoutWww)) {
            authorities.add(host + port);
        }

        if (hostWithoutWww.contains("xn--")) {
            IDNA.Info info = new IDNA.Info();
            StringBuilder displayHost = new StringBuilder();
            DISPLAY_HOSTS.nameToUnicode(hostWithoutWww, displayHost, info);
            if (!info.hasErrors()) {
                authorities.add(foldAddress(displayHost.toString()) + port);
            }
        }
        return authorities;
    }

    private static String searchableTitle(String title) {
        if (title == null) {
            return "";
        }
        String folded = foldTitle(title.trim());
        if (!folded.startsWith("https://") && !folded.startsWith("http://")) {
            return folded;
        }

        int end = folded.length();
        int query = folded.indexOf('?');
        int fragment = folded.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0) {
            end = Math.min(end, fragment);
        }
        return folded.substring(0, end);
    }

    private static String withoutWww(String host) {
        return host.startsWith("www.") && host.length() > 4 ? host.substring(4) : host;
    }

    private static String withoutScheme(String address) {
        if (address.startsWith("https://")) {
            return address.substring(8);
        }
        if (address.startsWith("http://")) {
            return address.substring(7);
        }
        return address;
    }

    private static String foldTitle(String input) {
        // Default, non-Turkic full case folding and then NFC, so titles and queries compare in one
        // canonical form.
        return Normalizer.normalize(UCharacter.foldCase(input, true), Normalizer.Form.NFC);
    }

    private static String foldAddress(String input) {
        // Locale.ROOT keeps lowercasing the same on every device locale, such as one with Turkish
        // casing rules.
        return Normalizer.normalize(input.toLowerCase(Locale.ROOT), Normalizer.Form.NFC);
    }

    private static final class Candidate {
        final BrowserState.Entry entry;
        final String destination;
        final String title;
        final List<String> authorities;
        final String rawPath;
        /** Present only when the decoded path differs from the raw path. */
        final String displayPath;

        Candidate(BrowserState.Entry entry, URI url) {
            this.entry = entry;
            destination = destinationKey(entry.url);
            title = searchableTitle(entry.title);
            authorities = addressAuthorities(url);
            rawPath = foldAddress(url.getRawPath());
            String normalizedPath = foldAddress(url.getPath());
            // The decoded path is kept only when it differs, for example when a raw "/caf%c3%a9"
            // decodes to "/café". Typed Unicode paths can then match.
            displayPath = rawPath.equals(normalizedPath) ? null : normalizedPath;
        }

        /**
         * The query matches when it is a prefix of an authority, or when it starts with a whole
         * authority and the rest is a prefix of the raw or decoded path. Example: authority
         * "example.com" and query "example.com/news" leave pathLength 5, which is compared against
         * the start of "/news/today". regionMatches fails when the path is shorter than
         * pathLength.
         */
        boolean matchesAddress(String query) {
            for (String authority : authorities) {
                if (authority.startsWith(query)) {
                    return true;
                }
                int authorityLength = authority.length();
                int pathLength = query.length() - authorityLength;
                if (pathLength > 0 && query.startsWith(authority)
                        && (query.regionMatches(authorityLength, rawPath, 0, pathLength)
                        || (displayPath != null
                        && query.regionMatches(authorityLength, displayPath, 0, pathLength)))) {
                    return true;
                }
            }
            return false;
        }
    }
}
