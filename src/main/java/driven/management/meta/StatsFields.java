/*
 * Names of the statistics fields as stored in scope documents, shared by queries, aggregations and
 * the field metadata. ID, NAME and TYPE hold the same strings as their InfoFields and
 * CascadingFields namesakes.
 */
package driven.management.meta;

public interface StatsFields {
    String ID = "id";
    String NAME = "name";
    String TYPE = "type";
    String STATUS = "status";
    String PENDING_TIME = "pendingTime";
    String SUBMIT_TIME = "submitTime";
    String START_TIME = "startTime";
    String RUN_TIME = "runTime";
    String FINISHED_TIME = "finishedTime";
    String DURATION = "duration";
    String LAST_UPDATE_TIME = "lastUpdateTime";
    String FAILED_CAUSE = "failedCause";
    String FAILED_METHOD_LOCATION = "failedMethodLocation";
    String TRACE = "trace";
    String DIAGNOSTICS = "diagnostics";
    String THROWABLE = "throwable";
    String ATTEMPT_ID = "attemptId";
    String COUNTERS = "counters";
    String COUNTERS_COUNTS = "countersCounts";
}
