package data;

/** Selects the records whose value contains the given text. */
public final class Filter {
    public final String text;

    public Filter(String text) {
        this.text = text;
    }

    public boolean matches(Record record) {
        return record.value != null && record.value.contains(text);
    }
}
