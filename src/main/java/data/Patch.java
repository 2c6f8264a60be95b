package data;

/** A new value for the record with the given id. */
public final class Patch {
    public final String id;
    public final String value;

    public Patch(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public Record applyTo(Record record) {
        return new Record(record.id, value);
    }
}
