package com.valdador.pwfl.workflow.form.action;

import java.util.Arrays;
import java.util.List;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.web.ui.SilkIconPack;

import hoststub.ComponentDefinition;

/** Stand-in for the host's builder of a form action definition. */
public class ActionDefinitionBuilder extends ComponentDefinition {

    private List<ActionDestination> destinations;

    public ActionDefinitionBuilder id(String id) {
        this.id = id;
        return this;
    }

    public ActionDefinitionBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ActionDefinitionBuilder description(String description) {
        this.description = description;
        return this;
    }

    public ActionDefinitionBuilder icon(SilkIconPack icon) {
        this.icon = icon;
        return this;
    }

    public ActionDefinitionBuilder category(Category category) {
        this.category = category;
        return this;
    }

    public ActionDefinitionBuilder destination(ActionDestination... destinations) {
        this.destinations = Arrays.asList(destinations);
        return this;
    }

    public List<ActionDestination> getDestinations() {
        return destinations;
    }
}
