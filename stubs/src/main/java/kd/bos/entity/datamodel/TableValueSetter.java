// Stand-in of the platform's batch of entry rows to create: field names and, per row, their values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> columns = new ArrayList<>();
    private int rowCount;

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    /** Adds a field, with its values of the rows to come (row by row). */
    public void addField(String field, Object... values) {
        fields.add(field);
        List<Object> column = new ArrayList<>(Arrays.asList(values));
        columns.add(column);
        rowCount = Math.max(rowCount, column.size());
    }

    /** Adds a row: one value per field, in the order the fields were added. */
    public void addRow(Object... values) {
        for (int i = 0; i < fields.size(); i++) {
            List<Object> column = columns.get(i);
            while (column.size() < rowCount) {
                column.add(null);
            }
            column.add(values != null && i < values.length ? values[i] : null);
        }
        rowCount++;
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rowCount;
    }

    public Object getValue(String field, int row) {
        List<Object> column = columns.get(fields.indexOf(field));
        return row < column.size() ? column.get(row) : null;
    }
}
