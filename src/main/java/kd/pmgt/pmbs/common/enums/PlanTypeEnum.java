/*
 * Holds a single plan type with its lower-case string code, read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Type of a project plan.
 */
public enum PlanTypeEnum {
    DEPTFENJIEPLAN("deptfenjieplan");

    private final String value;

    PlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
