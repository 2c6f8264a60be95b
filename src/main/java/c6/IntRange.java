/*
 * A closed int range whose equality, hash and text rest on its first and last values only, with
 * all empty ranges equal.
 */
package c6;

public final class IntRange extends IntProgression {

    /**
     * With 1 > 0, isEmpty is true, so EMPTY is the shared empty instance.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            // Empty ranges match whatever their bounds: (5, 2) equals (1, 0), and hashCode gives
            // both -1.
            if (isEmpty() && ((IntRange) obj).isEmpty()) return true;
            IntRange range = (IntRange) obj;
            return first == range.first && last == range.last;
        }
        return false;
    }


    @Override
    public final int hashCode() {
        if (isEmpty()) return -1;
        // For 1..3 this gives 31 * 1 + 3 = 34.
        return 31 * first + last;
    }


    @Override
    public final boolean isEmpty() {
        return first > last;
    }


    @Override
    public final String toString() {
        return first + ".." + last;
    }

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
}
