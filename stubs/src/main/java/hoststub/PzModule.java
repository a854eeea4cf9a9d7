package hoststub;

import java.util.List;

import org.springframework.transaction.support.TransactionTemplate;

import com.valdador.plugin.pzmodule.api.dto.configuration.ConfigurationDto;
import com.valdador.plugin.pzmodule.api.info.SaveInfo;
import com.valdador.plugin.pzmodule.api.record.Record;
import com.valdador.plugin.pzmodule.api.result.CustomSaveResult;
import com.valdador.plugin.pzmodule.api.saver.record.CustomRecordSaver;
import com.valdador.pwfl.transaction.SharkTransactionManager;

/**
 * Stand-in for the host's PZ module (a plug-in of the host): when a form's PZ grid is saved, it
 * calls the custom record saver its configuration names with the grid's records, in a workflow
 * engine transaction, and answers with the saver's result.
 */
public final class PzModule {

    private PzModule() {
    }

    public static CustomSaveResult save(ConfigurationDto conf, SaveInfo info, List<Record> records) throws Exception {
        CustomRecordSaver saver = (CustomRecordSaver) Class.forName(conf.getCustomSaverClass(), true, Host.class.getClassLoader())
                .getDeclaredConstructor().newInstance();
        SharkTransactionManager transactions = Host.get().getSharkTransactionManager();
        return new TransactionTemplate(transactions)
                .execute(status -> saver.save(transactions.getSharkTransaction(), conf, info, records));
    }
}
