package com.valdador.pwfl.workflow.form.action;

/** Stand-in for where an action is offered on a form. */
public class ActionDestination {

    private final String kind;

    private ActionDestination(String kind) {
        this.kind = kind;
    }

    public static ActionDestination button(boolean hidden) {
        return new ActionDestination(hidden ? "hiddenButton" : "button");
    }

    public static ActionDestination dtButton() {
        return new ActionDestination("dtButton");
    }

    public String getKind() {
        return kind;
    }
}
