/*
 * Reports whether a string parses as a Java int; out-of-range numbers and null give false.
 */
package id.fenvibex.android.utils;

public class NumberUtils {

    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
