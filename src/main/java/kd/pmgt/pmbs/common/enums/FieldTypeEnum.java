/*
 * Names two kinds of dynamic field, long text and assist data, each mapped to the string code that
 * getValue returns.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Type of a dynamic (professional) field.
 */
public enum FieldTypeEnum {
    LONGTEXTTYPE("longtext"),
    ASSISTDATATYPE("assistdata");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
