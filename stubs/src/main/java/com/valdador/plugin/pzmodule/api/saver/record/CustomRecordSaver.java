package com.valdador.plugin.pzmodule.api.saver.record;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

import com.valdador.plugin.pzmodule.api.dto.configuration.ConfigurationDto;
import com.valdador.plugin.pzmodule.api.info.SaveInfo;
import com.valdador.plugin.pzmodule.api.record.Record;
import com.valdador.plugin.pzmodule.api.result.CustomSaveResult;

/** Stand-in for the PZ module's hook that saves the grid's records. */
public interface CustomRecordSaver {

    CustomSaveResult save(SharkTransaction st, ConfigurationDto conf, SaveInfo info, List<Record> records);
}
