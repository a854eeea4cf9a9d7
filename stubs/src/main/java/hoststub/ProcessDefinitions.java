package hoststub;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the workflow engine's process definitions, read from a JSON file: packages with
 * processes and activities (variables, extended attributes, configured actions), and the process
 * instances the host starts with (activity, assignees, variables).
 */
public class ProcessDefinitions {

    private final JsonNode root;
    private final Map<String, Package> packages = new HashMap<>();

    public ProcessDefinitions(InputStream json) throws Exception {
        root = new ObjectMapper().readTree(json);
        for (JsonNode p : root.path("packages")) {
            Package pack = new Package(p.get("id").asText());
            for (JsonNode w : p.path("processes")) {
                WorkflowProcess process = new WorkflowProcess(w.get("id").asText());
                for (JsonNode a : w.path("activities")) {
                    Activity activity = new Activity(a.get("id").asText());
                    Iterator<Map.Entry<String, JsonNode>> attributes = a.path("extendedAttributes").fields();
                    while (attributes.hasNext()) {
                        Map.Entry<String, JsonNode> attribute = attributes.next();
                        for (JsonNode value : attribute.getValue()) {
                            activity.getExtendedAttributes().add(new ExtendedAttribute(attribute.getKey(), value.asText()));
                        }
                    }
                    process.add(activity);
                }
                pack.add(process);
            }
            packages.put(pack.getId(), pack);
        }
    }

    public Package getPackage(String id) {
        return packages.get(id);
    }

    public JsonNode getRoot() {
        return root;
    }

    /** The JSON of an activity definition, or a missing node. */
    public JsonNode activity(String processDefinitionId, String activityDefinitionId) {
        for (JsonNode p : root.path("packages")) {
            for (JsonNode w : p.path("processes")) {
                for (JsonNode a : w.path("activities")) {
                    if (w.get("id").asText().equals(processDefinitionId) && a.get("id").asText().equals(activityDefinitionId)) {
                        return a;
                    }
                }
            }
        }
        return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
    }

    /** Stores the definitions and the instances that the host database does not hold yet. */
    public void install(NamedParameterJdbcTemplate jdbc, Contexts contexts) {
        for (JsonNode p : root.path("packages")) {
            for (JsonNode w : p.path("processes")) {
                Map<String, Object> row = Map.of("n", w.get("id").asText(), "p", p.get("id").asText(), "v", w.path("version").asText("1"));
                if (jdbc.queryForObject("select count(*) from ProcessDefinitions where Name = :n", row, Integer.class) == 0) {
                    jdbc.update("insert into ProcessDefinitions (Name, PackageId, ProcessDefinitionVersion) values (:n, :p, :v)", row);
                }
            }
        }
        for (JsonNode i : root.path("instances")) {
            String processId = i.get("processId").asText();
            if (jdbc.queryForObject("select count(*) from processes where Id = :p", Map.of("p", processId), Integer.class) > 0) {
                continue;
            }
            Map<String, Object> row = new HashMap<>();
            row.put("p", processId);
            row.put("d", i.get("definition").asText());
            row.put("a", i.get("activityId").asText());
            row.put("ad", i.get("activityDefinition").asText());
            jdbc.update("insert into processes (Id, ProcessDefinition) select :p, oid from ProcessDefinitions where Name = :d", row);
            jdbc.update("insert into activities (Id, process_id, ActivityDefinitionId) values (:a, :p, :ad)", row);
            for (JsonNode user : i.path("assignees")) {
                jdbc.update("insert into assignments (process_id, activity_id, username) values (:p, :a, :u)",
                        Map.of("p", processId, "a", i.get("activityId").asText(), "u", user.asText()));
            }
            Map<String, Object> variables = new HashMap<>();
            i.path("variables").fields().forEachRemaining(v -> variables.put(v.getKey(),
                    v.getValue().isNumber() ? (Object) v.getValue().asDouble() : v.getValue().isBoolean() ? (Object) v.getValue().asBoolean() : v.getValue().asText()));
            contexts.write(processId, variables);
        }
    }
}
