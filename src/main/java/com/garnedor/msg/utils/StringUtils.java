/*
 * Returns true for null or a zero-length string; a string of spaces counts as not empty.
 */
package com.garnedor.msg.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
