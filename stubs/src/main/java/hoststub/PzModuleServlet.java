package hoststub;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.plugin.pzmodule.api.dto.configuration.ConfigurationDto;
import com.valdador.plugin.pzmodule.api.info.SaveInfo;
import com.valdador.plugin.pzmodule.api.record.Record;

/**
 * Stand-in for the PZ module's save request from a form: a JSON body
 * {"processId", "activityId", "customSaverClass", "records": [{column: value}]}; answers the saver's
 * result as JSON.
 */
public class PzModuleServlet extends HttpServlet {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The body of a save request. */
    public static class SaveRequest {
        public String processId;
        public String activityId;
        public String customSaverClass;
        public List<Record> records;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        SaveRequest save = JSON.readValue(request.getInputStream(), SaveRequest.class);
        ConfigurationDto conf = new ConfigurationDto();
        conf.setCustomSaverClass(save.customSaverClass);
        Object result;
        try {
            result = PzModule.save(conf, new SaveInfo(save.processId, save.activityId), save.records);
        } catch (Exception e) {
            throw new ServletException(e);
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        JSON.writeValue(response.getOutputStream(), result);
    }
}
