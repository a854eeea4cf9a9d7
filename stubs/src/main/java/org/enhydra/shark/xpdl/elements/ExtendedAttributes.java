package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the extended attributes of a process definition element. */
public class ExtendedAttributes {

    private final List<ExtendedAttribute> attributes = new ArrayList<>();

    public void add(ExtendedAttribute attribute) {
        attributes.add(attribute);
    }

    /** The attributes of that name; an empty list when there are none. */
    public List<ExtendedAttribute> getElementsForName(String name) {
        return attributes.stream().filter(a -> a.getName().equals(name)).toList();
    }
}
