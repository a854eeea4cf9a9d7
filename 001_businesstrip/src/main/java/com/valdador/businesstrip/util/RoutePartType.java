/*
 * Two kinds of route part: the part up to a border and the part after it.
 */
package com.valdador.businesstrip.util;

public enum RoutePartType {
    TO_THE_BORDER,
    FROM_THE_BORDER
}
