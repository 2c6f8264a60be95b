package data;

import java.util.ArrayList;

/** Records in the order they were stored. */
public final class RecordList extends ArrayList<Record> {
}
