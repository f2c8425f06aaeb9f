/*
 * Filters an id down to its letters and digits. Character.isLetterOrDigit also keeps non-ASCII
 * letters and digits, an empty id gives an empty string, and a null id throws
 * NullPointerException.
 */
package quarivia;

/**
 * String helpers shared by the engine's parts.
 */
public class StringUtil {

    /**
     * Returns the id with every character that is not a letter or digit removed, so that a random
     * UUID becomes its 32 hex digits.
     */
    public static String normalizeId(String id) {
        StringBuilder sb = new StringBuilder(id.length());
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }
}
