// Stand-in for the platform (see README): string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /** The texts joined with no separator; a null counts as empty. */
    public static String join(Object[] texts) {
        StringBuilder joined = new StringBuilder();
        for (Object text : texts) {
            joined.append(text == null ? "" : text);
        }
        return joined.toString();
    }
}
