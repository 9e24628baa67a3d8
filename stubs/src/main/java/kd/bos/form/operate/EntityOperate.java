// Stand-in of the platform's operation on the bills of an entity (save, submit, audit, ...).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class EntityOperate extends FormOperate {
    public EntityOperate(String operateKey, String operationType, OperateOption option, IFormView view) {
        super(operateKey, operationType, option, view);
    }
}
