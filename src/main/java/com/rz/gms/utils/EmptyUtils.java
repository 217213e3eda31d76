package com.rz.gms.utils;

public class EmptyUtils {

    private EmptyUtils() {
    }

    /**
     * True for a null or "" string.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
