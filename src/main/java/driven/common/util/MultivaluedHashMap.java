package driven.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultivaluedHashMap<K, V> extends javax.ws.rs.core.MultivaluedHashMap<K, V> {

    /**
     * Copies each list, so that the renderers' putSingle and add on a copy of parameters leave the
     * original's values as they are.
     */
    @Override
    public void putAll(Map<? extends K, ? extends List<V>> map) {
        for (Map.Entry<? extends K, ? extends List<V>> entry : map.entrySet())
            put(entry.getKey(), new ArrayList<V>(entry.getValue()));
    }
}
