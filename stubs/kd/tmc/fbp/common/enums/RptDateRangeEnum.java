package kd.tmc.fbp.common.enums;

/** Stand-in for the treasury library's enum of the reports' date range choices (the values the code uses). */
public enum RptDateRangeEnum {
    CUSTOM("custom");

    private final String value;

    RptDateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
