package kd.pmgt.pmbs.common.enums;

/**
 * Source type of a budget: income or cost.
 */
public enum BudgetSourceTypeEnum {
    IN("in"),
    OUT("out");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
