// Stand-in of the platform's write-back event arguments: what the engine knows at the event (common base).
package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;

public class WriteBackEventArgs {
    private DynamicObject[] targetDataEntities = new DynamicObject[0];
    private DynamicObject targetActiveRow;
    private BFRowId targetRowId;
    private String srcMainType;
    private DynamicObject[] srcDataEntities = new DynamicObject[0];
    private DynamicObject srcActiveRow;
    private JSONObject rule;
    private BigDecimal val;
    private Set<String> fieldKeys = new LinkedHashSet<>();
    private Throwable exception;
    private boolean cancel;

    /** Sets what the engine knows at this event; returns the args. */
    public WriteBackEventArgs with(DynamicObject[] targets, DynamicObject targetRow, BFRowId targetRowId,
            String srcMainType, DynamicObject[] srcs, DynamicObject srcRow, JSONObject rule, BigDecimal val) {
        this.targetDataEntities = targets;
        this.targetActiveRow = targetRow;
        this.targetRowId = targetRowId;
        this.srcMainType = srcMainType;
        this.srcDataEntities = srcs;
        this.srcActiveRow = srcRow;
        this.rule = rule;
        this.val = val;
        return this;
    }

    public DynamicObject[] getTargetDataEntities() {
        return targetDataEntities;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public BFRowId getTargetRowId() {
        return targetRowId;
    }

    public String getSrcMainType() {
        return srcMainType;
    }

    public DynamicObject[] getSrcDataEntities() {
        return srcDataEntities;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }

    /** The write-back rule of the binding: {"source": field, "target": field, "on": "save|audit"}. */
    public JSONObject getRule() {
        return rule;
    }

    public BigDecimal getVal() {
        return val;
    }

    public void setVal(BigDecimal val) {
        this.val = val;
    }

    public Set<String> getFieldKeys() {
        return fieldKeys;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
