package kd.tmc.fbp.common.enums;

/** Stand-in for the treasury library's enum of the financial org types of bank accounts (the values the code uses). */
public enum FinOrgTypeEnum {
    FINCOMP("1"), CLEARINGHOUSE("3");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
