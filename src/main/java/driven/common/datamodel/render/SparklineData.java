/*
 * Builds per-app histograms of slice start times over a range split into equal buckets. One list
 * query fetches every slice whose parent is among the given apps. Slices that start outside from
 * to to are skipped, and each remaining slice adds one to the counter of each requested parent
 * app, in the bucket its start time falls in.
 */
package driven.common.datamodel.render;

import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.Query;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

/**
 * Slice rates of apps: how many of each app's slices started in each of equal buckets of a range.
 */
public class SparklineData {

    /**
     * @return app id to its slice start counts per bucket of from to till; null unless the range and
     * the bucket number are all given
     */
    public static Map<String, Object> loadSparklineData(Collection<Map<String, Object>> apps, String from, String to,
                                                        String bucketNum, ESScopeClient client) {
        // All three values must be non-blank; they are then parsed as numbers, so non-numeric text
        // throws NumberFormatException.
        if (StringUtils.isBlank(from) || StringUtils.isBlank(to) || StringUtils.isBlank(bucketNum))
            return null;
        long since = Long.parseLong(from);
        long till = Long.parseLong(to);
        int buckets = Integer.parseInt(bucketNum);
        Map<String, Object> rates = new HashMap<String, Object>();
        for (Map<String, Object> app : apps)
            rates.put((String) app.get(StatsFields.ID), new long[buckets]);
        // With no apps, the slice query is not sent.
        if (rates.isEmpty())
            return rates;

        MultivaluedMap<String, String> sliceParams = new MultivaluedHashMap<String, String>();
        sliceParams.putSingle(StatsFields.TYPE, ProcessType.slice.name());
        sliceParams.putSingle("parent-id", StringUtils.join(rates.keySet(), ","));
        sliceParams.putSingle("parent-type", ProcessType.app.name());
        sliceParams.add("fields", StatsFields.START_TIME);
        sliceParams.add("fields", InfoFields.PARENTS);
        for (Map<String, Object> slice : Query.executeListQueryFromParams(client, sliceParams).getResult().values()) {
            Number start = (Number) slice.get(StatsFields.START_TIME);
            if (start == null || start.longValue() < since || start.longValue() > till)
                continue;
            // The range spans till-since+1 ms with both ends included; with since 0, till 99 and 4
            // buckets, a start of 99 gives 99*4/100 = 3 (the last bucket) and a start of 25 gives
            // 1.
            int bucket = (int) ((start.longValue() - since) * buckets / (till - since + 1));
            for (Map<String, Object> parent : (List<Map<String, Object>>) slice.get(InfoFields.PARENTS)) {
                // A slice adds one for each of its parents that is a requested app, so each such
                // app is counted once per slice.
                if (ProcessType.app.name().equals(parent.get(StatsFields.TYPE)) && rates.containsKey(parent.get(StatsFields.ID)))
                    ((long[]) rates.get(parent.get(StatsFields.ID)))[bucket]++;
            }
        }
        return rates;
    }
}
