package kd.pmgt.pmbs.common.enums;

/**
 * Kind of a project team change.
 */
public enum TeamAdjustTypeEnum {
    APPLY_IN("1");

    private final String value;

    TeamAdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
