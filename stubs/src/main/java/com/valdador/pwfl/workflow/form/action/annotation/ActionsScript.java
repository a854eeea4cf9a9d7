package com.valdador.pwfl.workflow.form.action.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.valdador.pwfl.workflow.form.action.ActionUIFragment;

/** Stand-in for the host's annotation naming the script of an action class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionsScript {

    String value();

    ActionUIFragment[] fragments() default { ActionUIFragment.FORM };
}
