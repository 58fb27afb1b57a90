package kd.pmgt.pmbs.common.enums;

/**
 * Type of a project team bill.
 */
public enum BillTypeEnum {
    ADJUST("ADJUST");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
