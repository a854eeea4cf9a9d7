package com.valdador.pwfl.administration.user;

/** Stand-in for a host user. */
public class User {

    private final String userName;
    private final String firstName;
    private final String lastName;

    public User(String userName, String firstName, String lastName) {
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
