package kd.pmgt.pmbs.common.enums;

/**
 * Audit status of a bill's approval flow.
 */
public enum AuditStatusEnum {
    AUDITED("C");

    private final String value;

    AuditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
