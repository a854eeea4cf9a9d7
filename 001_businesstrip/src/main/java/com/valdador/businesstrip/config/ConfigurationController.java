/*
 * Serves POST businessTrip/config/load, which returns today's JsonConf and the cached ActionConf
 * for an optional delegation id, together with the system decimal separator (a comma by default).
 */
package com.valdador.businesstrip.config;

import com.valdador.businesstrip.exception.DMException;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Slf4j
@Controller
@RequestMapping("businessTrip")
public class ConfigurationController {

    @RequestMapping(value = "config/load", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> loadCfg(@RequestParam(value = "delegationId", required = false) String delegationId) throws DMException, IOException {
        log.trace("************************* OdczytKonfiguracji ****************************");

        Map<String, Object> responseObject = new HashMap<>();
        // This call runs first and also resolves the ActionConf, so an uncached id throws here
        // before the map is filled. Without an id, it yields the newest config and actionConf
        // below is null.
        responseObject.put("jsonConf", Configuration.getActualJsonConfig(delegationId));
        responseObject.put("actionConf", Configuration.getActionConf(delegationId));
        responseObject.put("decimalseparator", SystemProperties.getString("DecimalSeparator", ","));

        return responseObject;
    }

}
