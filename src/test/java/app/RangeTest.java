/*
 * Checks, by iterating, that progressions stop at the last value their step reaches, and that
 * empty ranges yield nothing and compare equal whatever their bounds.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import c6.IntProgression;
import c6.IntRange;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RangeTest {
    private static List<Integer> values(Iterable<Integer> range) {
        List<Integer> out = new ArrayList<>();
        for (int v : range) {
            out.add(v);
        }
        return out;
    }

    @Test
    public void rangesIterateFromFirstToTheLastValueTheStepReaches() {
        assertEquals(List.of(1, 2, 3, 4), values(new IntRange(1, 4, 1)));
        IntProgression up = new IntProgression(1, 8, 3);
        assertEquals(7, up.last);
        assertEquals(List.of(1, 4, 7), values(up));
        IntProgression down = new IntProgression(10, 1, -4);
        // From start 10 down to 1 by 4, floorMod(9, 4) is 1, so last is 1 + 1 = 2.
        assertEquals(2, down.last);
        assertEquals(List.of(10, 6, 2), values(down));
    }

    @Test
    public void emptyRangesYieldNothingAndAreAllEqual() {
        assertTrue(IntRange.EMPTY.isEmpty());
        assertFalse(IntRange.EMPTY.iterator().hasNext());
        assertTrue(new IntProgression(5, 1, 1).isEmpty());
        // A negative step with start below end leaves last at 5; first < last makes it empty.
        assertEquals(List.of(), values(new IntProgression(1, 5, -1)));
        // Both ranges are empty, so they are equal and hash to -1 despite different bounds.
        assertEquals(IntRange.EMPTY, new IntRange(9, 2, 1));
        assertEquals(-1, new IntRange(9, 2, 1).hashCode());
    }
}
