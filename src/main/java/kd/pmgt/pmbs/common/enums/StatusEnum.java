/*
 * Holds one bill status, checked, whose code getValue returns as "C".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Bill status.
 */
public enum StatusEnum {
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
