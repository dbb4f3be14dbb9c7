package driven.common.es.response;

import java.util.Map;

/**
 * Records of one query by id, in hit order, with the query's total hit count.
 */
public class QueryResult {
    private final Map<String, Map<String, Object>> result;
    private final Long totalHits;

    public QueryResult(Map<String, Map<String, Object>> result, Long totalHits) {
        this.result = result;
        this.totalHits = totalHits;
    }

    public Map<String, Map<String, Object>> getResult() {
        return result;
    }

    public Map<String, Map<String, Object>> getResultOrderedFlat() {
        return result;
    }

    public Long getTotalHits() {
        return totalHits;
    }

    public Map<String, Object> get(String key) {
        return result.get(key);
    }
}
