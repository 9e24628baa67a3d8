// Stand-in of the platform's entry grid: selected rows, focus, and its row, cell and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private String focusField;

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The person's selection; the first row selected becomes the entry's current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (getModel() != null && focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void selectRows(int row) {
        selectRows(row, true);
    }

    public void selectRows(int row, boolean clearOthers) {
        selectRows(clearOthers ? new int[] {row} : append(selectRows, row), row);
    }

    private static int[] append(int[] rows, int row) {
        int[] more = java.util.Arrays.copyOf(rows, rows.length + 1);
        more[rows.length] = row;
        return more;
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public void focusCell(int row, String field) {
        focusField = field;
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }

    /** The cell focused by a plug-in, as the person sees it. */
    @Override
    public String display() {
        return focusField == null ? null : "focus " + focusField;
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }
}
