package kd.pmgt.pmbs.common.enums;

/**
 * Type of a project team bill; the constant itself is the stored value.
 */
public enum BillTypeEnum {
    ADJUST
}
