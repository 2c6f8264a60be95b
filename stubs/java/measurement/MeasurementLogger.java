// Stand-in for Firebase measurement's logger: its warning channel writes lines to logcat.
package measurement;

import android.util.Log;

public final class MeasurementLogger {
    public final Channel warning = new Channel(Log.WARN);

    public static Object safeArg(String value) {
        return value == null ? null : new SafeArg(value);
    }

    public final class Channel {
        private final int priority;

        Channel(int priority) {
            this.priority = priority;
        }

        public void logTwo(Object a, Object b, String message) {
            write(message + ": " + a + ", " + b);
        }

        public void logThree(String message, Object a, Object b, Object c) {
            write(message + ": " + a + ", " + b + ", " + c);
        }

        private void write(String line) {
            Log.println(priority, "FA", line);
        }
    }

    /** A value written as is to the log. */
    private static final class SafeArg {
        private final String value;

        SafeArg(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
