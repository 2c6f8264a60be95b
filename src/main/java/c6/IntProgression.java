package c6;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * The ints from first by step, up to last: the last value that the step reaches without passing
 * the given end. For example, (1, 8, 3) keeps 7 as its last value and yields 1, 4, 7.
 */
public class IntProgression implements Iterable<Integer>, KMappedMarker {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        this.first = start;
        this.step = step;
        if (step > 0) {
            this.last = start >= endInclusive ? endInclusive
                    : (int) (endInclusive - Math.floorMod((long) endInclusive - start, (long) step));
        } else {
            this.last = start <= endInclusive ? endInclusive
                    : (int) (endInclusive + Math.floorMod((long) start - endInclusive, -(long) step));
        }
    }

    public boolean isEmpty() {
        return step > 0 ? first > last : first < last;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Integer> iterator() {
        return new IntProgressionIterator(first, last, step);
    }
}
