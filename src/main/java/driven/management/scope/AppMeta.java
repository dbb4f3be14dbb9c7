/*
 * Scope metadata for an app, using the map-backed attributes of ScopeMeta unchanged.
 */
package driven.management.scope;

import java.util.Map;

public class AppMeta extends ScopeMeta {
    public AppMeta(Map<String, Object> objMap) {
        super(objMap);
    }
}
