package app.codec;

// Turns a received payload (plain JSON or URL text) into a String
public final class CharUtils {
    // Returns the first length chars as a String, or null when there is nothing
    public static String decode(char[] chars, int length) {
        if (chars == null || length <= 0) {
            return null;
        }
        return new String(chars, 0, length);
    }
}
