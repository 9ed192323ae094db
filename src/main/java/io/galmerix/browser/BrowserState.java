/*
 * Persists a browser profile's bookmarks, visit history and open tabs in Android SharedPreferences
 * and keeps private link material out of them. openLocal picks the preferences file: a per-wallet
 * file named from a hash of a restored wallet address, or a shared guest file, and records that
 * choice in the guest file. Every URL passes through persistentUrl before it is stored or loaded,
 * and titles pass through cleanTitle. Bookmarks and history are each held in a SavedEntries cache
 * that is keyed by the exact stored JSON string, so reads decode again only after the stored value
 * changes. When the saved filter version differs, the constructor re-filters stored data once.
 */
package io.galmerix.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BrowserState {
    private static final String GUEST_PREFERENCES = "browser_state";
    private static final String WALLET_PREFERENCES_PREFIX = "browser_wallet_";
    private static final String GUEST_CONTEXT_ID = "browser_guest";
    private static final String LOCAL_PROFILE_STORAGE = "localProfileStorage";
    /**
     * Matches the names built by walletPreferencesName: the prefix followed by 64 lowercase hex
     * digits.
     */
    private static final Pattern LEGACY_PROFILE_STORAGE =
            Pattern.compile(WALLET_PREFERENCES_PREFIX + "[a-f0-9]{64}");
    private static final String BOOKMARKS = "bookmarks";
    private static final String HISTORY = "history";
    private static final String TABS = "tabs";
    private static final String SELECTED_TAB = "selectedTab";
    private static final String PRIVATE_LINK_FILTER_VERSION = "privateLinkFilterVersion";
    // Stored entries are pruned again whenever the saved filter version differs from this one.
    private static final int CURRENT_PRIVATE_LINK_FILTER = 7;
    /**
     * History keeps at most 250 entries, a tab list at most 24 URLs, and a title at most 240
     * chars.
     */
    private static final int MAX_VISITS = 250;
    private static final int MAX_TABS = 24;
    private static final int MAX_TITLE_LENGTH = 240;
    private static final String BASE58_ALPHABET =
            "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    /**
     * BASE58 alphabet index plus this radix let walletPreferencesName rebuild the numeric value of
     * an address.
     */
    private static final BigInteger BASE58 = BigInteger.valueOf(58);
    private static final Pattern TITLE_CONTROLS =
            Pattern.compile("[\\p{Cc}\\u202A-\\u202E\\u2066-\\u2069]");
    /**
     * A name matches only at the start of the value or right after ?, &, ; or #, and only when '='
     * follows it, so "token=" matches but "mytoken=" does not; case is ignored.
     */
    private static final Pattern PRIVATE_LINK_PARAMETER = Pattern.compile(
            "(?:^|[?&;#])(?:"
                    + "(?:access|refresh|id|auth|oauth|login|session)[_-]?token|"
                    + "token(?:[_-]?hash)?|"
                    + "(?:reset[_-]?password|password[_-]?reset|recovery|confirmation|verification|unlock|magic[_-]?link|invite)[_-]?token|"
                    + "browser-profile-(?:sign-in|result)|"
                    + "tool-handoff|(?:tool|swap)-bridge|wallet-tool-result|"
                    + "(?:api|private|sym|session)[_-]?key|"
                    + "(?:client|shared)[_-]?secret|"
                    + "secret|"
                    + "password|"
                    + "(?:seed|recovery)[_-]?phrase|"
                    + "mnemonic|"
                    + "seed|"
                    + "(?:authorization[_-]?)?code|"
                    + "code[_-]?verifier|"
                    + "oauth[_-]?verifier|"
                    + "oob[_-]?code|"
                    + "saml[_-]?(?:request|response)|"
                    + "(?:session[_-]?)?nonce|"
                    + "session[_-]?id|"
                    + "session|"
                    + "(?:signed[_-]?)?transaction|signed[_-]?message|"
                    + "(?:transaction|message)[_-]?(?:payload|signature)|"
                    + "sig|"
                    + "signature|x-amz-signature|x-goog-signature|"
                    + "(?:dapp|phantom)[_-]?encryption[_-]?public[_-]?key"
                    + ")=",
            Pattern.CASE_INSENSITIVE);
    // Matches pairing links of the form wc:topic@version.
    private static final Pattern PAIRING_LINK = Pattern.compile(
            "(?:^|[^a-z0-9+.-])wc:[a-z0-9_-]+@[0-9]+(?:[?&;#]|$)",
            Pattern.CASE_INSENSITIVE);
    // Matches password-reset paths that carry a token.
    private static final Pattern PASSWORD_RESET_PATH = Pattern.compile(
            "(?:^|/)(?:(?:reset[-_]password|password[-_]reset)/[a-z0-9_-]{24,}"
                    + "|reset/[a-z0-9_-]+/[a-z0-9]+-(?:[a-f0-9]{20}|[a-f0-9]{32}))(?:[/?#]|$)",
            Pattern.CASE_INSENSITIVE);

    private final SharedPreferences preferences;
    /**
     * Bookmarks have no practical count limit, while history is capped at MAX_VISITS on each write
     * and decode.
     */
    private final SavedEntries savedBookmarks =
            new SavedEntries(BOOKMARKS, Integer.MAX_VALUE);
    private final SavedEntries savedHistory = new SavedEntries(HISTORY, MAX_VISITS);
    /**
     * "browser_guest" for the guest file, otherwise "w" plus the first 32 hex digits of the wallet
     * file name.
     */
    private final String profileContextId;

    private BrowserState(Context context, String preferencesName) {
        // The substring needs a name of at least prefix plus 32 chars; openLocal only passes the
        // guest name or a prefix-plus-64-hex name, so this holds.
        profileContextId = GUEST_PREFERENCES.equals(preferencesName)
                ? GUEST_CONTEXT_ID
                : "w" + preferencesName.substring(
                        WALLET_PREFERENCES_PREFIX.length(),
                        WALLET_PREFERENCES_PREFIX.length() + 32);
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Runs on each construction, but returns at once once the current filter version is
        // stored.
        pruneLegacyLinks();
    }

    /**
     * Resolves which preferences file backs the profile, preferring a recorded wallet file, then a
     * restored wallet session, then the guest file.
     */
    static BrowserState openLocal(Context context) {
        SharedPreferences guest = context.getSharedPreferences(GUEST_PREFERENCES, Context.MODE_PRIVATE);
        // getAll().get avoids a ClassCastException if the key holds a non-string; such a value
        // simply fails the instanceof check.
        Object recorded = guest.getAll().get(LOCAL_PROFILE_STORAGE);
        // An already recorded wallet storage is used as is.
        if (recorded instanceof String && LEGACY_PROFILE_STORAGE.matcher((String) recorded).matches()) {
            return new BrowserState(context, (String) recorded);
        }
        WalletSession session = new WalletSession(context);
        WalletSession.RestoreResult restoredWallet = session.restore();
        if (restoredWallet.address() != null) {
            final String walletStorage;
            try {
                walletStorage = walletPreferencesName(restoredWallet.address());
            } catch (IllegalArgumentException malformedAddress) {
                return new BrowserState(context, GUEST_PREFERENCES);
            }
            // Record the wallet storage first; the session is cleared only after that commit succeeds.
            if (guest.edit().putString(LOCAL_PROFILE_STORAGE, walletStorage).commit()) {
                // If the commit fails the session is kept, so a later call can restore it and try
                // the commit again.
                session.clear();
            }
            return new BrowserState(context, walletStorage);
        }
        // A retry result or an already recorded guest choice opens guest storage without writing
        // the record.
        if (restoredWallet.retry() || GUEST_PREFERENCES.equals(recorded)) {
            return new BrowserState(context, GUEST_PREFERENCES);
        }
        guest.edit().putString(LOCAL_PROFILE_STORAGE, GUEST_PREFERENCES).commit();
        return new BrowserState(context, GUEST_PREFERENCES);
    }

    String profileContextId() {
        return profileContextId;
    }

    /**
     * Checks that the address decodes to exactly 32 bytes, then returns the prefix plus the
     * lowercase hex SHA-256 of its ASCII text.
     */
    private static String walletPreferencesName(String address) {
        if (address == null || address.length() < 32 || address.length() > 44) {
            throw new IllegalArgumentException("Invalid Solana address");
        }
        // Each leading '1' (alphabet digit zero) stands for one zero byte that the numeric value
        // cannot show.
        int leadingZeroes = 0;
        while (leadingZeroes < address.length()
                && address.charAt(leadingZeroes) == BASE58_ALPHABET.charAt(0)) {
            leadingZeroes++;
        }
        BigInteger value = BigInteger.ZERO;
        for (int index = leadingZeroes; index < address.length(); index++) {
            int digit = BASE58_ALPHABET.indexOf(address.charAt(index));
            if (digit < 0) {
                throw new IllegalArgumentException("Invalid Solana address");
            }
            value = value.multiply(BASE58).add(BigInteger.valueOf(digit));
        }
        // Bytes = leading zeroes plus the value's byte length; for example, one leading '1' and a
        // 31-byte value give 32, which passes.
        int decodedLength = leadingZeroes + (value.bitLength() + 7) / 8;
        if (decodedLength != 32) {
            throw new IllegalArgumentException("Invalid Solana address");
        }
        final byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256")
                    .digest(address.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("Wallet profile hashing is unavailable", unavailable);
        }
        StringBuilder result = new StringBuilder(WALLET_PREFERENCES_PREFIX);
        // Two hex digits per byte give 64 lowercase digits, which is what LEGACY_PROFILE_STORAGE
        // expects.
        for (byte digestByte : digest) {
            result.append(Character.forDigit((digestByte & 0xFF) >>> 4, 16));
            result.append(Character.forDigit(digestByte & 0x0F, 16));
        }
        return result.toString();
    }

    List<Entry> bookmarks() {
        return savedBookmarks.read();
    }

    List<Entry> history() {
        return savedHistory.read();
    }

    HistorySuggestions historySuggestions() {
        return savedHistory.suggestions();
    }

    HistorySuggestions bookmarkSuggestions() {
        return savedBookmarks.suggestions();
    }

    Entry lastVisited() {
        return savedHistory.first();
    }

    /**
     * The URL is normalized first, so a URL that cannot be saved is never reported as bookmarked.
     */
    boolean isBookmarked(String url) {
        String persistentUrl = persistentUrl(url);
        return persistentUrl != null && savedBookmarks.contains(persistentUrl);
    }

    /**
     * Returns true when the bookmark was added at the front and false when it was removed or the
     * URL cannot be saved.
     */
    boolean toggleBookmark(String url, String title) {
        String persistentUrl = persistentUrl(url);
        if (persistentUrl == null) {
            return false;
        }
        ArrayList<Entry> bookmarks = new ArrayList<>(bookmarks());
        boolean removed = bookmarks.removeIf(entry -> entry.url.equals(persistentUrl));
        if (!removed) {
            bookmarks.add(0, new Entry(persistentUrl, pageTitle(title, persistentUrl)));
        }
        savedBookmarks.write(bookmarks);
        return !removed;
    }

    void removeBookmark(String url) {
        savedBookmarks.remove(url);
    }

    /**
     * Moves the URL to the front of history, dropping any older entry for it; an identical front
     * entry skips the write.
     */
    void recordVisit(String url, String title) {
        String persistentUrl = persistentUrl(url);
        if (persistentUrl == null) {
            return;
        }
        List<Entry> current = history();
        String pageTitle = pageTitle(title, persistentUrl);
        if (!current.isEmpty()
                && current.get(0).url.equals(persistentUrl)
                && current.get(0).title.equals(pageTitle)) {
            return;
        }
        ArrayList<Entry> updated = new ArrayList<>(current);
        updated.removeIf(entry -> entry.url.equals(persistentUrl));
        updated.add(0, new Entry(persistentUrl, pageTitle));
        savedHistory.write(updated);
    }

    /**
     * Replaces the title of the first matching entry in place, keeping its position; a title that
     * cleans to empty is ignored.
     */
    void updateVisitTitle(String url, String title) {
        String persistentUrl = persistentUrl(url);
        String cleanTitle = cleanTitle(title);
        if (persistentUrl == null || cleanTitle.isEmpty()) {
            return;
        }
        List<Entry> current = history();
        for (int i = 0; i < current.size(); i++) {
            Entry entry = current.get(i);
            if (!entry.url.equals(persistentUrl)) {
                continue;
            }
            if (!entry.title.equals(cleanTitle)) {
                ArrayList<Entry> updated = new ArrayList<>(current);
                updated.set(i, new Entry(persistentUrl, cleanTitle));
                savedHistory.write(updated);
            }
            return;
        }
    }

    void removeVisit(String url) {
        savedHistory.remove(url);
    }

    /**
     * Caching a null string makes the next read differ from it, so read decodes "[]" into an empty
     * list.
     */
    boolean clearHistory() {
        boolean removed = preferences.edit().remove(HISTORY).commit();
        savedHistory.cache(null, Collections.emptyList());
        return removed;
    }

    /**
     * Each stored URL is re-checked; one that cannot be saved becomes "" so positions still line
     * up with the selected index.
     */
    Tabs loadTabs() {
        ArrayList<String> urls = new ArrayList<>();
        JSONArray array = readArray(TABS);
        for (int i = 0; i < Math.min(array.length(), MAX_TABS); i++) {
            urls.add(tabUrl(array.optString(i, "")));
        }
        int selected = selectedIndex(readSelectedTab(), urls.size());
        return new Tabs(urls, selected);
    }

    void saveTabs(List<String> urls, int selected) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < Math.min(urls.size(), MAX_TABS); i++) {
            array.put(tabUrl(urls.get(i)));
        }
        String encoded = array.toString();
        // Clamps the selection: with 3 tabs a request of 5 becomes 2, and with no tabs any request
        // becomes 0.
        int clamped = selectedIndex(selected, array.length());
        // Skip the write when the stored tab set and selection are unchanged.
        if (encoded.equals(preferences.getAll().get(TABS))
                && clamped == readSelectedTab()) {
            return;
        }
        preferences.edit()
                .putString(TABS, encoded)
                .putInt(SELECTED_TAB, clamped)
                .apply();
    }

    /**
     * -1 marks a stored value of the wrong type; selectedIndex turns it into 0.
     */
    private int readSelectedTab() {
        try {
            return preferences.getInt(SELECTED_TAB, 0);
        } catch (ClassCastException corrupted) {
            return -1;
        }
    }

    private static int selectedIndex(int requested, int tabCount) {
        return Math.max(0, Math.min(requested, tabCount - 1));
    }

    private static String tabUrl(String url) {
        String persistentUrl = persistentUrl(url);
        return persistentUrl == null ? "" : persistentUrl;
    }

    static final class Tabs {
        final List<String> urls;
        final int selectedIndex;

        Tabs(List<String> urls, int selectedIndex) {
            this.urls = urls;
            this.selectedIndex = selectedIndex;
        }
    }

    static boolean canSaveAddress(String value) {
        return persistentUrl(value) != null;
    }

    /**
     * Returns the normalized URL, or null when normalization fails, the URL is a retired sign-in
     * URL, a URL with a fragment is a wallet approval or tool return page, or the query, fragment
     * or path holds private material.
     */
    private static String persistentUrl(String value) {
        String url = AddressInput.normalizeWebUrl(value);
        if (url == null || HostedWalletSignIn.isRetiredSignInUrl(url)) {
            return null;
        }
        URI parsed = URI.create(url);
        String fragment = parsed.getRawFragment();
        if (fragment != null
                && (SiteSafety.isWalletApprovalPage(url)
                        || SiteSafety.isWalletToolReturn(url, SiteSafety.walletToolOrigin(url)))) {
            return null;
        }
        // Do not persist links that carry private material in the query, fragment or path.
        if (containsPrivateLink(parsed.getRawQuery())
                || containsPrivateLink(fragment)
                || containsPrivateLink(parsed.getRawPath())) {
            return null;
        }
        return url;
    }

    /**
     * Checks the raw value and up to two percent-decoded forms, stopping early once decoding
     * changes nothing; for example "next=%26token%3Dabc" decodes to "next=&token=abc", which
     * matches "&token=".
     */
    private static boolean containsPrivateLink(String value) {
        for (int pass = 0; value != null && pass < 3; pass++) {
            if (PRIVATE_LINK_PARAMETER.matcher(value).find()
                    || PAIRING_LINK.matcher(value).find()
                    || PASSWORD_RESET_PATH.matcher(value).find()) {
                return true;
            }
            // Inspect enough nested encoding to catch ?next=%26token%3D... while keeping the
            // number of decoding passes bounded.
            String decoded = Uri.decode(value);
            if (decoded.equals(value)) {
                break;
            }
            value = decoded;
        }
        return false;
    }

    /**
     * Invalid history and bookmark entries are dropped and unsafe tab URLs become "", keeping tab
     * positions.
     */
    private void pruneLegacyLinks() {
        // Integer.valueOf(...).equals compares type and value, so a version stored as another type
        // also triggers pruning.
        if (Integer.valueOf(CURRENT_PRIVATE_LINK_FILTER)
                .equals(preferences.getAll().get(PRIVATE_LINK_FILTER_VERSION))) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        pruneLegacyEntries(editor, HISTORY);
        pruneLegacyEntries(editor, BOOKMARKS);
        JSONArray original = readArray(TABS);
        JSONArray sanitized = new JSONArray();
        boolean changed = false;
        for (int i = 0; i < original.length(); i++) {
            String value = original.optString(i, "");
            String safe = tabUrl(value);
            sanitized.put(safe);
            changed = changed || !safe.equals(value);
        }
        if (changed) {
            editor.putString(TABS, sanitized.toString());
        }
        // The version is stored in the same edit as the pruned data, so both are applied together.
        editor.putInt(PRIVATE_LINK_FILTER_VERSION, CURRENT_PRIVATE_LINK_FILTER).apply();
    }

    private void pruneLegacyEntries(SharedPreferences.Editor editor, String key) {
        JSONArray original = readArray(key);
        JSONArray sanitized = new JSONArray();
        boolean changed = false;
        for (int i = 0; i < original.length(); i++) {
            JSONObject entry = original.optJSONObject(i);
            // An entry that is not an object or whose URL cannot be saved is dropped entirely.
            if (entry == null || !canSaveAddress(entry.optString("url", null))) {
                changed = true;
                continue;
            }
            // Drop titles that carry private link material.
            if (containsPrivateLink(entry.optString("title", null))) {
                // Without a title, decodeEntries later falls back to the URL as the title.
                entry.remove("title");
                changed = true;
            }
            sanitized.put(entry);
        }
        if (changed) {
            editor.putString(key, sanitized.toString());
        }
    }

    /**
     * A missing, wrongly typed or unparsable value yields an empty array.
     */
    private JSONArray readArray(String key) {
        try {
            return new JSONArray(readSerialized(key));
        } catch (JSONException corrupted) {
            return new JSONArray();
        }
    }

    private String readSerialized(String key) {
        try {
            String value = preferences.getString(key, null);
            return value == null ? "[]" : value;
        } catch (ClassCastException corrupted) {
            return "[]";
        }
    }

    /**
     * Decodes at most limit valid entries, skipping entries that are not objects or whose url is
     * not a savable string.
     */
    private static List<Entry> decodeEntries(String serialized, int limit) {
        ArrayList<Entry> entries = new ArrayList<>();
        JSONArray array;
        try {
            array = new JSONArray(serialized);
        } catch (JSONException corrupted) {
            return entries;
        }
        for (int i = 0; i < array.length() && entries.size() < limit; i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            // Only genuine string fields are accepted; optString would coerce other types.
            Object value = object.opt("url");
            String url = value instanceof String ? persistentUrl((String) value) : null;
            if (url != null) {
                value = object.opt("title");
                entries.add(new Entry(url, pageTitle(value instanceof String ? (String) value : null, url)));
            }
        }
        return entries;
    }

    static final class Entry {
        final String url;
        final String title;

        Entry(String url, String title) {
            this.url = url;
            this.title = title;
        }
    }

    /**
     * Caches the decoded list plus a lazily built URL set and suggestions, all tied to the stored
     * string they came from.
     */
    private final class SavedEntries {
        private final String key;
        private final int limit;
        private String serialized;
        private List<Entry> entries;
        private Set<String> addresses;
        private HistorySuggestions suggestions;

        private SavedEntries(String key, int limit) {
            this.key = key;
            this.limit = limit;
        }

        /**
         * Compares the stored string with the cached one; any difference decodes again and resets
         * the derived caches.
         */
        private List<Entry> read() {
            String current = readSerialized(key);
            if (!current.equals(serialized)) {
                cache(current, decodeEntries(current, limit));
            }
            return entries;
        }

        /**
         * A stale cache decodes just the first entry and leaves the cache as it was.
         */
        private Entry first() {
            String current = readSerialized(key);
            List<Entry> values = current.equals(serialized)
                    ? entries
                    : decodeEntries(current, 1);
            return values.isEmpty() ? null : values.get(0);
        }

        /**
         * The URL set is built once per cached list, since cache() sets it to null on each change.
         */
        private boolean contains(String url) {
            List<Entry> values = read();
            if (addresses == null) {
                addresses = new HashSet<>();
                for (Entry entry : values) {
                    addresses.add(entry.url);
                }
            }
            return addresses.contains(url);
        }

        private HistorySuggestions suggestions() {
            List<Entry> values = read();
            if (suggestions == null) {
                suggestions = new HistorySuggestions(values);
            }
            return suggestions;
        }

        /**
         * The URL is normalized the same way as when saving so it matches stored entries.
         */
        private void remove(String url) {
            String persistentUrl = persistentUrl(url);
            if (persistentUrl == null) {
                return;
            }
            ArrayList<Entry> updated = new ArrayList<>(read());
            if (updated.removeIf(item -> item.url.equals(persistentUrl))) {
                write(updated);
            }
        }

        /**
         * Entries beyond limit are cut from the end, so the newest (front) entries are kept.
         */
        private void write(List<Entry> entries) {
            if (entries.size() > limit) {
                entries = new ArrayList<>(entries.subList(0, limit));
            }
            JSONArray array = new JSONArray();
            for (Entry entry : entries) {
                try {
                    array.put(new JSONObject().put("url", entry.url).put("title", entry.title));
                } catch (JSONException impossible) {
                    throw new IllegalStateException(impossible);
                }
            }
            String updated = array.toString();
            // apply updates the in-memory preferences at once, so the next readSerialized returns
            // this string and the cache stays valid.
            preferences.edit().putString(key, updated).apply();
            cache(updated, entries);
        }

        private void cache(String serialized, List<Entry> entries) {
            this.serialized = serialized;
            // Callers receive this read-only view, so they must copy it before changing it.
            this.entries = Collections.unmodifiableList(entries);
            addresses = null;
            suggestions = null;
        }
    }

    /**
     * Falls back to the URL, cut to MAX_TITLE_LENGTH, when the title cleans to empty.
     */
    private static String pageTitle(String value, String url) {
        String title = cleanTitle(value);
        return title.isEmpty() ? limitTitle(url) : title;
    }

    /**
     * Cuts to the length limit before checking; private material makes the whole title empty,
     * otherwise control and direction-override chars become spaces.
     */
    private static String cleanTitle(String value) {
        String limited = value == null ? "" : limitTitle(value.trim());
        if (containsPrivateLink(limited)) {
            return "";
        }
        // A hostile title should not hide or reorder surrounding text by manipulating
        // directionality.
        return TITLE_CONTROLS.matcher(limited).replaceAll(" ").trim();
    }

    private static String limitTitle(String value) {
        int end = Math.min(value.length(), MAX_TITLE_LENGTH);
        // Keeps a surrogate pair whole; with a high surrogate at index 239, the result is 239
        // chars instead of 240.
        if (end < value.length() && Character.isHighSurrogate(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(0, end);
    }
}
