package com.ralvevan.beaconplusbasesdk.logging;

import com.ralvevan.beaconplusbasesdk.BPDevice;

/**
 * <p>Base of the log entries stored by {@link LogManager} and uploaded to the log server.</p>
 */
public abstract class Log {

    private final LogType logType;
    private final long deploymentId;
    /**
     * Set by buildLogMessage of each subclass.
     */
    protected String logMessage;

    Log(LogType logType, long deploymentId) {
        this.logType = logType;
        this.deploymentId = deploymentId;
    }

    public LogType getLogType() {
        return logType;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public long getDeploymentId() {
        return deploymentId;
    }

    /**
     * Builds logMessage from the device, which is null for logs that belong to no device.
     */
    abstract void buildLogMessage(BPDevice device);

    /**
     * Columns of the log table, in table order, so getColumnIndex is the position in a SELECT *.
     * LogType is the upload category: rows inserted without one are 0, the logs to upload.
     */
    public enum TableSchema {
        LogId("log_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
        LogMessage("log_message", "TEXT NOT NULL"),
        DeploymentId("deployment_id", "INTEGER NOT NULL DEFAULT 0"),
        LogType("log_type", "INTEGER NOT NULL DEFAULT 0");

        private final String columnName;
        private final String columnDefinition;

        TableSchema(String columnName, String columnDefinition) {
            this.columnName = columnName;
            this.columnDefinition = columnDefinition;
        }

        public String getColumnName() {
            return columnName;
        }

        public int getColumnIndex() {
            return ordinal();
        }

        public static String getTableName() {
            return "logs";
        }

        public static String getCreateTableQuery() {
            StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS " + getTableName() + " (");
            for (TableSchema column : values()) {
                query.append(column.ordinal() == 0 ? "" : ", ").append(column.columnName).append(" ").append(column.columnDefinition);
            }
            return query.append(")").toString();
        }
    }
}
