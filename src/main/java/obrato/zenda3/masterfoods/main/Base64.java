/*
 * Base64 text of the JPEG bytes that Upload posts, handed on to android.util.Base64.
 */
package obrato.zenda3.masterfoods.main;

public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.DEFAULT);
    }
}
