package driven.common.util;

public class MultivaluedHashMap<K, V> extends javax.ws.rs.core.MultivaluedHashMap<K, V> {
}
