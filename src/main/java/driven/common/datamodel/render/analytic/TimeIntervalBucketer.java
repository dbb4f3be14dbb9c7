package driven.common.datamodel.render.analytic;

import driven.common.es.query.QueryUtils;
import driven.management.meta.StatsFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Splits since to till into buckets of one interval, aligned on the user's local calendar: weeks
 * start on the user's first day, month-based intervals on the first of a month. The base interval is
 * the finest that gives at most the asked bucket count; "bucket_size" may pick a coarser one.
 */
public class TimeIntervalBucketer {
    public static final Map<String, Long> BUCKET_INTERVALS;

    static {
        Map<String, Long> intervals = new LinkedHashMap<String, Long>();
        intervals.put("minute", 60000L);
        intervals.put("hour", 3600000L);
        intervals.put("day", 86400000L);
        intervals.put("week", 7 * 86400000L);
        intervals.put("month", 30 * 86400000L);
        intervals.put("quarter", 90 * 86400000L);
        intervals.put("year", 365 * 86400000L);
        BUCKET_INTERVALS = Collections.unmodifiableMap(intervals);
    }

    protected final long since;
    protected final long till;
    private final DateTimeZone zone;
    private final int weekStartsOnDay;
    private final Map<String, Long> intervalLengths;
    private final List<String> intervals;
    private final String baseInterval;
    private final String effectiveInterval;

    public TimeIntervalBucketer(MultivaluedMap<String, String> params, long timezoneOffset, int weekStartsOnDay,
                                Map<String, Long> intervals, int bucketsNum) {
        this(timeParam(params, "since", 0L), timeParam(params, "till", System.currentTimeMillis()),
                params.getFirst("bucket_size"), timezoneOffset, weekStartsOnDay, intervals, bucketsNum);
    }

    /**
     * @return the named "since" or "till" parameter in epoch ms, or absent when it is blank
     */
    protected static long timeParam(MultivaluedMap<String, String> params, String name, long absent) {
        return StringUtils.isNotBlank(params.getFirst(name)) ? QueryUtils.getSinceOrTillDate(params.getFirst(name)).getMillis() : absent;
    }

    protected TimeIntervalBucketer(long since, long till, String bucketSize, long timezoneOffset, int weekStartsOnDay,
                                   Map<String, Long> intervals, int bucketsNum) {
        this.since = since;
        this.till = till;
        this.zone = DateTimeZone.forOffsetMillis((int) timezoneOffset);
        this.weekStartsOnDay = weekStartsOnDay;
        this.intervalLengths = intervals;
        this.intervals = new ArrayList<String>(intervals.keySet());
        String base = this.intervals.get(this.intervals.size() - 1);
        for (String interval : this.intervals) {
            if ((till - since) / intervals.get(interval) < bucketsNum) {
                base = interval;
                break;
            }
        }
        baseInterval = base;
        effectiveInterval = bucketSize != null && this.intervals.indexOf(bucketSize) > this.intervals.indexOf(base)
                ? bucketSize : base;
    }

    public static boolean isMonthBasedInterval(String interval) {
        return getMonthsCount(interval) > 0;
    }

    /**
     * @return the months in a month-based interval, 0 for the others
     */
    public static int getMonthsCount(String interval) {
        return "month".equals(interval) ? 1 : "quarter".equals(interval) ? 3 : "year".equals(interval) ? 12 : 0;
    }

    public String getBaseInterval() {
        return baseInterval;
    }

    public String getEffectiveBucketSize() {
        return effectiveInterval;
    }

    /**
     * @param all true to list the intervals finer than the base one too
     */
    public List<String> getSupportedBucketSizes(boolean all) {
        return intervals.subList(all ? 0 : intervals.indexOf(baseInterval), intervals.size());
    }

    /**
     * @return the start of the latest bucket
     */
    public Long getBucketsSince() {
        return bucketStart(till);
    }

    /**
     * @return the end of the latest bucket
     */
    public Long getBucketsTill() {
        return nextBucketStart(bucketStart(till)) - 1;
    }

    /**
     * @return the starts of the buckets from since to till, in order
     */
    protected List<Long> getBucketStarts() {
        List<Long> starts = new ArrayList<Long>();
        for (long start = bucketStart(since); start <= till; start = nextBucketStart(start))
            starts.add(start);
        return starts;
    }

    /**
     * @return whether the app's life, pending time to finished time (open while unfinished),
     * overlaps start to end
     */
    protected static boolean isAlive(Map<String, Object> app, long start, long end) {
        Object pending = app.get(StatsFields.PENDING_TIME);
        Object finished = app.get(StatsFields.FINISHED_TIME);
        return pending instanceof Number && ((Number) pending).longValue() <= end
                && (!(finished instanceof Number) || ((Number) finished).longValue() >= start);
    }

    protected long bucketStart(long time) {
        DateTime local = new DateTime(time, zone);
        switch (effectiveInterval) {
            case "minute":
                return local.minuteOfHour().roundFloorCopy().getMillis();
            case "hour":
                return local.hourOfDay().roundFloorCopy().getMillis();
            case "day":
                return local.withTimeAtStartOfDay().getMillis();
            case "week":
                return local.withTimeAtStartOfDay().minusDays((local.getDayOfWeek() - weekStartsOnDay + 7) % 7).getMillis();
            default:
                DateTime month = local.withTimeAtStartOfDay().withDayOfMonth(1);
                int months = getMonthsCount(effectiveInterval);
                return month.minusMonths((month.getMonthOfYear() - 1) % months).getMillis();
        }
    }

    protected long nextBucketStart(long start) {
        DateTime local = new DateTime(start, zone);
        return isMonthBasedInterval(effectiveInterval) ? local.plusMonths(getMonthsCount(effectiveInterval)).getMillis()
                : start + intervalLengths.get(effectiveInterval);
    }
}
