package com.valdador.pwfl.core.type;

/** Stand-in for the host's parameter type. */
public final class Type<T> {

    private final String name;

    public Type(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
