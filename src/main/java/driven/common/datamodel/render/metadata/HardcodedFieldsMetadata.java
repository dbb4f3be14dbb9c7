/*
 * Builds, once when the class loads, a map from each top-level field name to a two-entry map
 * holding its category and display name. Callers read it through the public fieldsMap; the private
 * add helper is the only writer shown.
 */
package driven.common.datamodel.render.metadata;

import driven.management.meta.InfoFields;
import driven.management.meta.StatsFields;

import java.util.HashMap;
import java.util.Map;

/**
 * Category and display name of the top-level fields that the scope documents carry.
 */
public class HardcodedFieldsMetadata {
    /**
     * Keyed by field name, each value holding the keys "category" and "displayName"; filled by the
     * static block below.
     */
    public static final Map<String, Map<String, String>> fieldsMap = new HashMap<String, Map<String, String>>();

    static {
        add(StatsFields.ID, "Id");
        add(StatsFields.NAME, "Name");
        add(StatsFields.TYPE, "Type");
        add(StatsFields.STATUS, "Status");
        add(StatsFields.PENDING_TIME, "Pending Time");
        add(StatsFields.SUBMIT_TIME, "Submit Time");
        add(StatsFields.START_TIME, "Start Time");
        add(StatsFields.RUN_TIME, "Run Time");
        add(StatsFields.FINISHED_TIME, "Finished Time");
        add(StatsFields.DURATION, "Duration");
        add(StatsFields.LAST_UPDATE_TIME, "Last Update Time");
        add(StatsFields.FAILED_CAUSE, "Failed Cause");
        add(StatsFields.FAILED_METHOD_LOCATION, "Failed Method Location");
        add(StatsFields.TRACE, "Trace");
        add(StatsFields.DIAGNOSTICS, "Diagnostics");
        add(StatsFields.THROWABLE, "Throwable");
        add(StatsFields.ATTEMPT_ID, "Attempt Id");
        add(StatsFields.COUNTERS, "Counters");
        add(StatsFields.COUNTERS_COUNTS, "Counters Counts");
        // The parents key comes from InfoFields rather than StatsFields, and is the same "parents"
        // field that parent filters search inside.
        add(InfoFields.PARENTS, "Parents");
    }

    /**
     * Each call builds a fresh inner map, so no two fields share one; a repeated field name would
     * replace the earlier entry and keep the later display name.
     */
    private static void add(String field, String displayName) {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("category", Category.Common.name());
        metadata.put("displayName", displayName);
        fieldsMap.put(field, metadata);
    }
}
