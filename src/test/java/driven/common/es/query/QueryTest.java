/*
 * Tests Query.executeListQueryFromParams, which turns request parameters into a list query over
 * the fixture data. ids builds the parameters in key/value pairs and returns the result keys in
 * order. The assertions cover status and parent filters, ascending and descending sorting with
 * from/limit paging, entity inclusion and exclusion, and limiting the returned fields.
 */
package driven.common.es.query;

import driven.TestNode;
import driven.common.util.MultivaluedHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QueryTest {

    static Object ids(String... keysAndValues) {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.add(keysAndValues[i], keysAndValues[i + 1]);
        // The keys are copied into a list so equals compares them in order; the assertions depend
        // on the result map keeping the query's order.
        return new ArrayList<>(Query.executeListQueryFromParams(TestNode.scopeClient(), params).getResult().keySet());
    }

    @Test
    public void parametersFilterSortAndPage() throws Exception {
        TestNode.loadApps();

        assertEquals(Arrays.asList("a2"), ids("status", "FAILED"));
        // A leading "-" sorts descending, so a1, whose pendingTime is later, comes first;
        // ascending order with from=1 and limit=1 therefore leaves only a1.
        assertEquals(Arrays.asList("a1", "a2"), ids("sort", "-pendingTime"));
        assertEquals(Arrays.asList("a1"), ids("sort", "pendingTime", "from", "1", "limit", "1"));
        assertEquals(Arrays.asList("s1"), ids("type", "step", "parent-id", "a2", "parent-type", "app"));
        // The parent filter needs the type to match as well: a2 is an app, not a flow, so nothing
        // matches.
        assertEquals(Arrays.asList(), ids("type", "step", "parent-id", "a2", "parent-type", "flow"));
        assertEquals(Arrays.asList("a1"), ids("entity", "t1", "not-entity", "t2"));
        Map<String, Object> app = Query.executeListQueryFromParams(TestNode.scopeClient(),
                new MultivaluedHashMap<String, String>() {{ putSingle("fields", "name"); putSingle("id", "a1"); }}).get("a1");
        // fields=name returns just two entries, the requested name plus the id.
        assertEquals(2, app.size());
        assertEquals("a1", app.get("id"));
    }
}
