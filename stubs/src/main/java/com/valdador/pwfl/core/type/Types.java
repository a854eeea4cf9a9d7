package com.valdador.pwfl.core.type;

import java.util.Date;

/** Stand-in for the host's parameter types. VARIABLE parameters name a process variable. */
public final class Types {

    public static final Type<String> STRING = new Type<>("STRING");
    public static final Type<Boolean> BOOLEAN = new Type<>("BOOLEAN");
    public static final Type<Long> INTEGER = new Type<>("INTEGER");
    public static final Type<Date> DATE = new Type<>("DATE");
    public static final Type<String[]> STRING_ARRAY = new Type<>("STRING_ARRAY");
    public static final Type<String> VARIABLE = new Type<>("VARIABLE");
    public static final Type<String[]> VARIABLE_ARRAY = new Type<>("VARIABLE_ARRAY");

    private Types() {
    }
}
