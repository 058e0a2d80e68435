/*
 * Small string checks and accent stripping used across the app.
 */
package app.cache;

import java.text.Normalizer;

public class StringNormalizer {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Same test as isEmpty.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Null, empty or only whitespace.
     */
    public static boolean isBlank(String value) {
        // trim drops leading and trailing characters up to the space, so "\t \n" is blank.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Drops diacritics: "José Conceição" becomes "Jose Conceicao".
     */
    public static String normalize(String value) {
        // NFD splits "ç" into "c" plus a combining mark, and the regex then deletes the mark; a
        // null value throws.
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
