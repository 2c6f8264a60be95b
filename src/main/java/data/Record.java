package data;

/** One stored record: its id and its value. */
public final class Record {
    public final String id;
    public final String value;

    public Record(String id, String value) {
        this.id = id;
        this.value = value;
    }
}
