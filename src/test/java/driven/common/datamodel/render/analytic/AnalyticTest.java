/*
 * Tests TimeIntervalBucketer and RuntimeStatsIntervalAnalytic.getStatsMap directly, without a
 * search client. bucketer builds the parameter map from since, a fixed till of TILL and an
 * optional bucket_size, together with a time-zone offset in milliseconds and a week-start day. The
 * assertions check which bucket size is chosen, how the bucket containing TILL aligns to the
 * user's calendar, and how runs in a range are counted and timed.
 */
package driven.common.datamodel.render.analytic;

import driven.common.util.MultivaluedHashMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AnalyticTest {
    /**
     * Milliseconds in a day.
     */
    static final long DAY = 86400000L;
    // Thursday 2026-05-14 10:30 UTC
    static final long TILL = new DateTime(2026, 5, 14, 10, 30, DateTimeZone.UTC).getMillis();

    /**
     * bucketSize null leaves bucket_size out, so the bucketer picks a size itself. timezoneOffset
     * is in milliseconds, and weekStart is a Joda day number (1 = Monday).
     */
    static TimeIntervalBucketer bucketer(long since, String bucketSize, long timezoneOffset, int weekStart) {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<String, String>();
        params.putSingle("since", String.valueOf(since));
        params.putSingle("till", String.valueOf(TILL));
        if (bucketSize != null)
            params.putSingle("bucket_size", bucketSize);
        return new TimeIntervalBucketer(params, timezoneOffset, weekStart, TimeIntervalBucketer.BUCKET_INTERVALS, 100);
    }

    @Test
    public void baseIntervalIsTheFinestWithinTheBucketCount() {
        // 3 days are 72 hours and get "hour"; 5 days are 120 hours and move up to "day".
        assertEquals("hour", bucketer(TILL - 3 * DAY, null, 0, 1).getEffectiveBucketSize());
        assertEquals("day", bucketer(TILL - 5 * DAY, null, 0, 1).getEffectiveBucketSize());
        assertEquals("week", bucketer(TILL - 3 * DAY, "week", 0, 1).getEffectiveBucketSize());
        // A requested "minute" over 3 days (4320 minutes) is coarsened to "hour", while a coarser
        // "week" is kept.
        assertEquals("hour", bucketer(TILL - 3 * DAY, "minute", 0, 1).getEffectiveBucketSize());
        // Over about 3000 days only "quarter" and "year" remain supported.
        assertEquals(Arrays.asList("quarter", "year"), bucketer(TILL - 100 * 30 * DAY, null, 0, 1).getSupportedBucketSizes(false));
    }

    @Test
    public void bucketsAlignOnTheUsersCalendar() {
        // a day at UTC+2 starts at 22:00 UTC the day before
        TimeIntervalBucketer day = bucketer(TILL - 5 * DAY, null, 2 * 3600000L, 1);
        // TILL is 12:30 local at UTC+2, so the day bucket containing it runs from 22:00 UTC the
        // day before through one day minus a millisecond.
        assertEquals(new DateTime(2026, 5, 13, 22, 0, DateTimeZone.UTC).getMillis(), (long) day.getBucketsSince());
        assertEquals(day.getBucketsSince() + DAY - 1, (long) day.getBucketsTill());

        // TILL falls on a Thursday, so a week that starts on Wednesday begins at midnight the day
        // before.
        TimeIntervalBucketer week = bucketer(TILL - 5 * DAY, "week", 0, DateTimeConstants.WEDNESDAY);
        assertEquals(new DateTime(2026, 5, 13, 0, 0, DateTimeZone.UTC).getMillis(), (long) week.getBucketsSince());

        // The quarter containing TILL runs from the start of April to one millisecond before the
        // start of July.
        TimeIntervalBucketer quarter = bucketer(TILL - 5 * DAY, "quarter", 0, 1);
        assertEquals(new DateTime(2026, 4, 1, 0, 0, DateTimeZone.UTC).getMillis(), (long) quarter.getBucketsSince());
        assertEquals(new DateTime(2026, 7, 1, 0, 0, DateTimeZone.UTC).getMillis() - 1, (long) quarter.getBucketsTill());
    }

    @Test
    public void statsCountRunsInTheRangeAndTheirDurations() {
        // Range 100..300: "started" counts start times 100 and 200 (2), "finished" counts only 250
        // (1). avgDuration 650 matches (300 + 1000) / 2, with the first run's duration taken as
        // 400 - 100 and the running one left out.
        Map<String, Object> stats = RuntimeStatsIntervalAnalytic.getStatsMap(Arrays.asList(
                run("SUCCESSFUL", 100L, 400L, null),
                run("FAILED", 0L, 250L, 1000L),
                run("RUNNING", 200L, null, null)), 100, 300);

        assertEquals(3L, stats.get("count"));
        assertEquals(2L, stats.get("started"));
        assertEquals(1L, stats.get("finished"));
        assertEquals(1L, stats.get("FAILED"));
        assertEquals(650L, stats.get("avgDuration"));
        assertEquals(1000L, stats.get("maxDuration"));
    }

    private static Map<String, Object> run(String status, Long start, Long finished, Long duration) {
        // Null start, finish or duration values are stored as-is, standing for a run that has not
        // finished or has no recorded duration.
        Map<String, Object> run = new HashMap<String, Object>();
        run.put("status", status);
        run.put("startTime", start);
        run.put("finishedTime", finished);
        run.put("duration", duration);
        return run;
    }
}
