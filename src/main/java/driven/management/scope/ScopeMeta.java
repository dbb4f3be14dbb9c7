/*
 * Wraps one scope document's field map, kept public so callers can add fields to it.
 */
package driven.management.scope;

import java.util.Map;

public class ScopeMeta {
    public Map<String, Object> objMap;

    public ScopeMeta(Map<String, Object> objMap) {
        this.objMap = objMap;
    }

    public String getStringAttribute(String name) {
        Object value = objMap.get(name);
        // Any non-null value gives its string form; a number 2 gives "2".
        return value == null ? null : value.toString();
    }
}
