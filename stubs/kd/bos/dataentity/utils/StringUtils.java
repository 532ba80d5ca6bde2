package kd.bos.dataentity.utils;

/** Stand-in for the platform's string utilities. */
public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for null or text of white space only (the object's text). */
    public static boolean isBlank(Object obj) {
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static String replace(String text, String search, String replacement) {
        return text == null ? null : text.replace(search, replacement);
    }

    public static String join(Object[] items, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            sb.append(i == 0 ? "" : String.valueOf(separator)).append(items[i] == null ? "" : items[i]);
        }
        return sb.toString();
    }
}
