/*
 * Pairs an ActionConf with a local timestamp; the constructor sets it to the current time and
 * updateTimestamp sets it to the current time again.
 */
package com.valdador.businesstrip.config.data;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ActionConfWithTimestamp {
    private ActionConf actionConf;
    private LocalDateTime lastModified;

    public ActionConfWithTimestamp(ActionConf actionConf) {
        this.actionConf = actionConf;
        lastModified = LocalDateTime.now();
    }

    public void updateTimestamp() {
        lastModified = LocalDateTime.now();
    }
}
