/*
 * Four strategies for choosing an exchange-rate date. contains checks for an exact, case-sensitive
 * name, so a following valueOf cannot fail.
 */
package com.valdador.businesstrip.util;

public enum ExchangeRateDateType {
    ACTUAL,
    FROM_FIELD,
    FROM_ADVANCE,
    FROM_SETTLEMENT,
    ;

    public static boolean contains(String value) {
        for (ExchangeRateDateType type : values()) {
            if (type.name().equals(value)) {
                return true;
            }
        }
        return false;
    }
}
