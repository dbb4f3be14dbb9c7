/*
 * Wraps an Elasticsearch client to run scope searches and turn their hits and aggregations into
 * QueryResult maps keyed by result name. findAllInstances builds the request from
 * ScopeQueryParameters and adds any aggregations. It runs the request, and runs it again with a
 * larger size when an unlimited list came back short. It then puts the hits under DEFAULT_RESULT
 * and each aggregation under its own name through addAggregations and render.
 * getAppsLastUpdateTime takes that path with a terms-by-id aggregation holding a max
 * sub-aggregation. The template that putIndexTemplate stores only shapes indices created after it.
 */
package driven.common.es.client.cascading;

import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.SingleBucketAggregation;
import org.elasticsearch.search.aggregations.bucket.nested.Nested;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;

/**
 * Reads scope documents for one request. close() only ends this wrapper's use of the client, which
 * the caller owns.
 */
public class ESScopeClient implements Closeable {
    /**
     * Key of the hit list in findAllInstances results; an aggregation with this name would replace
     * the hit list, because aggregations are put after it.
     */
    public static final String DEFAULT_RESULT = "*DEFAULT_RESULT*";

    /**
     * Not final, since close() sets it to null; after that, any search or template call through
     * this wrapper throws NullPointerException.
     */
    private Client client;

    public ESScopeClient(Client client) {
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    @Override
    public void close() {
        client = null;
    }

    /**
     * Puts the index template of the scope indices: strings not analyzed, parents nested.
     */
    public void putIndexTemplate() throws IOException {
        // The template JSON is read from the classpath root. A missing resource leaves in null, so
        // readAllBytes throws NullPointerException, and get() blocks until the put finishes.
        try (InputStream in = ESScopeClient.class.getResourceAsStream("/index-template.json")) {
            client.admin().indices().preparePutTemplate("scopes")
                    .setSource(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get();
        }
    }

    /**
     * @return the hits under DEFAULT_RESULT, and for each aggregation a result holding its value
     * under its name (a nested aggregation's own aggregations are listed beside it)
     */
    public Map<String, QueryResult> findAllInstances(ScopeQueryParameters params,
            Map<String, AbstractAggregationBuilder> aggregations, boolean aggregationsOnly) {
        // The builder already carries the query, source fields, sort, from and limit taken from
        // params.
        SearchRequestBuilder search = params.prepareSearch(client);
        // Size 0 returns no hits, but the total hit count and the aggregations are still computed.
        if (aggregationsOnly)
            search.setSize(0);
        if (aggregations != null) {
            for (AbstractAggregationBuilder aggregation : aggregations.values())
                search.addAggregation(aggregation);
        }
        SearchResponse response = search.get();
        // The total counts every match, not just the page returned, and becomes the totalHits of
        // every result below. For example, with no limit and the default page of 10, 25 matches
        // lead to a second search with size 25.
        long total = response.getHits().getTotalHits();
        // without a limit every hit is returned: search again for all of them when more matched
        if (params.getLimit() == null && !aggregationsOnly && total > response.getHits().getHits().length)
            response = search.setSize((int) total).get();

        // LinkedHashMap keeps the hits in the order returned, so any sort from params reaches the
        // caller.
        Map<String, Map<String, Object>> hits = new LinkedHashMap<String, Map<String, Object>>();
        for (SearchHit hit : response.getHits().getHits()) {
            // A hit without source gets an empty map, so callers can read fields from every entry
            // without a null check.
            Map<String, Object> source = hit.sourceAsMap() != null ? hit.sourceAsMap() : new HashMap<String, Object>();
            hits.put(hit.getId(), source);
        }
        Map<String, QueryResult> results = new LinkedHashMap<String, QueryResult>();
        // The hit list goes in first, so it leads the iteration order of the results.
        results.put(DEFAULT_RESULT, new QueryResult(hits, total));
        if (response.getAggregations() != null)
            addAggregations(response.getAggregations(), results, total);
        return results;
    }

    /**
     * Each aggregation gets its own QueryResult wrapping {name: rendered value}, all sharing the
     * search's total. A nested aggregation's children are then added recursively at the same
     * level, so a child reusing a name already present overwrites that entry.
     */
    private void addAggregations(Aggregations aggregations, Map<String, QueryResult> results, long total) {
        for (Aggregation aggregation : aggregations) {
            Map<String, Map<String, Object>> value = new HashMap<String, Map<String, Object>>();
            value.put(aggregation.getName(), render(aggregation));
            results.put(aggregation.getName(), new QueryResult(value, total));
            if (aggregation instanceof Nested)
                addAggregations(((Nested) aggregation).getAggregations(), results, total);
        }
    }

    // min/max: {name: Long or null}; missing/nested: {count: docCount}; terms: {key: docCount}, or
    // {key: {subName: subValue}} when the terms have aggregations of their own
    private Map<String, Object> render(Aggregation aggregation) {
        Map<String, Object> value = new LinkedHashMap<String, Object>();
        // An infinite or NaN value, as a metric over no documents can give, becomes null; any
        // other value is cut to a long, so 1500.9 becomes 1500.
        if (aggregation instanceof NumericMetricsAggregation.SingleValue) {
            double number = ((NumericMetricsAggregation.SingleValue) aggregation).value();
            value.put(aggregation.getName(), Double.isInfinite(number) || Double.isNaN(number) ? null : (long) number);
        } else if (aggregation instanceof SingleBucketAggregation) {
            value.put("count", ((SingleBucketAggregation) aggregation).getDocCount());
        } else if (aggregation instanceof Terms) {
            for (Terms.Bucket bucket : ((Terms) aggregation).getBuckets()) {
                // A bucket with no sub-aggregations maps its key straight to its doc count.
                // Otherwise each sub-aggregation is rendered recursively, so in
                // getAppsLastUpdateTime bucket a1 becomes {lastUpdateTime: {lastUpdateTime:
                // 1234}}.
                if (bucket.getAggregations().asList().isEmpty()) {
                    value.put(bucket.getKey(), bucket.getDocCount());
                } else {
                    Map<String, Object> subValues = new LinkedHashMap<String, Object>();
                    for (Aggregation sub : bucket.getAggregations())
                        subValues.put(sub.getName(), render(sub));
                    value.put(bucket.getKey(), subValues);
                }
            }
        }
        // Any other aggregation type falls through to an empty map.
        return value;
    }

    /**
     * @return app id to {lastUpdateTime: {lastUpdateTime: the latest value}}
     */
    public Map<String, Object> getAppsLastUpdateTime(List<String> appIds) {
        // Returns at once on no ids, since a blank id parameter adds no filter and the search
        // would then cover every app.
        if (appIds.isEmpty())
            return new HashMap<String, Object>();
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<String, String>();
        params.putSingle("type", ProcessType.app.name());
        // The ids travel as one comma-separated value, which ScopeQueryParameters splits back into
        // a terms filter.
        params.putSingle("id", StringUtils.join(appIds, ","));
        Map<String, AbstractAggregationBuilder> aggregations = new HashMap<String, AbstractAggregationBuilder>();
        // In Elasticsearch 1.x a size of 0 asks for all terms, so each app id gets a bucket
        // holding the max lastUpdateTime over that id's documents.
        aggregations.put(StatsFields.ID, AggregationBuilders.terms(StatsFields.ID).field(StatsFields.ID).size(0)
                .subAggregation(AggregationBuilders.max(StatsFields.LAST_UPDATE_TIME).field(StatsFields.LAST_UPDATE_TIME)));
        // aggregationsOnly skips fetching hits; the first get picks this aggregation's
        // QueryResult, the second its rendered map of id to sub-values.
        return findAllInstances(new ScopeQueryParameters(params), aggregations, true).get(StatsFields.ID).get(StatsFields.ID);
    }
}
