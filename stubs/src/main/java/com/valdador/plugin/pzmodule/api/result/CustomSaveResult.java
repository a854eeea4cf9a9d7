package com.valdador.plugin.pzmodule.api.result;

/** Stand-in for the answer of a PZ module custom saver. */
public class CustomSaveResult {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
