package com.valdador.plugin.pzmodule.api.dto.configuration;

/** Stand-in for the PZ module's configuration: the custom saver it calls. */
public class ConfigurationDto {

    private String customSaverClass;

    public String getCustomSaverClass() {
        return customSaverClass;
    }

    public void setCustomSaverClass(String customSaverClass) {
        this.customSaverClass = customSaverClass;
    }
}
