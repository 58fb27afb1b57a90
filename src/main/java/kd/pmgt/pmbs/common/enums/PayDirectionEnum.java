package kd.pmgt.pmbs.common.enums;

/**
 * Pay direction of a contract or settlement.
 */
public enum PayDirectionEnum {
    IN("in"),
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
