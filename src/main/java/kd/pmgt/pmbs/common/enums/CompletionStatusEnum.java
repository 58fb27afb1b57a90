/*
 * Lists the completion states of a task, each carrying the lower-case string code that getValue
 * returns.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Completion status of a task.
 */
public enum CompletionStatusEnum {
    OVERDUE("overdue"),
    OVERDUECOMPLETE("overduecomplete"),
    PROGRESSING("progressing"),
    UNSTART("unstart"),
    ONTIMECOMPLETE("ontimecomplete"),
    ESTIMATEDELAY("estimatedelay");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
