package hoststub;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/** Stand-in for the workflow engine's process variables, kept typed in the host's context_variables table. */
public class Contexts {

    private final NamedParameterJdbcTemplate jdbc;

    public Contexts(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public Map<String, Object> read(String processId) {
        Map<String, Object> context = new HashMap<>();
        jdbc.query("select name, type, val from context_variables where process_id = :p", Map.of("p", processId), rs -> {
            context.put(rs.getString(1), fromText(rs.getString(2), rs.getString(3)));
        });
        return context;
    }

    /** Sets the given variables; the process's other variables stay. */
    public void write(String processId, Map<String, Object> variables) {
        variables.forEach((name, value) -> {
            Map<String, Object> row = new HashMap<>();
            row.put("p", processId);
            row.put("n", name);
            row.put("t", value == null ? "String" : value.getClass().getSimpleName());
            row.put("v", value instanceof Date ? String.valueOf(((Date) value).getTime()) : value == null ? null : value.toString());
            jdbc.update("merge into context_variables (process_id, name, type, val) key (process_id, name) values (:p, :n, :t, :v)", row);
        });
    }

    private static Object fromText(String type, String text) {
        if (text == null) {
            return null;
        }
        switch (type) {
            case "Double":
                return Double.valueOf(text);
            case "Long":
                return Long.valueOf(text);
            case "Integer":
                return Integer.valueOf(text);
            case "Boolean":
                return Boolean.valueOf(text);
            case "Date":
            case "Timestamp":
                return new Timestamp(Long.parseLong(text));
            default:
                return text;
        }
    }
}
