package com.valdador.plugin.pzmodule.api.record;

import java.util.HashMap;

/** Stand-in for a row of the PZ module's grid: column id to value. */
public class Record extends HashMap<String, String> {

    public String getValue(String key) {
        return get(key);
    }
}
