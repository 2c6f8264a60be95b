/*
 * Walks an arithmetic run of ints from first toward last in jumps of step, as a read-only
 * Iterator. next boxes whatever nextInt returns.
 */
package c6;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class IntProgressionIterator implements Iterator, KMappedMarker {
    public final int step;
    public final int last;
    public boolean hasNext;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        // The run is empty when first already lies past last for the step's direction, e.g. first
        // 5, last 1, step 1. next then starts at last, so nextInt throws at once.
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = this.hasNext ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return hasNext;
    }

    @Override
    public final Object next() {
        return nextInt();
    }

    public final int nextInt() {
        int value = next;
        // Reaching the last value clears hasNext, so that value is returned once. Calling again after
        // that throws.
        if (value == last) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        } else {
            // For example, first 1, last 7, step 3 yields 1, then 4, then 7. At 7 the value equals
            // last, so hasNext is cleared.
            next = value + step;
        }
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not " +
                "supported for read-only collection");
    }
}
