/*
 * Checks that Range.read accepts a number or an "a-b" string, puts the ends in order, and returns
 * the given default, the very same object, for anything it cannot read. It also checks that a roll
 * only lands on the two ends.
 */
package io.github.gallelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RangeTest {

    @Test
    void readsNumbersRangesAndNegatives() {
        assertEquals(new Range(7, 7), Range.read(7, Range.ONE));
        // A number is cut to its whole part: 2.9 gives 2.
        assertEquals(new Range(2, 2), Range.read(2.9, Range.ONE));
        assertEquals(new Range(5, 15), Range.read("5-15", Range.ONE));
        assertEquals(new Range(5, 15), Range.read(" 15 - 5 ", Range.ONE));
        assertEquals(new Range(-5, -5), Range.read("-5", Range.ONE));
        // A leading dash is a sign, so "-5-3" is -5 to 3, and "-3--5" is reordered to -5 to -3.
        assertEquals(new Range(-5, 3), Range.read("-5-3", Range.ONE));
        assertEquals(new Range(-5, -3), Range.read("-3--5", Range.ONE));
        assertEquals("1-3", Range.read("3-1", Range.ONE).toString());
        assertEquals("4", Range.read("4", Range.ONE).toString());
    }

    @Test
    void badInputGivesTheDefault() {
        // A decimal string such as "2.5" is rejected, although the number 2.9 is accepted.
        for (Object bad : new Object[] {null, "", "abc", "5-", "-", "1-x", "2.5", "1-2-3"}) {
            assertSame(Range.ONE, Range.read(bad, Range.ONE), String.valueOf(bad));
        }
    }

    @Test
    void rollsBothEndsAndNothingElse() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 200; i++) seen.add(new Range(1, 2).roll());
        assertEquals(Set.of(1, 2), seen);
    }
}
