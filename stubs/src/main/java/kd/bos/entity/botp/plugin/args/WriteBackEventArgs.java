// Stand-in of the platform's write-back event arguments (common base): the target row at the event, fields to read.
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;

public class WriteBackEventArgs {
    private DynamicObject targetActiveRow;
    private BFRowId targetRowId;
    private final Set<String> fieldKeys = new LinkedHashSet<>();

    /** Sets the target row that the engine is at in this event. */
    public void setTargetRow(DynamicObject targetRow, BFRowId targetRowId) {
        this.targetActiveRow = targetRow;
        this.targetRowId = targetRowId;
    }

    public DynamicObject getTargetActiveRow() {
        return targetActiveRow;
    }

    public BFRowId getTargetRowId() {
        return targetRowId;
    }

    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
