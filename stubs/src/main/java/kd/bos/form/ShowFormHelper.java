// Stand-in of the platform's helper that builds the show parameter of a list (an F7 picker).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        return createShowListForm(entityId, multiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int f7Style, boolean showUsed) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityId);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
