package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.search.sql.SQLFinder;

/** Stand-in for the host's finder factory. */
public class FinderFactory {

    public static SQLFinder getSQLFinder() {
        return new SQLFinder();
    }

    public static UserFinder getUserFinder() {
        return new UserFinder();
    }
}
