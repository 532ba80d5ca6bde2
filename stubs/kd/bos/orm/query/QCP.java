package kd.bos.orm.query;

/** Stand-in for the platform's comparison operator names. */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
