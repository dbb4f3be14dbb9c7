/*
 * States whose names getStatsMap counts, each starting at zero.
 */
package driven.common.cascading;

public enum Status {
    PENDING, SKIPPED, STARTED, SUBMITTED, RUNNING, SUCCESSFUL, STOPPED, FAILED
}
