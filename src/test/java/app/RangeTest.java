package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import c6.a_2;
import c6.c_2;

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
        assertEquals(List.of(1, 2, 3, 4), values(new c_2(1, 4, 1)));
        a_2 up = new a_2(1, 8, 3);
        assertEquals(7, up.k);
        assertEquals(List.of(1, 4, 7), values(up));
        a_2 down = new a_2(10, 1, -4);
        assertEquals(2, down.k);
        assertEquals(List.of(10, 6, 2), values(down));
    }

    @Test
    public void emptyRangesYieldNothingAndAreAllEqual() {
        assertTrue(c_2.m.isEmpty());
        assertFalse(c_2.m.iterator().hasNext());
        assertTrue(new a_2(5, 1, 1).isEmpty());
        assertEquals(List.of(), values(new a_2(1, 5, -1)));
        assertEquals(c_2.m, new c_2(9, 2, 1));
        assertEquals(-1, new c_2(9, 2, 1).hashCode());
    }
}
