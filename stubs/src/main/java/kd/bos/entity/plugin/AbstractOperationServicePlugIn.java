// Stand-in of the platform's operation plug-in base: the operation's option and the event after the operation (kd.bos.standin.Operations).
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
