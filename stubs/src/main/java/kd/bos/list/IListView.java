// Stand-in of the platform's list view: the entity listed, refresh.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    void refresh();
}
