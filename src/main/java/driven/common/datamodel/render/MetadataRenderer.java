/*
 * Reports which index mapping fields are actually populated among the apps, or among one app's
 * flows, that a request selects. doExecute turns prefixed request parameters into a scope query.
 * createPropertiesMissingAggs walks the type's mapping and, through buildAggregations, builds one
 * missing-value aggregation per leaf field. handleMetadataValues turns the aggregation counts into
 * per-field entries with frequency, category, display name and group. Aggregation names are
 * hex-encoded field paths that handleMetadataValues decodes back, and the request params map is
 * altered in place before the query runs.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.datamodel.render.metadata.Category;
import driven.common.datamodel.render.metadata.HardcodedFieldsMetadata;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.Query;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;
import driven.management.meta.StatsFields;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.missing.MissingBuilder;
import org.elasticsearch.search.aggregations.bucket.nested.NestedBuilder;

public class MetadataRenderer extends Renderer {

    protected MetadataRenderer(RenderContext context, MultivaluedMap<String, String> params) {
        super(context, params);
    }

    @Override
    protected Map<String, Object> doExecute(ESScopeClient client) {

        String view = params.getFirst("view");

        ScopeQueryParameters queryParams = null;
        Map<String, Object> finalResults = new HashMap<>();

        // The limits are zeroed and sort removed before the prefixed copies below are taken, so
        // both views inherit a limit of 0 and no sort.
        params.putSingle("app.limit", "0");
        params.putSingle("flows.limit", "0");

        params.remove("sort");

        String type = null;
        // A missing view yields an empty map rather than an error.
        if (view == null) {
            return finalResults;
        }

        if (view.equals("all_apps")) {

            // The entity filter is built only from the team selection below, so a caller-supplied
            // one is refused.
            if (params.containsKey("app.entity"))
                throw new DrivenException("invalid query - entity cannot be specified from api");

            List<Map<String, Object>> filterTeamEntries = new ArrayList<Map<String, Object>>();

            List<String> entities = new ArrayList<String>();
            List<String> excludeEntities = new ArrayList<String>();

            // processTeamSelection fills the included and excluded entity lists; a false return
            // ends the request with an empty result.
            if (!processTeamSelection(client, entities, excludeEntities, filterTeamEntries)) {
                return finalResults;
            }


            MultivaluedMap<String, String> appParams = new MultivaluedHashMap<String, String>();

            // Only app.-prefixed keys are copied, with the prefix stripped, e.g. app.since becomes
            // since and app.limit becomes limit.
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                if (entry.getKey().startsWith("app."))
                    appParams.put(entry.getKey().substring("app.".length()), entry.getValue());
            }
            appParams.put("entity", entities);
            appParams.put("not-entity", excludeEntities);
            String[] textSearchErrors = handleAppTextSearch(ProcessType.app, appParams);
            if (textSearchErrors != null) {
                finalResults.put("textSearchErrors", textSearchErrors);
                return finalResults;
            }
            // A since or till bound routes the parameters through handleAppDateRange; otherwise
            // the stripped parameters are used as they are.
            if (StringUtils.isNotBlank(appParams.getFirst("since")) || StringUtils.isNotBlank(appParams.getFirst("till"))) {
                queryParams = handleAppDateRange(appParams);
            } else {
                queryParams = new ScopeQueryParameters(appParams);
            }

            type = ProcessType.app.name();

        } else if (view.equals("app")) {
            String appId = params.getFirst("appId");
            if (appId == null) {
                throw new DrivenException("Single app renderer requires 'appId' parameter");
            }
            // The app id is stored on the shared RenderContext before the flow query is built.
            context.setAppId(appId);

            MultivaluedMap<String, String> flowsParams = new MultivaluedHashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                if (entry.getKey().startsWith("flows."))
                    flowsParams.put(entry.getKey().substring("flows.".length()), entry.getValue());
            }

            // Flows are restricted to children of the given app, on top of the flows.-prefixed
            // parameters copied above.
            flowsParams.add("parent-id", appId);
            flowsParams.add(ScopeTarget.TYPE.toString(), ProcessType.flow.toString());
            flowsParams.add("parent-type", ProcessType.app.toString());

            String[] textSearchErrors = handleAppTextSearch(ProcessType.flow, flowsParams);
            if (textSearchErrors != null) {
                finalResults.put("textSearchErrors", textSearchErrors);
                return finalResults;
            }
            queryParams = new ScopeQueryParameters(flowsParams);
            type = ProcessType.flow.name();
        }
        // Tri-state counter selection: counters_only gives TRUE and wins if skip_counters is also
        // present, skip_counters alone gives FALSE, and neither gives null, which keeps all
        // fields.
        Boolean countersMetadata = params.containsKey("counters_only") ? Boolean.TRUE :
                params.containsKey("skip_counters") ? Boolean.FALSE : null;
        Map<String, AbstractAggregationBuilder> metadataFieldsAggs = createPropertiesMissingAggs(type, client, countersMetadata);
        Map<String, QueryResult> resultsMap = Query.executeListQueryFromQueryParamsWithAggregates(client, queryParams, metadataFieldsAggs);

        finalResults.put("metadataFieldsValues", handleMetadataValues(resultsMap));
        return finalResults;
    }

    /**
     * Trims the mapping's top-level properties before building aggregations: counters_counts is
     * always dropped, TRUE keeps only counters, FALSE drops counters. If getMapping throws
     * IOException, the trace is printed and an empty map is returned.
     */
    protected Map<String, AbstractAggregationBuilder> createPropertiesMissingAggs(String type, ESScopeClient client, Boolean countersMetadata) {
        Map<String, AbstractAggregationBuilder> filterFieldAggs = new HashMap<String, AbstractAggregationBuilder>();
        try {
            Map<String, Object> mapping = getMapping(type, client);
            Map<String, Object> props = (Map<String, Object>) mapping.get("properties");
            props.remove(StatsFields.COUNTERS_COUNTS);
            if (Boolean.TRUE.equals(countersMetadata)) {
                Object counters = props.get(StatsFields.COUNTERS);
                props.clear();
                if (counters != null) {
                    props.put(StatsFields.COUNTERS, counters);
                }
            } else if (Boolean.FALSE.equals(countersMetadata)) {
                props.remove(StatsFields.COUNTERS);
            }
            buildAggregations(props, "", filterFieldAggs, null);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return filterFieldAggs;
    }

    /**
     * Matching is on the full dotted path, so these names are excluded only as top-level fields.
     */
    Set<String> exclude = new HashSet<String>(Arrays.asList("graph", "sources", "sinks"));

    // adds a missing-value aggregation for every leaf field of the mapping, placed under its nested aggregation if any
    private void buildAggregations(Map<String, Object> map, String path, Map<String, AbstractAggregationBuilder> filterFieldAggs, NestedBuilder nestedParent) {
        // The path accumulates with dots; for mapping {a:{properties:{b:{type:long}}}} with a not
        // nested, the leaf gets a top-level missing aggregation on field a.b, named with the hex
        // of a.b.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String currentPath = path + entry.getKey();
            if (exclude.contains(currentPath))
                continue;
            if (((Map<?, ?>) entry.getValue()).containsKey("properties")) {
                NestedBuilder nested = null;
                // A nested object gets a nested aggregation on its path so its sub-fields can be
                // counted; it is named with the hex of its own key only and registered top-level
                // or under the enclosing nested aggregation. A plain object leaves nested null.
                if ("nested".equals(((Map<?, ?>) entry.getValue()).get("type"))) {
                    nested = AggregationBuilders.nested(encodeStringToHex(entry.getKey())).path(currentPath);
                    if (nestedParent == null) {
                        filterFieldAggs.put(currentPath, nested);
                    } else
                        nestedParent.subAggregation(nested);
                }
                currentPath = currentPath + ".";
                buildAggregations((Map<String, Object>) ((Map<?, ?>) entry.getValue()).get("properties"), currentPath, filterFieldAggs, nested);
            } else {

                // A missing aggregation counts the matched documents that lack this field.
                MissingBuilder missing = AggregationBuilders.missing(encodeStringToHex(currentPath)).field(currentPath);
                if (nestedParent != null)
                    nestedParent.subAggregation(missing);
                else
                    filterFieldAggs.put(currentPath, missing);
            }
        }
    }

    /**
     * Returns null when no results map is given; otherwise a list with one entry per field present
     * in at least one matched document.
     */
    protected Object handleMetadataValues(Map<String, QueryResult> resultsMap) {

        if (resultsMap == null)
            return null;
        List<Map<String, Object>> result = new ArrayList<>();

        // DEFAULT_RESULT carries the total hit count; every other key is a hex-encoded
        // aggregation name.
        Long total = resultsMap.get(ESScopeClient.DEFAULT_RESULT).getTotalHits();
        for (String key : resultsMap.keySet()) {
            if (!ESScopeClient.DEFAULT_RESULT.equals(key)) {
                // cnt is the missing count for the aggregation named by key; when it equals the
                // total, no document has the field, so the field is skipped.
                Object cnt = resultsMap.get(key).get(key).get("count");
                if(cnt.equals(total)){
                    continue;
                }
                // Keys that fail to decode as hex are skipped.
                try {
                    key = decodeHexToString(key);
                } catch (Exception e) {
                    continue;
                }
                Map<String, Object> fieldEntry = new HashMap<>();
                String category = Category.Common.name();
                String groupName = null;
                String displayName;

                // Top-level names take their category and display name from
                // HardcodedFieldsMetadata when listed there; otherwise the raw name is shown under
                // Common.
                if (!key.contains(".")) {
                    Map<String, String> fieldMetadata = HardcodedFieldsMetadata.fieldsMap.get(key);
                    if (fieldMetadata != null) {
                        category = fieldMetadata.get("category");
                        displayName = fieldMetadata.get("displayName");
                    } else {
                        displayName = key;
                    }
                } else {
                    // For key counters.grp.sub.BYTES, topLevel is counters, leaf BYTES becomes the
                    // display name, and groupName is grp.sub, the middle segments.
                    String topLevel = key.substring(0, key.indexOf("."));
                    String leaf = key.substring(key.lastIndexOf(".") + 1, key.length());

                    if ("counters".equals(topLevel)) {
                        category = Category.Counters.name();
                        groupName = key.substring(key.indexOf(".") + 1, key.lastIndexOf("."));
                    } else if ("domainTags".equals(topLevel)) {
                        category = Category.Tags.name();
                    }
                    displayName = leaf;
                }
                fieldEntry.put("fieldName", key);
                // Frequency is the number of matched documents that have the field: a total of 50
                // with 20 missing gives 30.
                fieldEntry.put("frequency", total - (Long) cnt);
                fieldEntry.put("category", category);
                fieldEntry.put("displayName", displayName);
                fieldEntry.put("groupName", groupName);
                result.add(fieldEntry);
            }
        }
        return result;
    }
}
