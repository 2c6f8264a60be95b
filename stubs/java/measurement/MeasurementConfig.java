// Stand-in for Firebase measurement's flag set: the limit of the trigger retry delay, in seconds.
package measurement;

public final class MeasurementConfig {
    public static final Setting triggerRetryLimit = new Setting(8);

    private MeasurementConfig() {
    }

    public static final class Setting {
        public volatile Object value;

        Setting(Object value) {
            this.value = value;
        }

        public Object get(Object context) {
            return value;
        }
    }
}
