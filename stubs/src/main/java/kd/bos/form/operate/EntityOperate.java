// Stand-in of the platform's operation on the bills of an entity (save, submit, audit, ...).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class EntityOperate extends FormOperate {
    public EntityOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
