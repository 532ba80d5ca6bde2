package kd.tmc.fbp.common.enums;

/** Stand-in for the treasury library's enum of the reports' org query ways (the values the code uses). */
public enum ReportOrgQueryWayEnum {
    ORG("org");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
