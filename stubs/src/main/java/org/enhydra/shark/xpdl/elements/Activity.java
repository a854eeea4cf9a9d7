package org.enhydra.shark.xpdl.elements;

/** Stand-in for an activity definition of a process definition. */
public class Activity {

    private final String id;
    private final ExtendedAttributes extendedAttributes = new ExtendedAttributes();

    public Activity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}
