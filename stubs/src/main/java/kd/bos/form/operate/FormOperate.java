// Stand-in of the platform's operation run from a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;

public class FormOperate extends AbstractOperate {
    private ListSelectedRow listFocusRow;

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
