/*
 * Small static helpers: an emptiness test for strings and arrays, a password pattern check, and a
 * byte count formatted for display.
 */
package com.obdelin.pdf.util;

import java.lang.reflect.Array;
import java.util.Locale;

public class StringUtil {

    /**
     * Null, a CharSequence of length zero, or an array of length zero of any component type counts
     * as empty; any other object, an empty collection included, does not.
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    /**
     * 6-16位英文或数字
     */
    public static boolean checkPassword(String s) {
        // matches must fit the whole string, so "abc" and "abc_123" fail and "abc123" passes.
        return s != null && s.matches("[A-Za-z0-9]{6,16}");
    }

    public static String getFileSize(long size) {
        String[] units = {"KB", "MB", "GB"};
        if (size < 1024) {
            return size + "B";
        }
        double s = size / 1024.0;
        int i = 0;
        // The loop stops at GB, so 6291456 gives 6.00MB and larger sizes stay in GB; Locale.US
        // keeps the dot as the decimal separator.
        while (s >= 1024 && i < units.length - 1) {
            s /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", s, units[i]);
    }
}
