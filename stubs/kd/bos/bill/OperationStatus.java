package kd.bos.bill;

/** Stand-in for the platform's status a form opens in. */
public enum OperationStatus {
    VIEW
}
