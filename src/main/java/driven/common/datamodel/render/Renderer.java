/*
 * Base of the JSON views: forView picks a subclass by view name, and execute runs that subclass's
 * doExecute against an ESScopeClient. The protected helpers build list queries from parameter
 * maps, select and resolve teams, add date-range filters and frequency aggregations, and turn
 * query results into entries named name and name_total. Several helpers change the maps they
 * receive, including the shared params, so the order of calls matters; for example,
 * addAdditionalQueryFields acts only once "fields" is present.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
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

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import com.google.common.io.BaseEncoding;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.util.Version;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;

/**
 * A JSON view of the scope documents: the request's parameters and context in, a map out.
 */
public abstract class Renderer {
    /**
     * Longest string truncateStringProperty keeps; a 300-character value is cut to its first 256
     * characters.
     */
    static final int MAX_STRING_PROPERTY_LENGTH = 256;
    /**
     * Prefix of the aggregation that counts the documents lacking a frequency field.
     */
    static final String NONE_PREFIX = "none:";

    protected final RenderContext context;
    /**
     * The request's parameters, which subclasses and helpers may add to.
     */
    protected final MultivaluedMap<String, String> params;

    protected Renderer(RenderContext context, MultivaluedMap<String, String> params) {
        this.context = context;
        this.params = params;
    }

    public static Renderer forView(String view, RenderContext context, MultivaluedMap<String, String> params) {
        // String.valueOf turns a null view into "null", so the switch does not throw
        // NullPointerException and a null view reaches the unknown-view error.
        switch (String.valueOf(view)) {
            case "apps":
                return new AllAppsRenderer(context, params);
            case "runtime_stats":
                return new RuntimeStatsIntervalRenderer(context, params);
            case "metadata":
                return new MetadataRenderer(context, params);
            case "failures":
                return new AppFailuresRenderer(context, params);
            default:
                throw new DrivenException("unknown view: " + view);
        }
    }

    public Map<String, Object> execute(ESScopeClient client) {
        return doExecute(client);
    }

    protected abstract Map<String, Object> doExecute(ESScopeClient client);

    /**
     * Selects the teams named by the "team" parameter, every team when it is absent, and excludes
     * the "not-team" ids.
     *
     * @return false when no team is selected
     */
    protected boolean processTeamSelection(ESScopeClient client, List<String> entities, List<String> excludeEntities,
                                           List<Map<String, Object>> filterTeamEntries) {
        // A null "team" list loads every team; the ids that are given are joined with commas into
        // a single ID parameter.
        List<Team> teams = new ArrayList<Team>();
        for (Map<String, Object> team : loadTeams(client, params.get("team")).values())
            teams.add(new Team((String) team.get("id"), (String) team.get("name"), (Boolean) team.get("appVisibility")));
        // Exclusions are only copied to excludeEntities and are not removed from entities, so a
        // team listed in both appears in both lists.
        if (params.get("not-team") != null)
            excludeEntities.addAll(params.get("not-team"));
        for (Team team : teams)
            entities.add(team.getId());
        filterTeamEntries.addAll(makeResultTeamsList(client, teams));
        // False when the team query finds nothing, for example when every requested id is unknown.
        return !teams.isEmpty();
    }

    // the teams with the given ids, every team when ids is null
    private Map<String, Map<String, Object>> loadTeams(ESScopeClient client, Collection<String> ids) {
        MultivaluedMap<String, String> teamParams = new MultivaluedHashMap<String, String>();
        teamParams.putSingle(StatsFields.TYPE, Team.INDEX);
        // With null ids the ID parameter is left out, so the query selects by type alone.
        if (ids != null)
            teamParams.putSingle(StatsFields.ID, StringUtils.join(ids, ","));
        return Query.executeListQueryFromParams(client, teamParams).getResult();
    }

    /**
     * Each team becomes a map with id, name and appVisibility, the entry shape that
     * getTeamsByAppIDs matches on "id".
     */
    protected List<Map<String, Object>> makeResultTeamsList(ESScopeClient client, List<Team> teams) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Team team : teams) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("id", team.getId());
            entry.put("name", team.getName());
            entry.put("appVisibility", team.getAppVisibility());
            result.add(entry);
        }
        return result;
    }

    /**
     * @return each app id to those of the given teams that the app belongs to
     */
    protected Map<String, List<Map<String, Object>>> getTeamsByAppIDs(Set<String> appIds,
            List<Map<String, Object>> teamEntries, ESScopeClient client) {
        Map<String, List<Map<String, Object>>> appTeams = new HashMap<String, List<Map<String, Object>>>();
        // Returns at once for no apps, so no query is sent with an empty ID list.
        if (appIds.isEmpty())
            return appTeams;
        MultivaluedMap<String, String> appParams = new MultivaluedHashMap<String, String>();
        appParams.putSingle(StatsFields.ID, StringUtils.join(appIds, ","));
        // Only the team field is requested for each app.
        appParams.putSingle("fields", "team");
        Map<String, Map<String, Object>> apps = Query.executeListQueryFromParams(client, appParams).getResult();
        for (String appId : appIds) {
            // An app the query did not return gets null team ids, which leads to an empty list
            // under its id rather than a missing key.
            Object teamIds = apps.containsKey(appId) ? apps.get(appId).get("team") : null;
            List<Map<String, Object>> teams = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> team : teamEntries) {
                // The team field may hold a collection or a single id: ["t1","t2"] matches the
                // entries with ids t1 and t2, while "t1" matches t1 through equals.
                if (teamIds instanceof Collection ? ((Collection) teamIds).contains(team.get("id"))
                        : team.get("id").equals(teamIds))
                    teams.add(team);
            }
            appTeams.put(appId, teams);
        }
        return appTeams;
    }

    /**
     * @return the messages of the "text" parameter's syntax errors, null when it parses
     */
    protected String[] handleAppTextSearch(ProcessType type, MultivaluedMap<String, String> queryParams) {
        // Only the syntax is checked: the text is parsed against the name field with a keyword
        // analyzer and the parsed query is discarded; blank or missing text counts as valid.
        String text = queryParams.getFirst("text");
        if (StringUtils.isBlank(text))
            return null;
        try {
            new QueryParser(Version.LUCENE_4_10_4, InfoFields.NAME, new KeywordAnalyzer()).parse(text);
            return null;
        } catch (ParseException e) {
            return new String[]{e.getMessage()};
        }
    }

    /**
     * The query of the parameters, kept to the documents whose life, from pending time to finished
     * time (open while unfinished), overlaps since to till.
     */
    public static ScopeQueryParameters handleAppDateRange(MultivaluedMap<String, String> queryParams) {
        ScopeQueryParameters query = new ScopeQueryParameters(queryParams);
        // till caps pending time: with till 200, a document pending at 250 is left out.
        if (StringUtils.isNotBlank(queryParams.getFirst("till")))
            query.and(FilterBuilders.rangeFilter(StatsFields.PENDING_TIME)
                    .lte(QueryUtils.getSinceOrTillDate(queryParams.getFirst("till")).getMillis()));
        // since sets a floor on finished time, but documents with no finished time pass as still
        // open; with since 100, one finished at 90 is dropped and an unfinished one is kept.
        if (StringUtils.isNotBlank(queryParams.getFirst("since")))
            query.and(FilterBuilders.orFilter(FilterBuilders.missingFilter(StatsFields.FINISHED_TIME),
                    FilterBuilders.rangeFilter(StatsFields.FINISHED_TIME)
                            .gte(QueryUtils.getSinceOrTillDate(queryParams.getFirst("since")).getMillis())));
        return query;
    }

    /**
     * Adds the fields to a "fields" list that the parameters already have.
     */
    protected void addAdditionalQueryFields(MultivaluedMap<String, String> queryParams, List<String> fields) {
        // Adds nothing when "fields" is absent; fields already in the list are not added again.
        if (!queryParams.containsKey("fields"))
            return;
        for (String field : fields) {
            if (!queryParams.get("fields").contains(field))
                queryParams.add("fields", field);
        }
    }

    /**
     * Terms of each field, "a,b" giving the terms of b within each term of a, and unless noNone the
     * count of documents lacking the (first) field.
     */
    protected Map<String, AbstractAggregationBuilder> createFieldsAggs(List<String> fields, boolean noNone,
                                                                      ESScopeClient client) {
        Map<String, AbstractAggregationBuilder> aggregations = new HashMap<String, AbstractAggregationBuilder>();
        for (String field : fields) {
            // For "team,status", names[0] is team and names[1] is status, while the aggregation
            // keeps the whole "team,status" as its name.
            String[] names = field.split(",");
            // In this Elasticsearch version, size(0) asks for every term instead of only the top
            // ones.
            TermsBuilder terms = AggregationBuilders.terms(field).field(names[0]).size(0);
            if (names.length > 1)
                terms.subAggregation(AggregationBuilders.terms(names[1]).field(names[1]).size(0));
            aggregations.put(field, terms);
            if (!noNone)
                aggregations.put(NONE_PREFIX + field, AggregationBuilders.missing(NONE_PREFIX + field).field(names[0]));
        }
        return aggregations;
    }

    /**
     * @return each field to its values' counts, the documents lacking it counted under "none"
     */
    protected Map<String, Object> handleFrequencyValues(Map<String, QueryResult> resultsMap, List<String> fields) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (String field : fields) {
            String[] names = field.split(",");
            Map<String, Object> counts = new LinkedHashMap<String, Object>();
            // resultsMap needs an entry under each field that itself holds an entry of the same
            // name; for a two-part field, each term's sub-map is replaced by its entry under
            // names[1].
            for (Map.Entry<String, Object> entry : resultsMap.get(field).get(field).entrySet())
                counts.put(entry.getKey(), names.length > 1 ? ((Map) entry.getValue()).get(names[1]) : entry.getValue());
            // A "none" count is added only when the missing aggregation was run, meaning
            // createFieldsAggs was called without noNone.
            if (resultsMap.containsKey(NONE_PREFIX + field))
                counts.put("none", resultsMap.get(NONE_PREFIX + field).get(NONE_PREFIX + field).get("count"));
            values.put(field, counts);
        }
        return values;
    }

    /**
     * Replaces the team ids of the "team,status" frequency values with the teams' names.
     */
    protected void resolveTeamNamesForTeamStatusFreqResult(Map<String, Object> frequencyValues, ESScopeClient client) {
        // Requires a "team,status" entry, keyed by team id as handleFrequencyValues builds it; a
        // missing entry makes keySet throw NullPointerException.
        Map<String, Object> byTeamId = (Map<String, Object>) frequencyValues.get("team,status");
        Map<String, Map<String, Object>> teams = loadTeams(client, byTeamId.keySet());
        Map<String, Object> byTeamName = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : byTeamId.entrySet())
            byTeamName.put(teams.containsKey(entry.getKey()) ? (String) teams.get(entry.getKey()).get("name")
                    : entry.getKey(), entry.getValue());
        frequencyValues.put("team,status", byTeamName);
    }

    protected void finalizeListQuery(String name, QueryResult result, Map<String, Object> finalResults) {
        // The list follows the result map's iteration order, and _total is the hit count the query
        // reports, not the size of the list.
        finalResults.put(name, new ArrayList<Map<String, Object>>(result.getResult().values()));
        finalResults.put(name + "_total", result.getTotalHits());
    }

    /**
     * As finalizeListQuery, with the dropped fields removed from each record unless kept.
     */
    protected void finalizeListQuery(String name, QueryResult result, Map<String, Object> finalResults,
                                     Set<String> keptFields, Set<String> droppedFields) {
        // Records are changed in place, so the passed QueryResult loses the fields too; with
        // dropped {a,b} and kept {b}, only a is removed.
        for (Map<String, Object> record : result.getResult().values()) {
            for (String field : droppedFields) {
                if (!keptFields.contains(field))
                    record.remove(field);
            }
        }
        finalizeListQuery(name, result, finalResults);
    }

    protected void addEmptyListResult(String name, Map<String, Object> finalResults) {
        // Writes the same two keys as finalizeListQuery, so callers get an empty list and a total
        // of 0.
        finalResults.put(name, Collections.emptyList());
        finalResults.put(name + "_total", 0L);
    }

    /**
     * Sets each app's last update time.
     */
    protected void resolveAppLastUpdateTimes(ESScopeClient client, QueryResult apps) {
        // A single call fetches the times for all app ids.
        Map<String, Object> lastUpdateTimes = client.getAppsLastUpdateTime(new ArrayList<String>(apps.getResult().keySet()));
        for (Map.Entry<String, Map<String, Object>> app : apps.getResult().entrySet()) {
            Map<String, Object> lastUpdateTime = (Map<String, Object>) lastUpdateTimes.get(app.getKey());
            // Apps missing from the answer get an explicit null; for the others the time is read
            // from a map nested under LAST_UPDATE_TIME within the app's own LAST_UPDATE_TIME
            // entry.
            app.getValue().put(StatsFields.LAST_UPDATE_TIME, lastUpdateTime == null ? null
                    : ((Map) lastUpdateTime.get(StatsFields.LAST_UPDATE_TIME)).get(StatsFields.LAST_UPDATE_TIME));
        }
    }

    protected String truncateStringProperty(String value) {
        return value != null && value.length() > MAX_STRING_PROPERTY_LENGTH
                ? value.substring(0, MAX_STRING_PROPERTY_LENGTH) : value;
    }

    protected Number getNumberOrDefault(Object value, Number defaultValue) {
        // Anything that is not a Number, such as the String "5" or null, yields the default.
        return value instanceof Number ? (Number) value : defaultValue;
    }

    /**
     * @return the mapping of the type's index
     */
    protected Map<String, Object> getMapping(String type, ESScopeClient client) throws IOException {
        // The index is the alias of the type's process type, and the mapping is read for that
        // index and type only.
        String index = QueryUtils.indexAlias(ProcessType.fromString(type));
        return client.getClient().admin().indices().prepareGetMappings(index).setTypes(type).get()
                .getMappings().get(index).get(type).sourceAsMap();
    }

    protected String encodeStringToHex(String value) {
        // Upper-case hexadecimal of the UTF-8 bytes, so "A" becomes "41"; decodeHexToString
        // reverses this.
        return BaseEncoding.base16().encode(value.getBytes(StandardCharsets.UTF_8));
    }

    protected String decodeHexToString(String hex) {
        // Guava's base16 decoder expects upper-case digits and an even length, as
        // encodeStringToHex produces.
        return new String(BaseEncoding.base16().decode(hex), StandardCharsets.UTF_8);
    }
}
