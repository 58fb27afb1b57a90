package kd.pmgt.pmbs.common.enums;

/**
 * Yes or no, as a flag is stored.
 */
public enum DefaultEnum {
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
