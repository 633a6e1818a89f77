package es.raldetro.util;

/**
 * Standard Base64 text of a byte array, as the image uploads send it.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
