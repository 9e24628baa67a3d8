// Stand-in of the platform's operation: its key, its type (save, submit, ... or donothing) and its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operationType;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, String operationType, OperateOption option) {
        this.operateKey = operateKey;
        this.operationType = operationType;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationType() {
        return operationType;
    }

    public OperateOption getOption() {
        return option;
    }
}
