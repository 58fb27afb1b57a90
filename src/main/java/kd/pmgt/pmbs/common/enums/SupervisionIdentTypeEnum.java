package kd.pmgt.pmbs.common.enums;

/**
 * Identification type of a supervision finish record.
 */
public enum SupervisionIdentTypeEnum {
    UNAUDIT("unaudit");

    private final String value;

    SupervisionIdentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
