package kd.tmc.fbp.common.enums;

/** Stand-in for the treasury library's enum of the bank account statuses (the values the code uses). */
public enum BankAcctStatusEnum {
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
