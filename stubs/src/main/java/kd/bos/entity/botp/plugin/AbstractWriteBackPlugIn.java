// Stand-in of the platform's write-back plug-in base: the events the write-back engine (kd.bos.standin.Botp) fires.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.plugin.args.RollbackSaveEventArgs;

public abstract class AbstractWriteBackPlugIn {
    private BillEntityType targetSubMainType;
    private String opType;
    private LinkSetItemElement currLinkSetItem;

    public void setContext(BillEntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {
        this.targetSubMainType = targetSubMainType;
        this.opType = opType;
        this.currLinkSetItem = linkSetItem;
    }

    public BillEntityType getTargetSubMainType() {
        return targetSubMainType;
    }

    public String getOpType() {
        return opType;
    }

    public LinkSetItemElement getCurrLinkSetItem() {
        return currLinkSetItem;
    }

    public void preparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeTrack(BeforeTrackEventArgs e) {
    }

    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
    }

    public void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e) {
    }

    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
    }

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
    }

    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    public void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
    }

    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
    }

    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
    }

    public void afterCloseRow(AfterCloseRowEventArgs e) {
    }

    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }

    public void finishWriteBack(FinishWriteBackEventArgs e) {
    }

    public void rollbackSave(RollbackSaveEventArgs e) {
    }
}
