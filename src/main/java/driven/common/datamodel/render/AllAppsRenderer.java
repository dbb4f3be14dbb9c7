/*
 * Builds the response for the application list view by querying the scope store through the given
 * client and assembling a map of named result sections. doExecute first resolves team selection
 * and returns empty placeholders when that fails. Otherwise it copies "app."-prefixed request
 * parameters into query parameters, narrows the date window and, outside export and frequency-only
 * modes, computes status-time buckets and the current bucket window. The final apps query then
 * supplies the apps list, optional frequency aggregations, team memberships, sparkline rates, last
 * update times and per-app access flags. The client is closed in a finally block when doExecute
 * returns or throws.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.datamodel.render.analytic.RuntimeStatsIntervalAnalytic;
import driven.common.datamodel.render.analytic.StatusTimeIntervalAnalytic;
import driven.common.datamodel.render.analytic.TimeIntervalBucketer;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.Query;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.entity.Team;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;
import driven.management.scope.AppMeta;
import driven.management.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.joda.time.Instant;
import org.joda.time.MutableDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllAppsRenderer extends Renderer {
    static final Logger LOG = LoggerFactory.getLogger(AllAppsRenderer.class);


    /**
     * Only forwards the context and raw request parameters to Renderer; all work happens in
     * doExecute.
     */
    protected AllAppsRenderer(RenderContext context, MultivaluedMap<String, String> params) {
        super(context, params);

    }

    /**
     * Which keys appear in the returned map depends on the mode flags export,
     * frequency_fields_only and table_apps_only in params; the client is closed before this
     * returns, so the caller cannot reuse it.
     */
    @Override
    public Map<String, Object> doExecute(ESScopeClient client) {
        try {
            // Entity filters come from team selection below, so a caller-supplied app.entity is
            // rejected with DrivenException rather than merged.
            if (params.containsKey("app.entity"))
                throw new DrivenException("invalid query - entity cannot be specified from api");
            Map<String, Object> finalResults = new HashMap<String, Object>();

            List<String> entities = new ArrayList<String>();
            List<String> excludeEntities = new ArrayList<String>();
            List<Map<String, Object>> filterTeamEntries = new ArrayList<Map<String, Object>>();

            // On a false return from processTeamSelection, the response still carries every
            // section the view reads: empty apps, teams built from Team.EMPTY, empty rate,
            // frequency and bucket maps, and a zero total.
            if (!processTeamSelection(client, entities, excludeEntities, filterTeamEntries)) {
                addEmptyListResult("apps", finalResults);
                finalResults.put("teams", makeResultTeamsList(client, Collections.singletonList(Team.EMPTY)));
                finalResults.put("frequencyFieldsValues", new HashMap());
                finalResults.put("app_rates", new HashMap());
                finalResults.put("app_total", 0);
                finalResults.put("current_bucket", new HashMap());

                return finalResults;
            }
            finalResults.put("teams", filterTeamEntries);

            MultivaluedMap<String, String> appParams = new MultivaluedHashMap<String, String>();
            // Strips the "app." prefix, so app.since=123 becomes since=123 in appParams;
            // unprefixed parameters stay only in params and steer the rendering modes.
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                if (entry.getKey().startsWith("app."))
                    appParams.put(entry.getKey().substring("app.".length()), entry.getValue());
            }
            // The team-derived entity lists are set after copying, so they replace any copied
            // entity values.
            appParams.put("entity", entities);
            appParams.put("not-entity", excludeEntities);

            // A non-null array of text search errors ends processing early, and the response
            // carries only the teams and these errors.
            String[] textSearchErrors = handleAppTextSearch(ProcessType.app, appParams);
            if (textSearchErrors != null) {
                finalResults.put("textSearchErrors", textSearchErrors);
                return finalResults;
            }
            // apps_since and apps_till are epoch milliseconds of an explicit window; a non-numeric
            // value makes Long.valueOf throw NumberFormatException out of doExecute.
            Long apps_since = StringUtils.isNotBlank(params.getFirst("apps_since")) ? Long.valueOf(params.getFirst
                    ("apps_since")) : null;
            Long apps_till = StringUtils.isNotBlank(params.getFirst("apps_till")) ? Long.valueOf(params.getFirst
                    ("apps_till")) : null;

            // Without since the filter range starts at epoch 0, and without till it ends at the
            // current instant; these bounds clamp the paging window later.
            Instant dateFilterRangeStart = StringUtils.isNotBlank(appParams.getFirst("since")) ? QueryUtils
                    .getSinceOrTillDate(appParams.getFirst("since")) : new Instant(0L);
            Instant dateFilterRangeEnd = StringUtils.isNotBlank(appParams.getFirst("till")) ? QueryUtils
                    .getSinceOrTillDate(appParams.getFirst("till")) : Instant.now();


            // Export removes limit and from from the apps query, and no buckets are computed.
            boolean export = params.containsKey("export");
            if (export) {
                appParams.remove("limit");
                appParams.remove("from");
            } else if (params.containsKey("frequency_fields_only")) {
                // do not pull application data, just the requested frequency aggregations
                appParams.putSingle("limit", "0");
                appParams.remove("from");
            } else {
                // Offset in milliseconds, 0 when the context has none, handed to both the bucketer
                // and the status-time analytic.
                long timezoneOffset = context.getUserTimezoneOffsetMS() != null ? context.getUserTimezoneOffsetMS()
                        : 0;


                // With table_apps_only and both explicit window bounds, only skip_buckets is
                // flagged, and current_bucket echoes the request's own window.
                if (params.containsKey("table_apps_only") && apps_since != null && apps_till != null) {
                    finalResults.put("skip_buckets", true);
                } else {

                    // no dates available - adjusting to min pending time
                    if (StringUtils.isBlank(appParams.getFirst("since")) || "0".equals
                            (appParams.getFirst("since"))) {
                        // The copy has no limit or from, so the min aggregation sees all matching
                        // apps; the min pending time minus one millisecond (for example, 1000
                        // becomes 999) then becomes since, placing the bound just before the
                        // earliest pending time.
                        MultivaluedMap<String, String> minPendingTimeParams = new MultivaluedHashMap<String, String>();
                        minPendingTimeParams.putAll(appParams);
                        minPendingTimeParams.remove("limit");
                        minPendingTimeParams.remove("from");
                        ScopeQueryParameters queryParams;

                        // Range parsing runs only when since or till is present; a since of "0"
                        // counts as present here.
                        if (StringUtils.isNotBlank(minPendingTimeParams.getFirst("since")) ||
                                StringUtils
                                        .isNotBlank(minPendingTimeParams.getFirst("till"))) {
                            queryParams = handleAppDateRange(minPendingTimeParams);
                        } else {
                            queryParams = new ScopeQueryParameters(minPendingTimeParams);
                        }
                        Map<String, AbstractAggregationBuilder> minPendingTime = new HashMap<String, AbstractAggregationBuilder>();
                        minPendingTime.put(StatsFields.PENDING_TIME, AggregationBuilders.min(StatsFields.PENDING_TIME)
                                .field(StatsFields.PENDING_TIME));
                        // Aggregation results are keyed by the names in minPendingTime, so
                        // PENDING_TIME is used both to find the result and to read the min value.
                        Map<String, QueryResult> resultsMap = client.findAllInstances(queryParams, minPendingTime,
                                true);
                        Map<String, Map<String, Object>> minP = resultsMap.get(StatsFields.PENDING_TIME).getResult();
                        Number min = (Number) minP.get(StatsFields.PENDING_TIME).get(StatsFields.PENDING_TIME);
                        // A null min leaves since and the range start unchanged.
                        if (min != null) {
                            appParams.putSingle("since", "" + (min.longValue() - 1L));
                            dateFilterRangeStart = new Instant(min.longValue() - 1L);
                        }
                    }

                    // Caps the look-back at 240 months (20 years) before the range end; for
                    // example, with no since the start is epoch 0 and moves to the range end minus
                    // 20 years.
                    MutableDateTime forcedLimit = dateFilterRangeEnd.toMutableDateTime();
                    forcedLimit.addMonths(-240);
                    if (dateFilterRangeStart.isBefore(forcedLimit)) {
                        dateFilterRangeStart = forcedLimit.toInstant();
                        appParams.putSingle("since", "" + dateFilterRangeStart.getMillis());
                    }

                    // All four st_ paging parameters must be present for paging; otherwise a
                    // bucketed window is computed only when apps_since or apps_till is missing.
                    if (StringUtils.isNotBlank(params.getFirst("st_paging_to")) &&
                            StringUtils.isNotBlank(params.getFirst("st_current_start")) &&
                            StringUtils.isNotBlank(params.getFirst("st_current_end")) &&
                            StringUtils.isNotBlank(params.getFirst("st_selection_size"))) {

                        // we received a seed value for the paging operation
                        // we shift the stating point along the time axis based on the paging parameters

                        Long sizeMillis = (!StringUtils.isNumeric(params.getFirst("st_selection_size"))) ?
                                TimeIntervalBucketer.BUCKET_INTERVALS.get(params.getFirst("st_selection_size")) :
                                Long.valueOf(params.getFirst("st_selection_size"));
                        // st_selection_size is either a raw millisecond length or a key into
                        // BUCKET_INTERVALS; end moves one millisecond past st_current_end, so
                        // start 0 and end 999 give a length of 1000, matching a full 1000 ms
                        // bucket.
                        MutableDateTime start = new MutableDateTime(Long.valueOf(params.getFirst("st_current_start")));
                        MutableDateTime end = new MutableDateTime(Long.valueOf(params.getFirst("st_current_end")));
                        end.add(1L);

                        // A partial first bucket is detected when a month-based interval does not
                        // start at midnight or a fixed interval is shorter than sizeMillis, and
                        // only when that bucket begins at or before the range start.
                        if (((TimeIntervalBucketer.isMonthBasedInterval(params.getFirst("st_selection_size")) &&
                                start.getMillisOfDay() != 0) ||
                                (!TimeIntervalBucketer.isMonthBasedInterval(params.getFirst("st_selection_size")) &&
                                        (end.getMillis() - start.getMillis() < sizeMillis))) && start.getMillis() <=
                                dateFilterRangeStart.getMillis()) {
                            // if due to rounding the end of the intervals to a logical start date, we got an odd
                            // length period to begin with - we'll get the latest full bucket
                            if (TimeIntervalBucketer.isMonthBasedInterval(params.getFirst("st_selection_size")))
                                end.addMonths(-TimeIntervalBucketer.getMonthsCount(params.getFirst("st_selection_size")));
                            else end.add(-sizeMillis);
                            // start and end now refer to the same MutableDateTime, so the next
                            // start.add or start.addMonths also moves end until end is reassigned
                            // inside the loop.
                            start = end;
                        }
                        //compute dates which are lagging by one interval from the current dates.
                        String pagingTo = params.getFirst("st_paging_to");
                        // first and prev move backward and any other value moves forward, one
                        // interval per pass.
                        int direction = ("prev".equals(pagingTo) || "first".equals(pagingTo)) ? -1 : 1;

                        // Each pass rebuilds end as start plus one interval minus one millisecond;
                        // with sizeMillis 3600000 and start 7200000 moving forward, start becomes
                        // 10800000 and end becomes 14399999.
                        do {
                            if (TimeIntervalBucketer.isMonthBasedInterval(params.getFirst("st_selection_size"))) {
                                start.addMonths(direction * TimeIntervalBucketer.getMonthsCount(params.getFirst("st_selection_size")));
                                end = new MutableDateTime(start.getMillis());
                                end.addMonths(TimeIntervalBucketer.getMonthsCount(params.getFirst("st_selection_size")));
                                end.add(-1L);
                            } else {
                                start.add(direction * sizeMillis);
                                end = new MutableDateTime(start.getMillis());
                                end.add(sizeMillis - 1L);
                            }
                            // if the new interval falls within the bucket limits (deals with duplicate fetching)
                            // then we need to keep shifting
                        } while (!("prev".equals(pagingTo) || "next".equals(pagingTo)) && start.isAfter
                                (dateFilterRangeStart) && end.isBefore(dateFilterRangeEnd));
                        // prev and next shift exactly once, while other values such as first keep
                        // shifting until the window touches or crosses a range edge; the result is
                        // then clamped into the filter range.
                        apps_since = (start.isBefore(dateFilterRangeStart) ? dateFilterRangeStart :
                                (start.isAfter(dateFilterRangeEnd) ? dateFilterRangeEnd : start)).getMillis();
                        apps_till = (end.isAfter(dateFilterRangeEnd) ? dateFilterRangeEnd :
                                (end.isBefore(dateFilterRangeStart) ? dateFilterRangeStart : end)).getMillis();
                    } else if (apps_since == null || apps_till == null) {
                        // apps since and till didn't arrive with parameters, lets create the right ones
                        MultivaluedMap<String, String> appBucketsParams = new MultivaluedHashMap<String, String>();
                        // A separate copy keeps this count query's since, till, limit, from and
                        // sort overrides out of appParams.
                        appBucketsParams.putAll(appParams);

                        // The bucketer gets the copied params, the timezone offset, the week start
                        // day, the interval table and a bucket count of st_buckets_num or 100, and
                        // supplies the window bounds.
                        TimeIntervalBucketer bucketer = new TimeIntervalBucketer(appBucketsParams, timezoneOffset, context
                                .getWeekStartsOnDay(), TimeIntervalBucketer.BUCKET_INTERVALS,
                                params.containsKey("st_buckets_num") ? Integer.valueOf(params.getFirst("st_buckets_num")) : 100);
                        apps_since = bucketer.getBucketsSince();
                        apps_till = bucketer.getBucketsTill();

                        // now we have the min and max times for the applications to be fetched
                        // we'll need to grab the apps info. assuming no frequency fields are currently used,
                        // we use the getting the whole list of apps related to the current query here
                        // This will give us the totals for the pager
                        // want to avoid the sorting and slicing for efficiency (all you need is the number of
                        // hits
                        // will be OK i fwe don't send the app records later)
                        // Count-only query: limit 0 with no paging or sort. Its total hits feed
                        // the pager as app_total.
                        appBucketsParams.putSingle("since", "" + apps_since);
                        appBucketsParams.putSingle("till", "" + apps_till);
                        appBucketsParams.putSingle("limit", "0");
                        appBucketsParams.remove("from");
                        appBucketsParams.remove("sort");
                        ScopeQueryParameters theScopeQuery = handleAppDateRange(appBucketsParams);
                        QueryResult result = Query.executeListQueryFromQueryParams(client, theScopeQuery);
                        finalResults.put("app_total", result.getTotalHits());
                    }

                    // Whichever path set them, the window bounds now replace since and till for
                    // both the status-time query and the final apps query.
                    appParams.putSingle("since", "" + apps_since);
                    appParams.putSingle("till", "" + apps_till);

                    // Status-time data is fetched without from, sort or limit, so every app in the
                    // window reaches the analytic.
                    MultivaluedMap<String, String> statusTimeParams = new MultivaluedHashMap<String, String>();
                    statusTimeParams.putAll(appParams);
                    statusTimeParams.remove("from");
                    statusTimeParams.remove("sort");
                    statusTimeParams.remove("limit");

                    // An explicit st_bucket_size is forwarded as bucket_size alongside the query
                    // parameters the analytic receives.
                    if (params.containsKey("st_bucket_size")) {
                        statusTimeParams.add("bucket_size", params.getFirst("st_bucket_size"));
                    }
                    // Adds the fields the runtime-stats analytic needs to the fields the query
                    // requests.
                    String[] requiredAnalyticFields = RuntimeStatsIntervalAnalytic.resolveStatusTimeScopeResultFields();
                    addAdditionalQueryFields(statusTimeParams, Arrays.asList(requiredAnalyticFields));

                    ScopeQueryParameters theScopeQuery = handleAppDateRange(statusTimeParams);

                    QueryResult result = Query.executeListQueryFromQueryParams(client, theScopeQuery);
                    // Last update times are resolved on the status-time rows before they are
                    // bucketed.
                    resolveAppLastUpdateTimes(client, result);

                    StatusTimeIntervalAnalytic analytic = new StatusTimeIntervalAnalytic(statusTimeParams, timezoneOffset,
                            context.getWeekStartsOnDay(), TimeIntervalBucketer.BUCKET_INTERVALS, params.containsKey("st_buckets_num") ?
                            Integer.valueOf(params.getFirst("st_buckets_num")) : 100);

                    // Bucketing runs over every returned row, and the analytic result is stored
                    // under status_time_intervals.
                    analytic.populateBuckets(result.getResult().values());
                    QueryResult analyticResult = analytic.getResult();

                    finalizeListQuery("status_time_intervals", analyticResult, finalResults);

                    finalResults.put("st_eff_bucket_size", analytic.getEffectiveBucketSize());
                    finalResults.put("st_bucket_sizes", analytic.getSupportedBucketSizes(false));
                    // st_has_before and st_has_after report whether the filter range extends
                    // beyond the current window on either side.
                    finalResults.put("st_has_before", dateFilterRangeStart.isBefore(apps_since));
                    finalResults.put("st_has_after", dateFilterRangeEnd.isAfter(apps_till));
                }
                // current_bucket echoes the window, which in the table_apps_only case is the
                // request's own apps_since and apps_till.
                Map<String, Object> bucketSummary = new HashMap<String, Object>();
                bucketSummary.put("start", apps_since);
                bucketSummary.put("end", apps_till);
                finalResults.put("current_bucket", bucketSummary);
            }
            // Export still limits its query to the apps_since and apps_till window when both were
            // given.
            if (export && apps_since != null && apps_till != null) {
                appParams.putSingle("since", "" + apps_since);
                appParams.putSingle("till", "" + apps_till);
            }
            // Extra fields requested for every app row: plugin version, source and modified.
            addAdditionalQueryFields(appParams, Arrays.asList("pluginVersion", "drivenOriginalSource", "modified"));

            ScopeQueryParameters queryParams;
            if (StringUtils.isNotBlank(appParams.getFirst("since"))
                    || StringUtils.isNotBlank(appParams.getFirst("till"))) {
                queryParams = handleAppDateRange(appParams);
            } else {
                queryParams = new ScopeQueryParameters(appParams);
            }
            // Frequency aggregations are built only for the regular view; with table_apps_only or
            // export, filterFieldsAggs stays null.
            List<String> freqFieldsList = params.get("frequencyFields");
            Map<String, AbstractAggregationBuilder> filterFieldsAggs =
                    (freqFieldsList != null && !params.containsKey("table_apps_only") && !params.containsKey("export") ?
                            createFieldsAggs(freqFieldsList, params.containsKey("freq_no_no_tags"), client) : null);

            Map<String, QueryResult> resultsMap = Query.executeListQueryFromQueryParamsWithAggregates(client,
                    queryParams, filterFieldsAggs);

            // The apps list sits under DEFAULT_RESULT, and any further entries are aggregation
            // results, hence the size check.
            QueryResult appsQueryResult = resultsMap.get(ESScopeClient.DEFAULT_RESULT);
            if (resultsMap.size() > 1) {
                Map<String, Object> filterFieldsResults = handleFrequencyValues(resultsMap, freqFieldsList);
                // The combined team,status frequency result is post-processed to resolve team
                // names.
                if (filterFieldsResults.containsKey("team,status"))
                    resolveTeamNamesForTeamStatusFreqResult(filterFieldsResults, client);
                finalResults.put("frequencyFieldsValues", filterFieldsResults);
            }

            Set<String> resultAppIds = appsQueryResult.getResult().keySet();

            if (export) {
                // In export, teams are attached only when the requested fields include team; each
                // app gets a list of team names, and apps without a team entry get no team field.
                if (params.containsKey("export") && appParams.containsKey("fields")
                        && appParams.get("fields").contains("team")) {
                    //load apps teams data
                    Map<String, List<Map<String, Object>>> appTeams = getTeamsByAppIDs(resultAppIds,
                            filterTeamEntries, client);
                    for (Map.Entry<String, Map<String, Object>> appResultObj : appsQueryResult.getResult().entrySet()) {
                        if (appTeams.get(appResultObj.getKey()) != null) {
                            List<String> teams = new ArrayList<String>();
                            for (Map<String, Object> team : appTeams.get(appResultObj.getKey())) {
                                teams.add((String) team.get("name"));
                            }
                            appResultObj.getValue().put("team", teams);
                        }
                    }
                }
            } else {
                //load apps teams data
                Map<String, List<Map<String, Object>>> appTeams = getTeamsByAppIDs(resultAppIds, filterTeamEntries,
                        client);
                // The regular view returns team memberships keyed by app id and reuses them below
                // for access checks.
                finalResults.put("appTeams", appTeams);
                Map<String, Object> sparklineData = SparklineData.loadSparklineData(appsQueryResult.getResult()
                        .values(), params.getFirst("sparklineFrom"), params.getFirst("sparklineTo"), params
                        .getFirst("sparklineBucketNum"), client);
                // Sparkline rates are added only when loadSparklineData returns non-null.
                if (sparklineData != null) finalResults.put("sliceRates", sparklineData);

                //load apps last update time
                Map<String, Object> lastUpdateResult = client.getAppsLastUpdateTime(new ArrayList<String>(resultAppIds));
                // Each app row is enriched in place: the obsolete plugin flag via AppMeta, a
                // truncated name, and the last update time read from the nested map keyed by app
                // id, or null when that id has no entry.
                for (Map<String, Object> appResultObj : appsQueryResult.getResult().values()) {
                    AppMeta app = new AppMeta(appResultObj);
                    VersionUtil.setIsObsoletePluginData(app);
                    appResultObj.put(InfoFields.NAME, truncateStringProperty((String) appResultObj.get(InfoFields.NAME)));
                    appResultObj.put(StatsFields.LAST_UPDATE_TIME, lastUpdateResult.get(appResultObj.get(StatsFields.ID)) != null ? (Long) ((Map)
                            ((Map) lastUpdateResult.get(appResultObj.get(StatsFields.ID)))
                                    .get(StatsFields.LAST_UPDATE_TIME)).get(StatsFields.LAST_UPDATE_TIME) : null);

                    // check whether the user has access to this app or not
                    boolean isAppVisible = !context.isAppAccessTeamControlled() || context.getUser().getIsAdmin();
                    // When access is team-controlled and the user is not an admin, an app becomes
                    // visible if any of its teams is one of the user's teams, is marked visible,
                    // or has no visibility flag while the default allows visibility.
                    if (!isAppVisible) {
                        for (Map<String, Object> appTeam : appTeams.get(appResultObj.get(StatsFields.ID))) {
                            if (context.getUserTeamIds().contains(appTeam.get(StatsFields.ID))
                                    || Boolean.TRUE.equals(appTeam.get("appVisibility"))
                                    || (appTeam.get("appVisibility") == null && context.getAppsVisibilityDefault())) {
                                isAppVisible = true;
                                break;
                            }
                        }
                    }
                    appResultObj.put("appDetailsAccess", isAppVisible);
                }
            }

            // The apps section is finalized with an empty first set and modified in the second
            // set.
            finalizeListQuery("apps", appsQueryResult, finalResults, new HashSet<String>(), new HashSet<String>(
                    Arrays.asList("modified")));

            return finalResults;
        } finally {
            // The finally block also covers the early returns above and any exception thrown on
            // the way.
            client.close();
        }

    }

}
