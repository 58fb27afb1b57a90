package kd.pmgt.pmbs.common.enums;

/**
 * Project status: its number and the id of the status object.
 */
public enum ProjectStatusEnum {
    BUSSINESS_CLOSE("06", "1006"),
    FINANCIAL_CLOSE("07", "1007");

    private final String value;
    private final String id;

    ProjectStatusEnum(String value, String id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return id;
    }
}
