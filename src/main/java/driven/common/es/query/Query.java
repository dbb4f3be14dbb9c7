/*
 * Static entry points that run a scope search through an ESScopeClient. Raw request parameters are
 * first turned into ScopeQueryParameters. Results come back either as the hit list alone or as the
 * full map that also holds aggregation results.
 */
package driven.common.es.query;

import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.scope.ScopeQueryParameters;
import driven.common.es.response.QueryResult;

import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;

public class Query {

    public static QueryResult executeListQueryFromParams(ESScopeClient client, MultivaluedMap<String, String> params) {
        return executeListQueryFromQueryParams(client, new ScopeQueryParameters(params));
    }

    public static QueryResult executeListQueryFromQueryParams(ESScopeClient client, ScopeQueryParameters params) {
        return client.findAllInstances(params, null, false).get(ESScopeClient.DEFAULT_RESULT);
    }

    /**
     * The returned map holds the hits under DEFAULT_RESULT plus one entry per aggregation name,
     * nested children included.
     */
    public static Map<String, QueryResult> executeListQueryFromQueryParamsWithAggregates(ESScopeClient client,
            ScopeQueryParameters params, Map<String, AbstractAggregationBuilder> aggregations) {
        return client.findAllInstances(params, aggregations, false);
    }
}
