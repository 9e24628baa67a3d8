// Stand-in of the platform's operation run from a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final IFormView view;
    private ListSelectedRow listFocusRow;

    public FormOperate(String operateKey, String operationType, OperateOption option, IFormView view) {
        super(operateKey, operationType, option);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
