package kd.bos.dataentity.resource;

/** Stand-in for the platform's resource manager: gives the text itself, formatted with its args when there are any. */
public class ResManager {
    public static String loadKDString(String text, String id, String system, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
