package io.galmerix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressInputTest {
    private static final String SEARCH = "https://www.google.com/search?q=";

    @Test
    public void addressesAreNormalizedAndOtherTextIsSearched() {
        assertEquals("https://example.com", AddressInput.resolve("  example.com "));
        assertEquals("https://example.com/Path?q=1#top", AddressInput.resolve("HTTPS://Example.COM/Path?q=1#top"));
        assertEquals("https://localhost:8080", AddressInput.resolve("localhost:8080"));
        assertEquals("https://[::1]:8080/", AddressInput.resolve("[::1]:8080/"));
        assertEquals("https://10.0.0.1/", AddressInput.resolve("10.0.0.1/"));
        assertEquals("https://example.com:80/", AddressInput.resolve("example.com:0080/"));
        assertEquals("https://xn--bcher-kva.example/", AddressInput.resolve("Bücher.example/"));
        assertEquals(SEARCH + "harbor+news", AddressInput.resolve("harbor news"));
        assertEquals(SEARCH + "intranet", AddressInput.resolve("intranet"));
        assertEquals(SEARCH + "site%3Aexample.com+fees", AddressInput.resolve("site:example.com fees"));
        // Format characters are searched, not opened.
        assertEquals(SEARCH + "exa%E2%80%8Bmple.com", AddressInput.resolve("exa\u200Bmple.com"));
    }

    @Test
    public void unsafeOrMalformedInputIsRejected() {
        for (String input : new String[] {
                null, "", "   ", "//example.com", "example.com\\path", "example.com/\u0000",
                "https://user@example.com/", "https://example.com:0/", "https://example.com:65536/",
                "https://example.com:123456/", "https://example.com:/", "https://1.2.3/", "https://1.2.3.256/",
                "https://01.2.3.4/", "https://0x7f.1/", "ftp://example.com/", "javascript:alert(1)",
                "10.0.0.1:http", "[fe80::1]:x", "https://exa\u202Emple.com/"}) {
            assertNull(input, AddressInput.resolve(input));
        }
    }

    @Test
    public void inputAndResultsAreLimitedTo8192Characters() {
        assertEquals(SEARCH + "ab", AddressInput.resolve(" ".repeat(8190) + "ab"));
        assertNull(AddressInput.resolve(" ".repeat(8191) + "ab"));
        String path = "https://example.com/" + "a".repeat(8192 - 20);
        assertEquals(path, AddressInput.resolve(path));
        assertNull(AddressInput.resolve(path + "a"));
        // Percent-encoding lengthens the result past the limit.
        assertNull(AddressInput.resolve("https://example.com/" + "é".repeat(2000)));
        assertNull(AddressInput.resolve("word ".repeat(1635)));
    }
}
