package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.web.ui.SilkIconPack;

import hoststub.ComponentDefinition;

/** Stand-in for the host's builder of a form event action definition. */
public class EventActionDefinitionBuilder extends ComponentDefinition {

    public EventActionDefinitionBuilder id(String id) {
        this.id = id;
        return this;
    }

    public EventActionDefinitionBuilder name(String name) {
        this.name = name;
        return this;
    }

    public EventActionDefinitionBuilder description(String description) {
        this.description = description;
        return this;
    }

    public EventActionDefinitionBuilder icon(SilkIconPack icon) {
        this.icon = icon;
        return this;
    }

    public EventActionDefinitionBuilder category(Category category) {
        this.category = category;
        return this;
    }
}
