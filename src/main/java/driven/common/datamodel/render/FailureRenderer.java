package driven.common.datamodel.render;

import com.google.common.collect.Lists;

import driven.common.cascading.Status;
import driven.common.datamodel.errors.FailureDetail;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.Query;
import driven.common.es.query.QueryUtils;
import driven.common.es.response.QueryResult;
import driven.common.util.DebugFlags;
import driven.common.util.MultivaluedHashMap;
import driven.management.json.diagnostics.Diagnostics;
import driven.management.json.diagnostics.DiagnosticsParser;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.meta.SliceKind;
import driven.management.meta.StatsFields;
import driven.management.scope.ScopeMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FilteredQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single class for rendering all failure info, using all combinations of stacktraces available from api calls
 */
public class FailureRenderer {

  /**
   * Holds the root-level failure contents; set only when some level in appendMostRelevantFailure
   * had failure contents.
   */
  public static final String FAILURE_DETAIL_ATTRIB = "failureDetail";
  /**
   * name to set the last failed process type on.  this is strictly informational.
   */
  public static final String FAILURE_PROCESS_ATTRIB = "failureProcess";
  public static final String APP_FAILURE_INFO_ATTRIB = "appFailureDetail";
  public static final String SLICE_FAILURE_INFO_ATTRIB = "sliceFailureDetail";
  public static final String NODE_FAILURE_INFO_ATTRIB = "nodeFailureDetail";
  public static final String FLOW_FAILURE_INFO_ATTRIB = "flowFailureDetail";
  public static final String CHILD_FAILURE_DETAILS = "childFailureDetail";

  protected DebugFlags debugFlags = DebugFlags.DEFAULT;
  protected Logger LOG = LoggerFactory.getLogger(getClass());

  /**
   * @param debugFlags flags to use; null keeps the defaults
   */
  protected FailureRenderer(DebugFlags debugFlags) {
    if (debugFlags != null)
      this.debugFlags = debugFlags;
  }

  /**
   * gets failure details for all levels for which we have failure details
   *
   * @param client
   * @param appId
   * @param stepsResult
   * @param combinedResults
   */
  protected void appendAllFailureDetails(ESScopeClient client, String appId, QueryResult stepsResult, Map<String, Object> combinedResults) {

    Set<String> failedIds = new HashSet<String>();
    /**
     * id values to process level representing it
     */
    Map<String, String> failedProcessLevels = new HashMap<String, String>();
    // Ends up holding the type of the last failed item seen, and that one type is used for the
    // child lookup of every failed id.
    String processTypeName = null;
    try {

      // collect the ids of the failed items

      for (Map<String, Object> o : stepsResult.getResult().values()) {

        ScopeMeta scopeMeta = new ScopeMeta(o);
        if (Status.FAILED.toString().equals(scopeMeta.getStringAttribute(StatsFields.STATUS))) {
          String failedItemId = scopeMeta.getStringAttribute(StatsFields.ID);
          failedIds.add(failedItemId);
          processTypeName = String.valueOf(scopeMeta.objMap.get(CascadingFields.TYPE));
          failedProcessLevels.put(failedItemId, processTypeName);
        }
      }

      // With no failed ids the method returns here, so the child failure lookup below is skipped
      // as well.
      if (failedIds.size() == 0) {
        LOG.error("no failed ids available to look up details");
        return;
      }

      // An exception here is only logged, and the child lookup below still runs.
      appendMostRelevantFailure(client, appId, failedIds, combinedResults);

    } catch (Throwable throwable) {

      LOG.error("unable to process failure reporting. for app: {}, current results: {} ", appId, combinedResults, throwable);

    }

    // at this point we query the child types for failures.
    try {

      // The child index comes from this type, so mixed failed item types would all be searched
      // under one child type.
      ProcessType parentProcessType = ProcessType.fromString(processTypeName);

      Map<String, List<FailureDetail>> failuresForChildren = new HashMap<String, List<FailureDetail>>();

      for (String failureId : failedIds) {
        List<FailureDetail> childFailures = getFailedChildren(client, failureId, parentProcessType);
        failuresForChildren.put(failureId, childFailures);
      }

      combinedResults.put(CHILD_FAILURE_DETAILS, failuresForChildren);

    } catch (Throwable throwable){

      LOG.error("unable to process children failure reporting. for app: {}, current results: {} ", appId, combinedResults, throwable);

    }



  }

  /**
   * appends data in machine and human readable form for the most relevant failure we have for the given app
   *
   * @param client
   * @param appId
   * @param failedIds
   * @param combinedResults
   */
  public void appendMostRelevantFailure(ESScopeClient client, String appId, Set<String> failedIds, Map<String, Object> combinedResults) {
    /**
     * these details will be populated with most relevant causal failure details, from most relevant group, for use in the human readable part of
     * the failure
     */
    FailureDetail assignedFailureDetail = null;

    // Levels are tried from app down to slice, and each later level that has contents replaces the
    // earlier pick, so the deepest level with a trace wins.
    FailureDetail candidateFailureDetail = getFailureDetail(client, appId, failedIds, ProcessType.app);
    if (candidateFailureDetail.hasFailureContents()) {
      assignedFailureDetail = candidateFailureDetail;
      if (debugFlags.showExceptionResolution)
        combinedResults.put(APP_FAILURE_INFO_ATTRIB, assignedFailureDetail.failureContents);
    }


    candidateFailureDetail = getFailureDetail(client, appId, failedIds, ProcessType.flow);
    if (candidateFailureDetail.hasFailureContents()) {
      assignedFailureDetail = candidateFailureDetail;
      if (debugFlags.showExceptionResolution)
        combinedResults.put(FLOW_FAILURE_INFO_ATTRIB, assignedFailureDetail.failureContents);
    }

    // this is level below steps.
    candidateFailureDetail = getFailureDetail(client, appId, failedIds, ProcessType.node);
    if (candidateFailureDetail.hasFailureContents()) {
      assignedFailureDetail = candidateFailureDetail;
      if (debugFlags.showExceptionResolution)
        combinedResults.put(NODE_FAILURE_INFO_ATTRIB, assignedFailureDetail.failureContents);
    }

    candidateFailureDetail = getFailureDetail(client, appId, failedIds, ProcessType.slice);
    if (candidateFailureDetail.hasFailureContents()) {
      assignedFailureDetail = candidateFailureDetail;
      if (debugFlags.showExceptionResolution)
        combinedResults.put(SLICE_FAILURE_INFO_ATTRIB, assignedFailureDetail.failureContents);
    }

    // finally set the assigned failure at the root level

    if (assignedFailureDetail != null) {
      combinedResults.put(FAILURE_DETAIL_ATTRIB, assignedFailureDetail.failureContents);
      if (debugFlags.showExceptionResolution)
        combinedResults.put(FAILURE_PROCESS_ATTRIB, assignedFailureDetail.failureLevel.name());
    }


  }

  /**
   * there can be literally tens of thousands of failures, so we need to paginate to get failure info.
   *
   * @param client      - ScopeClient for making query
   * @param appId       - id for the app whose errors we will use
   * @param failedIds   - list of failed item ids from which to get errors
   * @param processType - process type level to look up failures at
   * @return
   */
  protected FailureDetail getFailureDetail(ESScopeClient client, String appId, Set<String> failedIds, ProcessType processType) {

    if (processType == null) {
      LOG.error("can't get detail without ProcessType");
      return null;
    }


    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<String, String>();

    queryParams.add(ScopeTarget.TYPE.toString(), processType.toString());
    // Slice and node are both filtered by the same failed ids, so slice names its grandparent type
    // and node its parent type: both must end up naming the level those ids belong to.
    if (ProcessType.slice == processType) {
      queryParams.add("parent-id", StringUtils.join(failedIds, ","));
      queryParams.add("parent-type", processType.getParent().getParent().toString());
    } else if (ProcessType.node == processType) {
      queryParams.add("parent-id", StringUtils.join(failedIds, ","));
      queryParams.add("parent-type", processType.getParent().toString());
    } else if (ProcessType.flow == processType) {
      queryParams.add("parent-id", appId);
      queryParams.add("parent-type", processType.getParent().toString());
    } else if (ProcessType.app == processType) {
      queryParams.add(InfoFields.ID, appId);
    } else if (ProcessType.step == processType) {
      queryParams.add("parent-id", appId);
      queryParams.add("parent-type", processType.getParent().toString());
    } else {
      LOG.error("don't know how to find errors for ProcessType:{}", processType);
      return null;
    }

    queryParams = includeFailureFields(queryParams);


    // Pages of 10000. total starts at pageSize only so the loop runs once; after that it is the
    // real hit count. For example, 25000 hits give queries at from 0, 10000 and 20000, and 0 hits
    // give a single query.
    int from = 0;
    int pageSize = 10000;
    long total = pageSize; // just a total dummy to get into the loop
    queryParams.add("limit", Integer.toString(pageSize));


    Map<String, Object> resultFailed = null;
    while (from < total) {

      // putSingle replaces the previous page's offset instead of adding a second "from" value.
      queryParams.putSingle("from", Integer.toString(from));

      QueryResult failureQueryDetail = Query.executeListQueryFromParams(client, queryParams);
      total = failureQueryDetail.getTotalHits();

      from += pageSize;
      // we can't depend on results arriving in any order from es, so pick the earliest finished failure
      for (Map<String, Object> processData : failureQueryDetail.getResult().values()) {

        // The status is checked again on each row rather than relying only on the query filter.
        if (!Status.FAILED.name().equals(processData.get(StatsFields.STATUS))) {
          continue;
        }

        // Keeps the row with the smallest FINISHED_TIME, so the result does not depend on hit
        // order; on a tie the row seen first stays.
        if (resultFailed == null || ((Number) processData.get(StatsFields.FINISHED_TIME)).longValue() < ((Number) resultFailed.get(StatsFields.FINISHED_TIME)).longValue()) {
          // keep the failure that finished first
          resultFailed = processData;
        }


      }
    }

    FailureDetail retVal = new FailureDetail();
    retVal.failureLevel = processType;


    // When no failed row was found, resultFailed is null and parseTrace also gives null, so
    // failureContents ends up null.
    if (debugFlags.useOldStacktrace) {
      // use the failed item as is
      retVal.failureContents = resultFailed;
    } else {
      // extract the trace from the failed item
      retVal.failureContents = parseTrace(resultFailed);
    }

    return retVal;

  }


  /**
   * Rewrites the given map in place (TRACE, FAILED_CAUSE, NAME, ATTEMPT_ID) and returns that same
   * map, or null when no TRACE value ends up set.
   */
  protected Map<String, Object> parseTrace(Map<String, Object> processData) {

    if (processData == null)
      return null;

    /**
     * looks for various stack trace data in the failed item and attempts to find the most useful location for it
     */


    boolean isTez = SliceKind.isTez(String.valueOf(processData.get(CascadingFields.SLICE_KIND)));

    try {
      // Without a DIAGNOSTICS key the map is left as it is, and it survives only if it already
      // carries a TRACE.
      if (processData.containsKey(StatsFields.DIAGNOSTICS)) {
        ArrayList<String> errorCause = (ArrayList) processData.get(StatsFields.DIAGNOSTICS);

        if (errorCause == null || errorCause.size() == 0) {
          if (processData.containsKey(StatsFields.THROWABLE) && processData.get(StatsFields.THROWABLE) != null) {
            // String.valueOf turns a missing message into the text "null", so in practice only the
            // cluster-logs text is filtered out by the next check.
            String message = String.valueOf(((Map) processData.get(StatsFields.THROWABLE)).get("message"));
            if (message != null && !message.contains("please see cluster logs")) {
              errorCause = (ArrayList) ((Map) processData.get(StatsFields.THROWABLE)).get("trace");
              processData.put(StatsFields.FAILED_CAUSE, message);
              processData.put(StatsFields.NAME, null);
            }
          }
        } else {
          if (isTez) {
            // If parsing yields nothing, the raw diagnostics lines are kept as the trace.
            Diagnostics diagnostics = DiagnosticsParser.parse(errorCause.toArray(new String[errorCause.size()]));
            if (diagnostics != null && diagnostics.diagnostics != null)
              errorCause = Lists.newArrayList(diagnostics.diagnostics);
          } else {
            // A missing NAME becomes the text "null", which splits into one part and sets no
            // attempt id.
            String taskId = String.valueOf(processData.get(StatsFields.NAME));
            if (taskId != null) {
              String[] taskParts = taskId.split("_");
              // Only ids with exactly five "_"-separated parts are used; for "a_b_c_d_e" the
              // attempt id is "e".
              if (taskParts.length == 5) {
                processData.put(StatsFields.ATTEMPT_ID, taskParts[4]);
              }
            }
          }
        }
        // Set whenever DIAGNOSTICS is present, even to null or an empty list; a null value makes
        // the method return null below.
        processData.put(StatsFields.TRACE, errorCause);
      }
    } catch (Exception e) {
      LOG.error("unable to extract trace", e);
    }

    // return null if there isn't stack trace detail that we can throw back to user
    if (!(processData.containsKey(StatsFields.TRACE) && processData.get(StatsFields.TRACE) != null))
      return null;

    return processData;
  }

  /**
   * finds the failed children of the given failed item
   *
   * @param client
   * @param failId
   * @param parentProcessType
   */
  public List<FailureDetail> getFailedChildren(ESScopeClient client, String failId, ProcessType parentProcessType) {

    // Searches the index of the child type of the given parent type.
    String index = QueryUtils.indexAlias(parentProcessType.getChild());

    BoolFilterBuilder boolFilterBuilder = FilterBuilders.boolFilter();
    // Matches children whose nested parents list holds failId and whose own status is FAILED.
    boolFilterBuilder
        .must(FilterBuilders.nestedFilter(
            InfoFields.PARENTS,
            FilterBuilders.termFilter(
                InfoFields.PARENTS_DOT_ID,
                failId
            )
        ))
        .must(FilterBuilders.termFilter(StatsFields.STATUS, Status.FAILED));
    FilteredQueryBuilder filteredQueryBuilder = QueryBuilders.filteredQuery(QueryBuilders.matchAllQuery(), boolFilterBuilder);


    // Only the "fields" list is used here, as the source fields to fetch; the status entry that
    // includeFailureFields also adds is ignored.
    MultivaluedMap<String, String> queryParams = includeFailureFields(new MultivaluedHashMap<String, String>());
    List<String> fetchFields = queryParams.get("fields");


    SearchRequestBuilder searchRequestBuilder = client.getClient()
        .prepareSearch(index)
        .setQuery(filteredQueryBuilder)
        .setFetchSource(fetchFields.toArray(new String[fetchFields.size()]), null);

    // No size is set, so Elasticsearch returns only its default number of hits (10) for each
    // failed id.
    SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
    SearchHit[] searchHits = searchResponse.getHits().getHits();
    ArrayList<FailureDetail> retVal = new ArrayList<FailureDetail>(searchHits.length);


    for (SearchHit searchHit : searchHits) {
      FailureDetail failureDetail = new FailureDetail();
      // failureLevel is left unset for children, and contents are null for a hit with no trace.
      failureDetail.failureContents = parseTrace(searchHit.sourceAsMap());
      retVal.add(failureDetail);
    }

    return retVal;

  }


  /**
   * adds the stats fields most commonly want for paginating failure queries
   *
   * @param queryParams
   * @return
   */
  public MultivaluedMap<String, String> includeFailureFields(MultivaluedMap<String, String> queryParams) {

    // add the fields
    queryParams.add(StatsFields.STATUS, Status.FAILED.toString());
    // getFailureDetail needs STATUS and FINISHED_TIME to pick the earliest failure, and parseTrace
    // needs NAME, DIAGNOSTICS, THROWABLE and SLICE_KIND.
    queryParams.add("fields", StatsFields.NAME);
    queryParams.add("fields", StatsFields.FAILED_CAUSE);
    queryParams.add("fields", StatsFields.TRACE);
    queryParams.add("fields", StatsFields.FAILED_METHOD_LOCATION);
    queryParams.add("fields", StatsFields.FINISHED_TIME);
    queryParams.add("fields", StatsFields.STATUS);
    queryParams.add("fields", StatsFields.DIAGNOSTICS);
    queryParams.add("fields", StatsFields.THROWABLE);
    queryParams.add("fields", CascadingFields.SLICE_KIND);
    return queryParams;
  }


}
