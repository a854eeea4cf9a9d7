package org.enhydra.shark.xpdl.elements;

/** Stand-in for an extended attribute of a process definition element. */
public class ExtendedAttribute {

    private final String name;
    private final String vValue;

    public ExtendedAttribute(String name, String vValue) {
        this.name = name;
        this.vValue = vValue;
    }

    public String getName() {
        return name;
    }

    public String getVValue() {
        return vValue;
    }
}
