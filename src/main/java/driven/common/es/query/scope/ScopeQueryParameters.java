/*
 * Translates request parameters into one Elasticsearch query. The constructor collects id, parent,
 * team and status conditions into a shared bool filter, and reads text, fields, sort, from and
 * limit. prepareSearch turns all of this into a search request. Conditions added through and()
 * must come before prepareSearch: a request built while no condition was set carries no filter at
 * all.
 */
package driven.common.es.query.scope;

import driven.common.es.query.QueryUtils;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * The query that request parameters describe on the index named by their "type" (app when absent).
 * "since" and "till" are not read here: Renderer.handleAppDateRange adds their range with and().
 */
public class ScopeQueryParameters {
    private final String index;
    private final BoolFilterBuilder filter = FilterBuilders.boolFilter();
    /**
     * Set by every condition added, so a query with none stays a plain query instead of being
     * wrapped around an empty bool filter.
     */
    private boolean filtered;
    private final String text;
    private final List<String> fields;
    private final List<String> sort;
    private final Integer from;
    private final Integer limit;

    public ScopeQueryParameters(MultivaluedMap<String, String> params) {
        index = StringUtils.defaultIfBlank(params.getFirst("type"), QueryUtils.indexAlias(ProcessType.app));
        // Several ids can be given comma-separated; "a1,a2" becomes one terms filter matching
        // either.
        if (StringUtils.isNotBlank(params.getFirst("id")))
            and(FilterBuilders.termsFilter(StatsFields.ID, split(params.getFirst("id"))));
        // Parent conditions go inside one nested filter, so id and type must match the same
        // parents entry. Thus parent-id f1 with parent-type flow misses a document whose f1 entry
        // has another type.
        if (StringUtils.isNotBlank(params.getFirst("parent-id"))) {
            BoolFilterBuilder parent = FilterBuilders.boolFilter()
                    .must(FilterBuilders.termsFilter(InfoFields.PARENTS_DOT_ID, split(params.getFirst("parent-id"))));
            if (StringUtils.isNotBlank(params.getFirst("parent-type")))
                parent.must(FilterBuilders.termFilter(InfoFields.PARENTS + "." + StatsFields.TYPE, params.getFirst("parent-type")));
            and(FilterBuilders.nestedFilter(InfoFields.PARENTS, parent));
        }
        // Each entity value is a team id; a document matches when its team field holds any of
        // them.
        if (params.get("entity") != null && !params.get("entity").isEmpty())
            and(FilterBuilders.termsFilter("team", params.get("entity")));
        // Excluded teams form a must-not clause, added directly rather than through and(), so the
        // flag is set by hand here.
        if (params.get("not-entity") != null && !params.get("not-entity").isEmpty()) {
            filter.mustNot(FilterBuilders.termsFilter("team", params.get("not-entity")));
            filtered = true;
        }
        // Unlike id, status values are not split on commas; each value given is one term.
        if (params.get(StatsFields.STATUS) != null)
            and(FilterBuilders.termsFilter(StatsFields.STATUS, params.get(StatsFields.STATUS)));
        text = StringUtils.trimToNull(params.getFirst("text"));
        // The list is copied before id is appended, so the caller's parameter list is left
        // unchanged.
        fields = params.get("fields") == null ? null : new ArrayList<String>(params.get("fields"));
        if (fields != null && !fields.contains(StatsFields.ID))
            fields.add(StatsFields.ID);
        sort = params.get("sort");
        // A non-numeric from or limit throws NumberFormatException here, while the object is being
        // built.
        from = StringUtils.isNotBlank(params.getFirst("from")) ? Integer.valueOf(params.getFirst("from")) : null;
        limit = StringUtils.isNotBlank(params.getFirst("limit")) ? Integer.valueOf(params.getFirst("limit")) : null;
    }

    /**
     * Adds a must-clause, marks the query filtered and returns this so calls can be chained, as
     * the date-range handling does.
     */
    public ScopeQueryParameters and(FilterBuilder condition) {
        filter.must(condition);
        filtered = true;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public SearchRequestBuilder prepareSearch(Client client) {
        // Free text uses query-string syntax with name as the default field, so "fo*" matches
        // names starting with fo.
        QueryBuilder query = text == null ? QueryBuilders.matchAllQuery()
                : QueryBuilders.queryStringQuery(text).defaultField(InfoFields.NAME);
        // lenientExpandOpen ignores a missing index, so a type that has no index yet gives an
        // empty result instead of an error.
        SearchRequestBuilder search = client.prepareSearch(index)
                .setIndicesOptions(IndicesOptions.lenientExpandOpen())
                .setQuery(filtered ? QueryBuilders.filteredQuery(query, filter) : query);
        if (fields != null)
            search.setFetchSource(fields.toArray(new String[fields.size()]), null);
        if (sort != null) {
            for (String field : sort) {
                // A leading minus sorts descending, so sort=-startTime puts the latest first;
                // sorts apply in the order given.
                if (field.startsWith("-"))
                    search.addSort(field.substring(1), SortOrder.DESC);
                else
                    search.addSort(field, SortOrder.ASC);
            }
        }
        if (from != null)
            search.setFrom(from);
        // Without a limit the size stays at the default, and findAllInstances widens it to the
        // total when more matched.
        if (limit != null)
            search.setSize(limit);
        return search;
    }

    /**
     * StringUtils.split drops empty tokens, so "a1,,a2" gives two ids.
     */
    private static List<String> split(String commaSeparated) {
        return Arrays.asList(StringUtils.split(commaSeparated, ','));
    }
}
