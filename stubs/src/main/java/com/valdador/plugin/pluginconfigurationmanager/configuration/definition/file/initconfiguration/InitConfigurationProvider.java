package com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration;

import java.util.List;

/** Stand-in for the config manager's hook: the files a plug-in offers at its start. */
public interface InitConfigurationProvider {

    List<InitConfigurationDto> getInitConfigurations();
}
