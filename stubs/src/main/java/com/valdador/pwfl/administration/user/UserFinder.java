package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Map;

import hoststub.Host;

/** Stand-in for the host's user lookup over its users table. */
public class UserFinder {

    /** The user with that login, or null. */
    public User findByUserName(String userName) {
        List<User> users = Host.get().getJdbc().query("select firstname, lastname from users where username = :u",
                Map.of("u", userName), (rs, i) -> new User(rs.getString(1), rs.getString(2)));
        return users.isEmpty() ? null : users.get(0);
    }
}
