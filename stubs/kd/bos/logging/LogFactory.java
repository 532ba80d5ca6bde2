package kd.bos.logging;

/** Stand-in for the platform's log factory. */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }
}
