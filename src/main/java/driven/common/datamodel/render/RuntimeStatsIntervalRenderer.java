/*
 * Builds the response for a runtime-stats view of apps over time. It turns the caller's team
 * selection into entity filters, runs an app query whose result feeds RuntimeStatsIntervalAnalytic
 * to get time buckets, summary stats and paging, and picks the newest bucket as the current one
 * when apps_since or apps_till is missing. Runs within that bucket, plus optional earlier history,
 * are then loaded. A final paged table query lists the apps with team data and an access flag. One
 * queryParams map is built up and changed step by step, so later queries see the fields and bounds
 * left by earlier ones.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.datamodel.render.analytic.RuntimeStatsIntervalAnalytic;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.Query;
import driven.common.es.query.QueryUtils;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;

public class RuntimeStatsIntervalRenderer extends AllAppsRenderer {

  /**
   * One hour in milliseconds; an unfinished run whose last update is older than now minus this is
   * flagged as a zombie.
   */
  static final long ONE_HOUR_CUT_OFF = 3600000;

  /**
   * Appended to the fields already in queryParams when runs are loaded; the colon-joined entries
   * are passed on as field names like the others.
   */
  String[] app_run_fields = new String[]{
      StatsFields.DURATION,
      StatsFields.ID,
      StatsFields.NAME,
      StatsFields.TYPE,
      StatsFields.STATUS,
      "pluginVersion",
      StatsFields.PENDING_TIME,
      StatsFields.RUN_TIME,
      StatsFields.SUBMIT_TIME,
      StatsFields.START_TIME,
      StatsFields.FINISHED_TIME,
      "pendingTime:finishedTime",
      "pendingTime:runTime",
      "pendingTime:startTime",
      "pendingTime:submitTime",
      "runTime:finishedTime",
      "startTime:finishedTime",
      "startTime:runTime",
      "startTime:submitTime",
      "submitTime:finishedTime",
      "submitTime:runTime"
  };

  protected RuntimeStatsIntervalRenderer(RenderContext context, MultivaluedMap<String, String> params) {
    super(context, params);
  }

  @Override
  public Map<String, Object> doExecute(ESScopeClient client) {
    // Entities come only from the team selection below, which overwrites the "entity" parameter,
    // so a caller-supplied entity is rejected.
    if (params.containsKey("app.entity")) {
      throw new DrivenException("invalid query - entity cannot be specified from api");
    }
    Map<String, Object> finalResults = new HashMap<>();
    List<Map<String, Object>> filterTeamEntries = new ArrayList<>();
    List<String> entities = new ArrayList<>();
    List<String> excludeEntities = new ArrayList<>();
    // With no team selection the method returns at once, but fills every key the full path would
    // set so the response keeps the same shape.
    if (!processTeamSelection(client, entities, excludeEntities, filterTeamEntries)) {
      //no teams
      finalResults.put("skip_buckets", true);
      finalResults.put("table_apps_only", true);
      finalResults.put("metrics", new HashMap<>());
      addEmptyListResult("apps", finalResults);
      addEmptyListResult("buckets", finalResults);
      addEmptyListResult("bucket_runs", finalResults);
      finalResults.put("summary", new HashMap<>());
      addEmptyListResult("buckets_options", finalResults);
      finalResults.put("current_bucket", new HashMap<>());
      finalResults.put("bucket_runs_stats", new HashMap<>());
      return finalResults;
    }

    finalResults.put("teams", filterTeamEntries);

    // Paging, sort and field selection are left out here because the analytic needs its own sort
    // and fields; the table query restores them from params later.
    MultivaluedHashMap<String, String> queryParams = new MultivaluedHashMap<>();
    for (Map.Entry<String, List<String>> entry : params.entrySet()) {
      if (!entry.getKey().equals("from") && !entry.getKey().equals("sort") && !entry.getKey().equals("fields") && !entry.getKey().equals("limit")) {
        queryParams.put(entry.getKey(), entry.getValue());
      }
    }

    // put replaces any entity values copied from params, so only the team-derived lists apply.
    queryParams.put("entity", entities);
    queryParams.put("not-entity", excludeEntities);
    // mark sort because we need sorting for analytic, even if we kill it for response
    queryParams.putSingle("sort", StatsFields.PENDING_TIME);
    // On text-search errors the response holds only the teams and the errors.
    String[] textSearchErrors = handleAppTextSearch(ProcessType.app, queryParams);
    if (textSearchErrors != null) {
      finalResults.put("textSearchErrors", textSearchErrors);
      return finalResults;
    }

    String[] requiredAnalyticFields = RuntimeStatsIntervalAnalytic.resolveScopeResultFields();
    queryParams.addAll("fields", Arrays.asList(requiredAnalyticFields));

    // A bound that is present but not numeric makes Long.valueOf throw NumberFormatException.
    Long apps_since = StringUtils.isNotBlank(params.getFirst("apps_since")) ? Long.valueOf(params.getFirst("apps_since")) : null;
    Long apps_till = StringUtils.isNotBlank(params.getFirst("apps_till")) ? Long.valueOf(params.getFirst("apps_till")) : null;

    // Buckets are skipped only when the caller asks for it and gives both bounds; otherwise the
    // current bucket could not be found.
    if ((params.containsKey("skip_buckets") || params.containsKey("table_apps_only")) && apps_since != null && apps_till != null) {
      finalResults.put("skip_buckets", true);
    } else {
      ScopeQueryParameters theScopeQuery;
      // The date-range helper is used only when since or till is given.
      if (StringUtils.isNotBlank(queryParams.getFirst("since")) || StringUtils.isNotBlank(queryParams.getFirst("till"))) {
        theScopeQuery = AllAppsRenderer.handleAppDateRange(queryParams);
      } else {
        theScopeQuery = new ScopeQueryParameters(queryParams);
      }

      QueryResult result = Query.executeListQueryFromQueryParams(client, theScopeQuery);
      finalResults.put("app_total", result.getTotalHits());

      resolveAppLastUpdateTimes(client, result);

      // A missing user timezone offset counts as zero.
      long timezoneOffset = context.getUserTimezoneOffsetMS() != null ? context.getUserTimezoneOffsetMS() : 0;
      if (params.containsKey("bucket_size")) {
        queryParams.add("bucket_size", params.getFirst("bucket_size"));
      }
      if (params.containsKey("page_num")) {
        queryParams.add("page_num", params.getFirst("page_num"));
      }
      RuntimeStatsIntervalAnalytic analytic = new RuntimeStatsIntervalAnalytic(queryParams, result, timezoneOffset, context.getWeekStartsOnDay());
      QueryResult analyticResult = analytic.execute();

      finalResults.put("buckets", analyticResult.getResult().values());
      finalResults.put("summary", analytic.getSummaryStats());
      finalResults.put("bucket_sizes", analytic.getSupportedBucketSizes());
      finalResults.put("limit_bucket_size", analytic.getBaseInterval());
      finalResults.put("eff_bucket_size", analytic.getEffectiveBucketSize());
      finalResults.put("page_num", analytic.getPageNum());
      finalResults.put("hasMorePages", analytic.hasMorePages());
      finalResults.put("metrics", analytic.getMetrics());

      // If either bound is missing, both come from the bucket whose key sorts last as a String,
      // and a bucket without start or end leaves that bound null.
      if ((apps_since == null || apps_till == null) && !analyticResult.getResult().keySet().isEmpty()) {
        SortedSet<String> buckets = new TreeSet<>(analyticResult.getResult().keySet());
        Map<String, Object> mostRecentBucket = !buckets.isEmpty() ? analyticResult.getResult().get(buckets.last()) : new HashMap<>();
        apps_since = (Long) mostRecentBucket.get("start");
        apps_till = (Long) mostRecentBucket.get("end");
      }

    }

    // current_bucket may hold null bounds when buckets were skipped or none were found.
    Map<String, Object> bucketSummary = new HashMap<>();
    bucketSummary.put("start", apps_since);
    bucketSummary.put("end", apps_till);
    finalResults.put("current_bucket", bucketSummary);

    // Runs load only within both bounds; with no bucket to take them from, only the table loads.
    if (!params.containsKey("table_apps_only") && apps_since != null && apps_till != null) {
      // A blank count gives 0, which makes the history start equal apps_since, so no history runs
      // are collected.
      long histBucketsNum = !StringUtils.isBlank(params.getFirst("runs_hist_buckets_num")) ? Long.valueOf(params.getFirst("runs_hist_buckets_num")) : 0;
      loadAppRuns(finalResults, client, queryParams, apps_since, apps_till, histBucketsNum);
    } else {
      finalResults.put("table_apps_only", true);
    }

    //now tables
    boolean loadSliceRates = false;
    // sliceRate is taken out of the request's own fields list so it is not queried as a field; it
    // only turns on sparkline loading.
    if (params.containsKey("fields")) {
      if (params.get("fields").contains("sliceRate")) {
        loadSliceRates = true;
        params.get("fields").remove("sliceRate");
      }
      queryParams.put("fields", params.get("fields"));
    }
    // modified is requested here and also given to finalizeListQuery in its second set.
    addAdditionalQueryFields(queryParams, Collections.singletonList("modified"));
    if (params.containsKey("from")) {
      queryParams.put("from", params.get("from"));
    }
    // The table shows 25 apps when no limit is given.
    queryParams.putSingle("limit", params.containsKey("limit") ? params.getFirst("limit") : "25");
    if (params.containsKey("sort")) {
      queryParams.put("sort", params.get("sort"));
    }
    // with no bucket to take them from, the table keeps the requested since and till
    if (apps_since != null) queryParams.putSingle("since", "" + apps_since);
    if (apps_till != null) queryParams.putSingle("till", "" + apps_till);

    ScopeQueryParameters theScopeQuery = AllAppsRenderer.handleAppDateRange(queryParams);

    QueryResult result = Query.executeListQueryFromQueryParams(client, theScopeQuery);
    Map<String, List<Map<String, Object>>> appTeams = getTeamsByAppIDs(result.getResult().keySet(), filterTeamEntries, client);
    finalResults.put("appTeams", appTeams);

    for (Map<String, Object> appResultObj : result.getResult().values()) {
      // An app is visible if team control is off or the user is an admin; otherwise one of its
      // teams must contain the user, set appVisibility to true, or leave it unset while the
      // visibility default is true.
      boolean isAppVisible = !context.isAppAccessTeamControlled() || context.getUser().getIsAdmin();
      if (!isAppVisible) {
        for (Map<String, Object> appTeam : appTeams.get(appResultObj.get(StatsFields.ID))) {
          if (context.getUserTeamIds().contains(appTeam.get(StatsFields.ID)) || Boolean.TRUE.equals(appTeam.get("appVisibility")) || (appTeam.get("appVisibility") == null && context.getAppsVisibilityDefault())) {
            isAppVisible = true;
            break;
          }
        }
      }
      appResultObj.put("appDetailsAccess", isAppVisible);
    }

    finalizeListQuery("apps", result, finalResults, new HashSet(), new HashSet(Collections.singletonList("modified")));

    if (loadSliceRates) {
      // Sparkline range and bucket count are passed as raw strings from params; a null result
      // leaves sliceRates out.
      Map<String, Object> sparklineData = SparklineData.loadSparklineData(result.getResult().values(), params.getFirst("sparklineFrom"), params.getFirst("sparklineTo"), params.getFirst("sparklineBucketNum"), client);
      if (sparklineData != null) {
        finalResults.put("sliceRates", sparklineData);
      }
    }

    return finalResults;
  }

  /**
   * Queries runs from the history start to apps_till, flags zombies, and splits them into the
   * current bucket's runs and the earlier history runs.
   */
  private void loadAppRuns(Map<String, Object> finalResults, ESScopeClient client, MultivaluedHashMap<String, String> queryParams, long apps_since, long apps_till, long histBucketsNum) {

    // history reaches back histBucketsNum bucket lengths, but never before the requested range start
    long histRunsSince = apps_since - histBucketsNum * (apps_till - apps_since);
    if (StringUtils.isNotBlank(queryParams.getFirst("since"))) {
      long sinceWholeRange = QueryUtils.getSinceOrTillDate(params.getFirst("since")).getMillis();
      histRunsSince = histRunsSince < sinceWholeRange ? sinceWholeRange : histRunsSince;
    }

    //grab runs
    queryParams.addAll("fields", Arrays.asList(app_run_fields));
    queryParams.putSingle("since", String.valueOf(histRunsSince));
    queryParams.putSingle("till", String.valueOf(apps_till));
    // since and till are overwritten here; the table query later sets them again.
    ScopeQueryParameters theScopeQuery = AllAppsRenderer.handleAppDateRange(queryParams);
    Collection<Map<String, Object>> bucketRuns = new ArrayList<>();
    Collection<Map<String, Object>> histBucketRuns = new ArrayList<>();
    QueryResult result = Query.executeListQueryFromQueryParams(client, theScopeQuery);

    resolveAppLastUpdateTimes(client, result);

    // The cut-off is taken once, so every run in this call is judged against the same moment.
    long zombieAppsCutOff = System.currentTimeMillis() - ONE_HOUR_CUT_OFF;

    for (Map<String, Object> appRun : result.getResultOrderedFlat().values()) {
      // A run's latest time is its finished time or, if that is absent or zero, its last update
      // time; only such unfinished runs can be zombies.
      long latestTime = getNumberOrDefault(appRun.get(StatsFields.FINISHED_TIME), 0L).longValue();
      boolean zombie = false;
      if (latestTime == 0) {
        latestTime = getNumberOrDefault(appRun.get(StatsFields.LAST_UPDATE_TIME), 0L).longValue();
        if (latestTime < zombieAppsCutOff) {
          zombie = true;
        }
      }
      appRun.put("zombie", zombie);
      // The zombie flag is set before this check, but runs ending before the history start are
      // left out of both lists.
      if (latestTime < histRunsSince) {
        continue;
      }
      long startTime = getNumberOrDefault(appRun.get(StatsFields.START_TIME), 0L).longValue();

      // A run goes into history only when a history window exists and it started before the
      // bucket; if it also ends after apps_since it lands in both lists, e.g. start 900, end 1500,
      // bucket 1000 to 2000.
      if (histRunsSince != apps_since && startTime < apps_since) {
        histBucketRuns.add(appRun);
      }
      if (latestTime > apps_since) {
        bucketRuns.add(appRun);
      }
    }

    // Stats cover only the bucket's runs, using the bucket bounds.
    finalResults.put("bucket_runs_stats", RuntimeStatsIntervalAnalytic.getStatsMap(bucketRuns, apps_since, apps_till));
    finalResults.put("bucket_runs", bucketRuns);

    finalResults.put("hist_bucket_runs", histBucketRuns);
  }

}
