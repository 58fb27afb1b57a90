// Stand-in for the platform (see README): session encryption of URLs; plain here.
package kd.bos.session;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url;
    }
}
