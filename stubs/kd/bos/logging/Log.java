package kd.bos.logging;

/** Stand-in for the platform's log: writes to standard error. */
public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        System.err.println("INFO " + name + " - " + msg);
    }

    public void error(String msg, Throwable e) {
        System.err.println("ERROR " + name + " - " + msg + " " + e);
    }
}
