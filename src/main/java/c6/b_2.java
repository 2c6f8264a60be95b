package c6;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class b_2 implements Iterator, KMappedMarker {
    public final int j;
    public final int k;
    public boolean l;
    public int m;

    public b_2(int first, int last, int step) {
        super();
        this.k = last;
        this.j = step;
        // A range that runs the wrong way for the step starts exhausted. For example, (1, 7, 3)
        // yields 1, 4, 7, while (5, 1, 1) yields nothing.
        this.l = step > 0 ? first <= last : first >= last;
        this.m = this.l ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return l;
    }

    @Override
    public final Object next() {
        return nextInt();
    }

    public final int nextInt() {
        int value = m;
        // Reaching the last value clears l, so that value is returned once. Calling again after
        // that throws.
        if (value == k) {
            if (!l) {
                throw new NoSuchElementException();
            }
            l = false;
        } else {
            m = value + j;
        }
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not " +
                "supported for read-only collection");
    }
}
