package hoststub;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.web.util.HtmlUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.plusmpm.util.SharkFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.form.action.ActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;
import com.valdador.pwfl.workflow.form.action.annotation.ActionsScript;
import com.valdador.pwfl.workflow.form.component.annotation.ComponentsFormScript;
import com.valdador.pwfl.workflow.form.eventaction.EventActionDefinitionBuilder;
import com.valdador.pwfl.workflow.form.eventaction.annotation.EventActions;

/**
 * Stand-in for the host's process form. GET /form?processId=..&amp;activityId=.. shows the activity's
 * variables (processes.json: "variables" of the activity) and the form actions configured on it
 * ("actions": [{"id", "parameters"}], "eventActions": [{"id", "event", "variable", "parameters"}]);
 * their definitions come from the @Define method of the @Actions and @EventActions classes the
 * plug-in descriptors name (&lt;actions class=../&gt;, &lt;event-actions class=../&gt;). GET /form lists the activities.
 *
 * <p>Contract between the page and the plug-in scripts (plain JS, one global object HostForm):
 * <ul>
 * <li>The page loads, as &lt;script src="/plugin/&lt;key&gt;/&lt;path&gt;"&gt;, first the @ComponentsFormScript of every
 * action and event-action class of the plug-ins, then the @ActionsScript (fragment FORM) of each
 * component configured on the activity; each script once, in that order.</li>
 * <li>A script registers its handler: HostForm.actions[actionId] = function (ctx) {..} or
 * HostForm.eventActions[eventActionId] = function (ctx) {..}. The page calls an action's handler when
 * its button is pressed, an event action's handler on its form event ("event" on the field of
 * "variable", or on the page when no variable is named).</li>
 * <li>ctx = {id, processId, activityId, plugin: "/plugin/&lt;key&gt;/" (the plug-in's base address), event (the
 * DOM event), params: {parameterId: value}, variables: {parameterId: variable id or array of ids}}.
 * params holds every parameter of the definition: the configured value, or the current form value of the
 * variable(s) the parameter is bound to ({"variable": id}; VARIABLE and VARIABLE_ARRAY parameters name
 * their variables directly) as the parameter's type wants it (BOOLEAN true/false, INTEGER a number,
 * DATE yyyy-MM-dd; empty gives null), else its default. variables names the bound variables.</li>
 * <li>Helpers: HostForm.value(variableId) the variable's current value in the form;
 * HostForm.variableType(variableId) its type (STRING, FLOAT, INTEGER, BOOLEAN, DATE);
 * HostForm.openWindow(html) shows the HTML in a window over the form and runs its scripts;
 * HostForm.closeWindow() closes it and reloads the form, so variables saved meanwhile show.</li>
 * </ul>
 */
public class FormPageServlet extends HttpServlet {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** A form action or event action a plug-in defines; the scripts are paths inside the plug-in. */
    public record Component(String kind, Host.LoadedPlugin plugin, ComponentDefinition definition, String actionsScript, String formScript) {

        public String name() {
            return plugin.getTranslator().getMessage(definition.getName());
        }

        public String base() {
            return "/plugin/" + plugin.getPlugin().getKey() + "/";
        }

        String url(String path) {
            return base() + (path.startsWith("/") ? path.substring(1) : path);
        }
    }

    /** The actions and event actions of the loaded plug-ins by id, defined as the form shows them. */
    public static Map<String, Component> components() throws Exception {
        Map<String, Component> components = new LinkedHashMap<>();
        for (Host.LoadedPlugin plugin : Host.get().getPlugins()) {
            define(components, "action", plugin, "actions", Actions.class, ActionDefinitionBuilder::new);
            define(components, "eventAction", plugin, "event-actions", EventActions.class, EventActionDefinitionBuilder::new);
        }
        return components;
    }

    private static void define(Map<String, Component> components, String kind, Host.LoadedPlugin plugin, String element,
            Class<? extends Annotation> marker, Supplier<? extends ComponentDefinition> builder) throws Exception {
        NodeList classes = plugin.getDescriptor().getElementsByTagName(element);
        for (int i = 0; i < classes.getLength(); i++) {
            Class<?> type = plugin.getPlugin().getClassLoader().loadClass(((Element) classes.item(i)).getAttribute("class"));
            if (!type.isAnnotationPresent(marker)) {
                throw new IllegalStateException(type.getName() + " is not marked @" + marker.getSimpleName());
            }
            ActionsScript actionsScript = type.getAnnotation(ActionsScript.class);
            ComponentsFormScript formScript = type.getAnnotation(ComponentsFormScript.class);
            Object instance = type.getDeclaredConstructor().newInstance();
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(Define.class)) {
                    ComponentDefinition definition = builder.get();
                    method.invoke(instance, definition);
                    boolean onForm = actionsScript != null && Arrays.asList(actionsScript.fragments()).contains(ActionUIFragment.FORM);
                    components.put(definition.getId(), new Component(kind, plugin, definition, onForm ? actionsScript.value() : null,
                            formScript == null ? null : formScript.value()));
                }
            }
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        String processId = request.getParameter("processId");
        String activityId = request.getParameter("activityId");
        if (processId == null || activityId == null) {
            list(response.getWriter());
            return;
        }
        String processDefinition;
        String activityDefinition;
        try {
            processDefinition = SharkFunctions.getProcessDefId(processId);
            activityDefinition = SharkFunctions.getActivityDefId(processId, activityId);
        } catch (EmptyResultDataAccessException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No activity " + activityId + " of process " + processId);
            return;
        }
        try {
            page(response.getWriter(), (String) request.getSession().getAttribute("username"), processId, activityId,
                    processDefinition, activityDefinition);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private static void list(PrintWriter out) {
        out.println("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Zadania</title></head><body><h1>Zadania</h1><ul>");
        Host.get().getJdbc().query("select Id, process_id from activities order by process_id", Map.of(), rs -> {
            out.println("<li><a href=\"form?processId=" + esc(rs.getString(2)) + "&amp;activityId=" + esc(rs.getString(1)) + "\">"
                    + esc(rs.getString(2)) + " / " + esc(rs.getString(1)) + "</a></li>");
        });
        out.println("</ul></body></html>");
    }

    private static void page(PrintWriter out, String username, String processId, String activityId, String processDefinition,
            String activityDefinition) throws Exception {
        JsonNode activity = Host.get().getDefinitions().activity(processDefinition, activityDefinition);
        Map<String, Object> context = Host.get().getContexts().read(processId);
        Map<String, Component> components = components();

        ObjectNode form = JSON.createObjectNode().put("processId", processId).put("activityId", activityId);
        ObjectNode types = form.putObject("types");
        ArrayNode configured = form.putArray("components");
        Set<String> scripts = new LinkedHashSet<>();
        components.values().stream().filter(c -> c.formScript() != null).forEach(c -> scripts.add(c.url(c.formScript())));
        List<String> buttons = new ArrayList<>();
        Map<String, String> hints = new LinkedHashMap<>();
        for (String kind : List.of("actions", "eventActions")) {
            for (JsonNode conf : activity.path(kind)) {
                Component component = components.get(conf.path("id").asText());
                if (component == null || !kind.equals(component.kind() + "s")) {
                    throw new IllegalStateException("No " + kind + " " + conf.path("id").asText() + " in the plug-ins");
                }
                int index = configured.size();
                ObjectNode entry = configured.addObject().put("kind", component.kind()).put("id", component.definition().getId())
                        .put("plugin", component.base()).put("event", conf.path("event").asText(null)).put("variable", conf.path("variable").asText(null));
                ObjectNode params = entry.putObject("params");
                for (ComponentDefinition.Parameter parameter : component.definition().getParameters()) {
                    params.set(parameter.getId(), parameter(parameter, conf.path("parameters").path(parameter.getId())));
                }
                if (component.actionsScript() != null) {
                    scripts.add(component.url(component.actionsScript()));
                }
                if (component.kind().equals("action") && component.definition() instanceof ActionDefinitionBuilder action
                        && action.getDestinations() != null && action.getDestinations().stream().anyMatch(d -> d.getKind().equals("button"))) {
                    buttons.add("<button type=\"button\" onclick=\"HostForm.run(" + index + ", event)\">" + esc(component.name()) + "</button>");
                }
                if (component.kind().equals("eventAction")) {
                    hints.merge(conf.path("variable").asText(""), conf.path("event").asText() + ": " + component.name(), (a, b) -> a + "; " + b);
                }
            }
        }

        out.println("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(processId) + "</title><style>"
                + "body{font-family:sans-serif;margin:1em} td{padding:1px 6px} input{width:24em} small{color:#666}"
                + " #window{display:none;position:fixed;inset:2%;overflow:auto;background:#fff;border:1px solid #888;padding:1em;box-shadow:0 0 1em #888}"
                + "</style></head><body>");
        User user = username == null ? null : new UserFinder().findByUserName(username);
        out.println("<h1>" + esc(processDefinition) + ": " + esc(activityDefinition) + "</h1><p>" + esc(processId) + " / " + esc(activityId)
                + " &middot; " + esc(username == null ? "-" : username) + (user == null ? "" : " (" + esc(user.getFirstName() + " " + user.getLastName()) + ")") + "</p>");
        out.println("<table>");
        for (JsonNode name : activity.path("variables")) {
            String id = name.asText();
            Object value = context.get(id);
            types.put(id, type(value));
            String text = value == null ? "" : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value.toString();
            out.println("<tr><td><label for=\"var-" + esc(id) + "\">" + esc(id) + "</label></td><td><input id=\"var-" + esc(id) + "\" value=\""
                    + esc(text) + "\">" + (hints.containsKey(id) ? " <small>" + esc(hints.get(id)) + "</small>" : "") + "</td></tr>");
        }
        out.println("</table><p>" + String.join(" ", buttons) + "</p><div id=\"window\"></div>");
        out.println("<script>var HostForm = " + JSON.writeValueAsString(form).replace("</", "<\\/") + ";\n" + SCRIPT + "</script>");
        for (String script : scripts) {
            out.println("<script src=\"" + esc(script) + "\"></script>");
        }
        out.println("<script>HostForm.bindEvents();</script></body></html>");
    }

    /** A parameter's value for the page: {"type", "value"} or {"type", "variable"}. */
    private static ObjectNode parameter(ComponentDefinition.Parameter parameter, JsonNode configured) {
        ObjectNode value = JSON.createObjectNode().put("type", parameter.getType().getName());
        boolean variables = parameter.getType() == Types.VARIABLE || parameter.getType() == Types.VARIABLE_ARRAY;
        if (configured.isMissingNode()) {
            value.set("value", JSON.valueToTree(parameter.getDefaultValue()));
        } else if (variables) {
            value.set("variable", configured);
        } else if (configured.has("variable")) {
            value.set("variable", configured.get("variable"));
        } else {
            value.set("value", configured);
        }
        return value;
    }

    private static String type(Object value) {
        if (value instanceof Double || value instanceof Float) {
            return "FLOAT";
        } else if (value instanceof Long || value instanceof Integer) {
            return "INTEGER";
        } else if (value instanceof Boolean) {
            return "BOOLEAN";
        } else if (value instanceof Date) {
            return "DATE";
        }
        return "STRING";
    }

    private static String esc(String text) {
        return HtmlUtils.htmlEscape(text, "UTF-8");
    }

    /** The page's part of the contract (see the class comment). */
    private static final String SCRIPT = String.join("\n",
            "HostForm.actions = {}; HostForm.eventActions = {};",
            "HostForm.value = function (id) { var e = document.getElementById('var-' + id); return e ? e.value : undefined; };",
            "HostForm.variableType = function (id) { return HostForm.types[id]; };",
            "HostForm.convert = function (type, v) {",
            "  if (v === undefined || v === null || (v === '' && type !== 'STRING')) return null;",
            "  return type === 'BOOLEAN' ? v === 'true' : type === 'INTEGER' ? Number(v) : v;",
            "};",
            "HostForm.run = function (i, event) {",
            "  var c = HostForm.components[i];",
            "  var ctx = {id: c.id, processId: HostForm.processId, activityId: HostForm.activityId, plugin: c.plugin, event: event, params: {}, variables: {}};",
            "  Object.keys(c.params).forEach(function (p) {",
            "    var v = c.params[p];",
            "    if (v.variable === undefined) { ctx.params[p] = v.value; return; }",
            "    ctx.variables[p] = v.variable;",
            "    ctx.params[p] = Array.isArray(v.variable) ? v.variable.map(HostForm.value) : HostForm.convert(v.type, HostForm.value(v.variable));",
            "  });",
            "  var handler = (c.kind === 'action' ? HostForm.actions : HostForm.eventActions)[c.id];",
            "  if (handler) handler(ctx); else alert('No script registered for ' + c.id);",
            "};",
            "HostForm.openWindow = function (html) {",
            "  var w = document.getElementById('window');",
            "  w.innerHTML = html;",
            "  w.style.display = 'block';",
            "  w.querySelectorAll('script').forEach(function (old) {",
            "    var s = document.createElement('script');",
            "    if (old.src) { s.src = old.src; s.async = false; } else { s.textContent = old.textContent; }",
            "    old.replaceWith(s);",
            "  });",
            "};",
            "HostForm.closeWindow = function () { location.reload(); };",
            "HostForm.bindEvents = function () {",
            "  HostForm.components.forEach(function (c, i) {",
            "    if (c.kind !== 'eventAction') return;",
            "    var target = c.variable ? document.getElementById('var-' + c.variable) : window;",
            "    if (target) target.addEventListener(c.event, function (e) { HostForm.run(i, e); });",
            "  });",
            "};",
            "");
}
