package com.valdador.pwfl.core.type;

/** Stand-in for the host's parameter type. */
public final class Type<T> {

    private final String name;
    private final Class<T> javaType;

    public Type(String name, Class<T> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<T> getJavaType() {
        return javaType;
    }
}
