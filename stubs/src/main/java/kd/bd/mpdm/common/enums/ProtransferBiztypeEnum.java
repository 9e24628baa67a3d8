// Replacement of the mpdm module's process-transfer business types.
package kd.bd.mpdm.common.enums;

public enum ProtransferBiztypeEnum {
    /** Transfer along the operation sequence. */
    SEQUENCE("1");

    private final String value;

    ProtransferBiztypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
