/*
 * Takes its bucket starts from the base class, which builds them from the request parameters, and
 * for each bucket counts the apps alive in it, both in total and per status. populateBuckets fills
 * the buckets and getResult wraps them, so populateBuckets must be called first.
 */
package driven.common.datamodel.render.analytic;

import driven.common.es.response.QueryResult;
import driven.management.meta.StatsFields;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Counts, in each bucket, the apps alive in it (pending time to finished time, open while
 * unfinished) by status.
 */
public class StatusTimeIntervalAnalytic extends TimeIntervalBucketer {
    /**
     * Keyed by bucket start as text, in bucket order.
     */
    private final Map<String, Map<String, Object>> buckets = new LinkedHashMap<String, Map<String, Object>>();

    public StatusTimeIntervalAnalytic(MultivaluedMap<String, String> params, long timezoneOffset, int weekStartsOnDay,
                                      Map<String, Long> intervals, int bucketsNum) {
        super(params, timezoneOffset, weekStartsOnDay, intervals, bucketsNum);
    }

    /**
     * A second call replaces each bucket with counts from the latest apps, because the keys are
     * the same bucket starts.
     */
    public void populateBuckets(Collection<Map<String, Object>> apps) {
        for (long start : getBucketStarts()) {
            long end = nextBucketStart(start) - 1;
            Map<String, Object> bucket = new LinkedHashMap<String, Object>();
            bucket.put("start", start);
            bucket.put("end", end);
            int total = 0;
            for (Map<String, Object> app : apps) {
                if (isAlive(app, start, end)) {
                    total++;
                    String status = String.valueOf(app.get(StatsFields.STATUS));
                    // Status counts are Integers stored beside start, end and total, only for
                    // statuses that occur; an app with no status is counted under "null".
                    bucket.put(status, bucket.containsKey(status) ? (Integer) bucket.get(status) + 1 : 1);
                }
            }
            bucket.put("total", total);
            buckets.put(String.valueOf(start), bucket);
        }
    }

    public QueryResult getResult() {
        // The total is the number of buckets.
        return new QueryResult(buckets, (long) buckets.size());
    }
}
