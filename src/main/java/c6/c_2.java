package c6;

public final class c_2 extends a_2 {

    /**
     * With 1 > 0, isEmpty is true, so m is the shared empty instance.
     */
    public static final c_2 m = new c_2(1, 0, 1);

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof c_2) {
            // Every empty instance is equal to every other and hashes to -1, whatever its bounds,
            // so equals and hashCode stay consistent.
            if (isEmpty() && ((c_2) obj).isEmpty()) return true;
            c_2 range = (c_2) obj;
            return j == range.j && k == range.k;
        }
        return false;
    }


    @Override
    public final int hashCode() {
        if (isEmpty()) return -1;
        return 31 * j + k;
    }


    @Override
    public final boolean isEmpty() {
        return j > k;
    }


    @Override
    public final String toString() {
        return j + ".." + k;
    }

    public c_2(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
}
