/*
 * True for null or zero length; a string of spaces is not empty.
 */
package lib.base.app.core.util;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
