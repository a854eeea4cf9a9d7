package hoststub;

import java.util.ArrayList;
import java.util.List;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.web.ui.SilkIconPack;

/** Stand-in for the host's definition of a form action or event action and its parameters. */
public abstract class ComponentDefinition {

    protected String id;
    protected String name;
    protected String description;
    protected SilkIconPack icon;
    protected Category category;
    private final List<Parameter> parameters = new ArrayList<>();

    public Parameter parameter() {
        return new Parameter();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public class Parameter {

        private String id;
        private String name;
        private String description;
        private Type<?> type;
        private Object defaultValue;
        private boolean optional;

        public Parameter id(String id) {
            this.id = id;
            return this;
        }

        public Parameter name(String name) {
            this.name = name;
            return this;
        }

        public Parameter description(String description) {
            this.description = description;
            return this;
        }

        public Parameter type(Type<?> type) {
            this.type = type;
            return this;
        }

        public Parameter defaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Parameter optional() {
            this.optional = true;
            return this;
        }

        public void create() {
            parameters.add(this);
        }

        public String getId() {
            return id;
        }

        public Type<?> getType() {
            return type;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public boolean isOptional() {
            return optional;
        }
    }
}
