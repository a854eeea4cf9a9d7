package com.valdador.businesstrip.config;

import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.dto.ActionConfDto;

import java.io.IOException;
import java.util.List;

public interface ConfigurationService {

    /**
     * Reads every config file and publishes them to Configuration, replacing the previous set.
     */
    void loadConfiguration();

    /**
     * Method for loading all existing configurations.
     */
    List<JsonConf> getAllConfigs() throws IOException;

    /**
     * Method for storing all ActionConf data in the action configuration cache.
     */
    void save(ActionConfDto params);

}
