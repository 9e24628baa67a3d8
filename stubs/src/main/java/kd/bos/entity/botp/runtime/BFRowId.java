// Stand-in of the platform's business-flow row id: a bill row by entity, bill id, entry and row id.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final String mainTableId;
    private final Long billId;
    private final String entryKey;
    private final Long entryId;

    public BFRowId(String mainTableId, Long billId, String entryKey, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.entryKey = entryKey;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public String toString() {
        return mainTableId + "#" + billId + "." + entryKey + "#" + entryId;
    }
}
