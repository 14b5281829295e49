/*
 * Small helpers for testing, parsing, splitting and formatting strings; most accept null and fall
 * back to a default when input is missing or malformed.
 */
package LanteRio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

/**
 * String helpers shared by the engine.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String value) { return value == null || value.isEmpty(); }
    public static boolean isNullOrEmpty(String value) { return isEmpty(value); }
    public static String defaultIfEmpty(String value, String defaultValue) { return isEmpty(value) ? defaultValue : value; }
    public static String valueOrDefault(String value, String defaultValue) { return value == null ? defaultValue : value; }
    public static boolean equalsIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }
    public static String intToString(int value) { return Integer.toString(value); }

    /**
     * Any runtime failure gives the default: null fails inside and is caught, ' 42 ' gives 42
     * after trimming, and '4.2' or an out-of-range value gives the default.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * Only the text true, in any case and after trimming, counts as true, so 'yes' gives false;
     * only null or empty input gives the default.
     */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        return isEmpty(value) ? defaultValue : value.trim().equalsIgnoreCase("true");
    }

    public static boolean toBoolean(String value, boolean defaultValue) { return parseBoolean(value, defaultValue); }
    /**
     * Every character must be a digit, so '-1' and '1.5' are false, and so is null or empty input.
     */
    public static boolean isNumeric(String value) { return !isEmpty(value) && value.chars().allMatch(Character::isDigit); }

    public static String replace(String value, String target, String replacement) {
        return value == null ? null : value.replace(target, replacement);
    }

    public static String[] split(String value, char delimiter) { return split(value, false, String.valueOf(delimiter)); }

    /**
     * The delimiter is matched literally, not as a pattern, and empty parts are kept. For example,
     * 'a,,b' split on ',' gives a, an empty part and b, and a trailing delimiter adds a final
     * empty part.
     */
    public static String[] split(String value, boolean trim, String delimiter) {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        for (int end; (end = value.indexOf(delimiter, start)) != -1; start = end + delimiter.length()) {
            parts.add(value.substring(start, end));
        }
        parts.add(value.substring(start));
        // Trimming happens after splitting, so spaces around delimiters are removed from each
        // part.
        if (trim) {
            parts.replaceAll(String::trim);
        }
        return parts.toArray(new String[0]);
    }

    public static ArrayList<String> toList(String[] values) { return new ArrayList<>(Arrays.asList(values)); }
    public static String format(String pattern, String[] params) { return BaseFormatter.substitute(pattern, (Object[]) params); }
    public static String formatException(Exception e) { return e.getClass().getSimpleName() + ": " + e.getMessage(); }
    public static String encodeBase64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }
    public static String className(Object value) { return value.getClass().getSimpleName(); }
    public static String canonicalPath(String fileName) throws IOException { return new File(fileName).getCanonicalPath(); }
    public static String normalizeKey(String key) { return key.toLowerCase(); }
}
