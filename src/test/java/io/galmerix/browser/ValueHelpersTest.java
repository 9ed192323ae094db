/*
 * Pins ValueHelpers: hash chains argument hash codes with nulls as zero, and describe pairs
 * semicolon-separated names with values by position, ignoring extra values.
 */
package io.galmerix.browser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValueHelpersTest {
    @Test
    public void hashesChainAndNullsHashToZero() {
        assertEquals(ValueHelpers.hash("a", "b", "c"), ValueHelpers.hash("a".hashCode(), "b", "c"));
        assertEquals(0, ValueHelpers.hash(null, null));
        assertEquals(0, ValueHelpers.hash(0, null, null));
        // Boolean true hashes to 1231, and (0*31+1231)*31+0 = 38161, which shows the running value
        // starts at zero.
        assertEquals(Boolean.hashCode(true) * 31, ValueHelpers.hash(true, null));
    }

    @Test
    public void describePairsNamesWithValues() {
        assertEquals("String[a=1, b=2]", ValueHelpers.describe(new Object[] {1, 2}, String.class, "a;b"));
        assertEquals("String[a=null]", ValueHelpers.describe(new Object[] {null, 9}, String.class, "a"));
        assertEquals("String[]", ValueHelpers.describe(new Object[0], String.class, ""));
    }
}
