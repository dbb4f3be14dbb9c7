/*
 * Splits a time range into buckets through its TimeIntervalBucketer base and reports the stats of
 * the apps alive in each bucket of one page. It also gives summary stats over the whole range and
 * each stat's peak over the page. The constructor fixes the bucket starts and clamps the requested
 * page; execute fills the page, and getMetrics reads what the last execute left, so it must be
 * called after execute. Pages count back from the newest bucket: page 0 holds the last PAGE_SIZE
 * starts.
 */
package driven.common.datamodel.render.analytic;

import driven.common.cascading.Status;
import driven.common.es.response.QueryResult;
import driven.management.meta.StatsFields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

/**
 * Runtime stats of apps per bucket, from "since" (else the first app's pending time) to "till" (else
 * now), in pages of buckets; page 0 holds the newest.
 */
public class RuntimeStatsIntervalAnalytic extends TimeIntervalBucketer {
    /**
     * Upper limit on the bucket count, passed to the base class.
     */
    static final int MAX_BUCKETS = 100;
    /**
     * Buckets per page.
     */
    static final int PAGE_SIZE = 25;

    private final Collection<Map<String, Object>> apps;
    private final List<Long> bucketStarts;
    private final int pageNum;
    /**
     * Filled by execute and read by getMetrics; empty until execute runs.
     */
    private final Map<String, Map<String, Object>> page = new LinkedHashMap<String, Map<String, Object>>();

    /**
     * @param apps the apps, sorted by pending time
     */
    public RuntimeStatsIntervalAnalytic(MultivaluedMap<String, String> params, QueryResult apps, long timezoneOffset,
                                        int weekStartsOnDay) {
        // The range ends at till, or the current time when till is absent, and the bucket size
        // comes from the bucket_size parameter.
        super(rangeStart(params, apps.getResult().values()), timeParam(params, "till", System.currentTimeMillis()),
                params.getFirst("bucket_size"), timezoneOffset, weekStartsOnDay, BUCKET_INTERVALS, MAX_BUCKETS);
        this.apps = apps.getResult().values();
        bucketStarts = getBucketStarts();
        // Page 0 when page_num is blank or missing; otherwise the value must parse as an int.
        int requestedPage = StringUtils.isNotBlank(params.getFirst("page_num")) ? Integer.parseInt(params.getFirst("page_num")) : 0;
        // Clamped to the last page: 60 bucket starts give (60-1)/25 = 2, so a page_num of 5
        // becomes 2.
        pageNum = Math.min(requestedPage, (bucketStarts.size() - 1) / PAGE_SIZE);
    }

    private static long rangeStart(MultivaluedMap<String, String> params, Collection<Map<String, Object>> apps) {
        Iterator<Map<String, Object>> first = apps.iterator();
        // Reads only the first app, which has the earliest pending time because of the sort order;
        // with no apps or a non-numeric time, the default is the current time.
        Object pendingTime = first.hasNext() ? first.next().get(StatsFields.PENDING_TIME) : null;
        return timeParam(params, "since", pendingTime instanceof Number ? ((Number) pendingTime).longValue() : System.currentTimeMillis());
    }

    /**
     * The fields that the analytic reads of each app.
     */
    public static String[] resolveScopeResultFields() {
        return new String[]{StatsFields.ID, StatsFields.STATUS, StatsFields.PENDING_TIME, StatsFields.START_TIME,
                StatsFields.FINISHED_TIME, StatsFields.DURATION};
    }

    /**
     * The fields that StatusTimeIntervalAnalytic reads of each app.
     */
    public static String[] resolveStatusTimeScopeResultFields() {
        return new String[]{StatsFields.ID, StatsFields.STATUS, StatsFields.PENDING_TIME, StatsFields.FINISHED_TIME};
    }

    /**
     * @return the page's buckets by start, each its start, end and the stats of the apps alive in it
     */
    public QueryResult execute() {
        page.clear();
        // Page n ends n pages before the newest bucket: with 60 starts, page 0 covers indexes 35
        // to 59, page 1 covers 10 to 34, and page 2 covers 0 to 9, with max keeping the lower
        // bound at 0.
        int to = bucketStarts.size() - pageNum * PAGE_SIZE;
        for (long start : bucketStarts.subList(Math.max(0, to - PAGE_SIZE), to)) {
            // Each bucket ends 1 ms before the next one starts, so buckets do not overlap.
            long end = nextBucketStart(start) - 1;
            List<Map<String, Object>> alive = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> app : apps) {
                if (isAlive(app, start, end))
                    alive.add(app);
            }
            Map<String, Object> bucket = new LinkedHashMap<String, Object>();
            bucket.put("start", start);
            bucket.put("end", end);
            bucket.putAll(getStatsMap(alive, start, end));
            page.put(String.valueOf(start), bucket);
        }
        // The total is the number of all buckets, not just those on this page.
        return new QueryResult(page, (long) bucketStarts.size());
    }

    public Map<String, Object> getSummaryStats() {
        // Covers all apps across the whole range, using the since and till fields of the base
        // class.
        return getStatsMap(apps, since, till);
    }

    public List<String> getSupportedBucketSizes() {
        return getSupportedBucketSizes(false);
    }

    public int getPageNum() {
        return pageNum;
    }

    public boolean hasMorePages() {
        // With 60 buckets, pages 0 and 1 have more (60 > 25 and 60 > 50), while page 2 does not
        // (60 > 75 is false).
        return bucketStarts.size() > (pageNum + 1) * PAGE_SIZE;
    }

    /**
     * @return each stat's largest value among the page's buckets
     */
    public Map<String, Long> getMetrics() {
        Map<String, Long> metrics = new HashMap<String, Long>();
        for (Map<String, Object> bucket : page.values()) {
            for (Map.Entry<String, Object> stat : bucket.entrySet()) {
                // start and end are skipped; every other value comes from getStatsMap as a Long,
                // so the cast holds.
                if (!"start".equals(stat.getKey()) && !"end".equals(stat.getKey()))
                    metrics.merge(stat.getKey(), (Long) stat.getValue(), Math::max);
            }
        }
        return metrics;
    }

    /**
     * @return the runs' count, how many started and finished in since to till, the count of each
     * status, and the average and largest duration (the duration field, else finished less start time)
     */
    public static Map<String, Object> getStatsMap(Collection<Map<String, Object>> runs, long since, long till) {
        Map<String, Object> stats = new LinkedHashMap<String, Object>();
        long started = 0;
        long finished = 0;
        long durations = 0;
        long durationSum = 0;
        long durationMax = 0;
        // Every status starts at 0, so the output has all eight status keys even when no run has
        // that status.
        for (Status status : Status.values())
            stats.put(status.name(), 0L);
        for (Map<String, Object> run : runs) {
            Long start = run.get(StatsFields.START_TIME) instanceof Number ? ((Number) run.get(StatsFields.START_TIME)).longValue() : null;
            Long end = run.get(StatsFields.FINISHED_TIME) instanceof Number ? ((Number) run.get(StatsFields.FINISHED_TIME)).longValue() : null;
            // started and finished count only times within since to till, both ends included,
            // while count takes every run.
            if (start != null && start >= since && start <= till)
                started++;
            if (end != null && end >= since && end <= till)
                finished++;
            String status = String.valueOf(run.get(StatsFields.STATUS));
            // A status that is not a Status name, or a missing one (which String.valueOf turns
            // into "null"), is not counted.
            if (stats.containsKey(status))
                stats.put(status, (Long) stats.get(status) + 1);
            // A duration field takes precedence over finished minus start: with start 1000,
            // finished 4000 and duration 2500, the value used is 2500.
            Long duration = start != null && end != null ? end - start : null;
            if (run.get(StatsFields.DURATION) instanceof Number)
                duration = ((Number) run.get(StatsFields.DURATION)).longValue();
            if (duration != null) {
                durations++;
                durationSum += duration;
                durationMax = Math.max(durationMax, duration);
            }
        }
        stats.put("count", (long) runs.size());
        stats.put("started", started);
        stats.put("finished", finished);
        // Long division truncates the average; the average is 0 when no run has a duration.
        stats.put("avgDuration", durations == 0 ? 0L : durationSum / durations);
        stats.put("maxDuration", durationMax);
        return stats;
    }
}
