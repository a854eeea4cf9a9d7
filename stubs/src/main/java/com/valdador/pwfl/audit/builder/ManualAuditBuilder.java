package com.valdador.pwfl.audit.builder;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import hoststub.Host;

/** Stand-in for the host's audit log: an entry is written to the host's audit_log table. */
public class ManualAuditBuilder {

    private String type;
    private String username;
    private boolean success;
    private Map<String, Object> params = new HashMap<>();
    private Date started;
    private Date stopped;

    public static ManualAuditBuilder getInstance() {
        return new ManualAuditBuilder();
    }

    public ManualAuditBuilder type(String type) {
        this.type = type;
        return this;
    }

    public ManualAuditBuilder username(String username) {
        this.username = username;
        return this;
    }

    public ManualAuditBuilder success(boolean success) {
        this.success = success;
        return this;
    }

    public ManualAuditBuilder params(Map<String, Object> params) {
        this.params = params;
        return this;
    }

    public ManualAuditBuilder started(Date started) {
        this.started = started;
        return this;
    }

    public ManualAuditBuilder stopped(Date stopped) {
        this.stopped = stopped;
        return this;
    }

    public Entry build() {
        return new Entry();
    }

    public class Entry {

        public void log() {
            Map<String, Object> row = new HashMap<>();
            row.put("type", type);
            row.put("username", username);
            row.put("success", success);
            row.put("params", String.valueOf(params));
            row.put("started", new Timestamp(started.getTime()));
            row.put("stopped", new Timestamp(stopped.getTime()));
            Host.get().getJdbc().update("insert into audit_log (type, username, success, params, started, stopped) "
                    + "values (:type, :username, :success, :params, :started, :stopped)", row);
        }
    }
}
