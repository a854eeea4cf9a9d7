package com.valdador.pwfl.workflow.form.action;

/** Stand-in for the host's form fragments an action script is loaded into. */
public enum ActionUIFragment {
    FORM,
    FORM_MOBILE,
    HISTORY
}
