// Stand-in of the platform's bill list control: the rows shown, the person's selection and the focused row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private final List<String> columns = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The person's selection; the last row selected is the focused one. */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
        currentRow = rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void refresh() {
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
        }
    }

    public List<String> getColumns() {
        return columns;
    }

    /** The list's columns, as the platform describes them (a map with the field key per column). */
    public List<Map<String, Object>> getListFieldsControlColumns() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String c : columns) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("listFieldKey", c.substring(c.lastIndexOf('.') + 1));
            m.put("fieldName", c);
            m.put("visible", 13);
            list.add(m);
        }
        return list;
    }
}
