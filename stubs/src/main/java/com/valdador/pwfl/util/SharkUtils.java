package com.valdador.pwfl.util;

/** Stand-in for the workflow engine's helpers: the id column of its tables. */
public class SharkUtils {

    public static String getSharkIdColumn() {
        return "oid";
    }
}
