package c6;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * The ints from first j by step l, up to k: the last value that the step reaches without passing
 * the given end. For example, (1, 8, 3) keeps 7 as its last value and yields 1, 4, 7.
 */
public class a_2 implements Iterable<Integer>, KMappedMarker {
    public final int j;
    public final int k;
    public final int l;

    public a_2(int start, int endInclusive, int step) {
        this.j = start;
        this.l = step;
        if (step > 0) {
            this.k = start >= endInclusive ? endInclusive
                    : (int) (endInclusive - Math.floorMod((long) endInclusive - start, (long) step));
        } else {
            this.k = start <= endInclusive ? endInclusive
                    : (int) (endInclusive + Math.floorMod((long) start - endInclusive, -(long) step));
        }
    }

    public boolean isEmpty() {
        return l > 0 ? j > k : j < k;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Integer> iterator() {
        return new b_2(j, k, l);
    }
}
