/*
 * Tests for HistorySuggestions.findAcross, which matches typed text against several entry lists
 * and returns at most max entries. The list helper reads its arguments as url, title pairs, so an
 * odd count would go past the end of the array. The expected orders show that each list is ranked
 * in turn, with address matches first, then title prefix matches, then title substrings, and that
 * an address already found in an earlier list is not repeated.
 */
package io.galmerix.browser;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistorySuggestionsTest {
    private static HistorySuggestions list(String... urlsAndTitles) {
        List<BrowserState.Entry> entries = new ArrayList<>();
        for (int i = 0; i < urlsAndTitles.length; i += 2) {
            entries.add(new BrowserState.Entry(urlsAndTitles[i], urlsAndTitles[i + 1]));
        }
        return new HistorySuggestions(entries);
    }

    private static List<String> urls(String input, int max, HistorySuggestions... groups) {
        List<String> urls = new ArrayList<>();
        for (BrowserState.Entry entry : HistorySuggestions.findAcross(input, max, groups)) urls.add(entry.url);
        return urls;
    }

    @Test
    public void addressMatchesComeBeforeTitlePrefixThenSubstringAcrossLists() {
        HistorySuggestions history = list(
                "https://paper.example/", "The evening news",
                "https://www.example.com/", "News digest",
                "https://news.example.org/today", "Daily paper",
                "https://user@news.example.net/", "Hidden",
                "https://weather.example/", "Forecast");
        HistorySuggestions bookmarks = list(
                "https://news.example.org/today", "Duplicate",
                "https://paper.example", "Duplicate without slash",
                "https://newsroom.example/", "Room");
        // Input is trimmed and matched without regard to case. History gives the news.example.org
        // address, then "News digest" by title prefix, then "The evening news" by substring,
        // leaving out the user@ address. Bookmarks come next: both duplicates are dropped, even
        // the one without the trailing slash, which leaves newsroom.example.
        assertEquals(List.of("https://news.example.org/today", "https://www.example.com/",
                "https://paper.example/", "https://newsroom.example/"), urls(" NEWS ", 10, history, bookmarks));
        // With max 2 the list is cut after the first two.
        assertEquals(List.of("https://news.example.org/today", "https://www.example.com/"),
                urls("news", 2, history, bookmarks));
        assertEquals(List.of(), urls("", 10, history));
        assertEquals(List.of(), urls("news", 0, history));
    }

    @Test
    public void addressesMatchWithoutSchemeOrWwwByPathAndByUnicodeHost() {
        HistorySuggestions history = list(
                "https://www.example.com/docs/guide", "Guide",
                "http://xn--bcher-kva.example/", "Books",
                "https://example.com:8443/caf%C3%A9", "Cafe");
        assertEquals(List.of("https://www.example.com/docs/guide"), urls("https://www.example.com/do", 10, history));
        assertEquals(List.of("https://www.example.com/docs/guide"), urls("example.com/docs", 10, history));
        assertEquals(List.of(), urls("example.com/help", 10, history));
        // A Unicode host typed by the user matches the stored xn-- host, and é matches the
        // percent-encoded path with the port kept.
        assertEquals(List.of("http://xn--bcher-kva.example/"), urls("bücher", 10, history));
        assertEquals(List.of("https://example.com:8443/caf%C3%A9"), urls("example.com:8443/café", 10, history));
    }
}
