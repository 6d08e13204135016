/*
 * Checks strings for being null or blank, and for parsing as an int or a long.
 */
package edu.miridex.srb.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        // Whitespace-only text such as "  " counts as empty.
        return (s == null) || s.trim().isEmpty();
    }

    public static boolean isValidInt(String s) {
        try {
            // parseInt throws NumberFormatException on null as well, so null gives false.
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidLong(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
