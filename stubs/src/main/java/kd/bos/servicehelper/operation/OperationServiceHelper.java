// Stand-in of the platform's operation service: runs an operation's platform part on the given bills.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;
import kd.bos.standin.Session;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        OperateOption o = option == null ? OperateOption.create() : option;
        String type = Operations.type(entityNumber, operationKey);
        OperationResult r = Operations.execute(type, entityNumber, dataEntities, o);
        if ("donothing".equals(type)) {
            Operations.setRows(entityNumber, operationKey, dataEntities, o);
        }
        if (r.isSuccess()) {
            Operations.runPlugins(entityNumber, operationKey, dataEntities, o);
        }
        StringBuilder pks = new StringBuilder();
        for (DynamicObject d : dataEntities) {
            pks.append(pks.length() == 0 ? "" : ",").append(d.getPkValue());
        }
        Session.current().event(null, "service op", operationKey + " " + entityNumber + " [" + pks + "]"
            + (o.getVariables().isEmpty() ? "" : " " + Session.json(o.getVariables())) + " " + Operations.describe(r));
        return r;
    }
}
