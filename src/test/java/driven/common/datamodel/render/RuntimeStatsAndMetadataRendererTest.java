/*
 * Tests the "runtime_stats" and "metadata" views against the fixture apps, using render and byId
 * from AllAppsRendererTest. The runtime tests check hourly buckets from the earliest pending time
 * up to till, per-bucket and summary counts, and zombie flags, plus the result when since is after
 * till. The metadata tests turn metadataFieldsValues into a lookup by fieldName and check
 * category, group, display name and how many records carry each field, first for all apps and then
 * for one app.
 */
package driven.common.datamodel.render;

import driven.TestNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static driven.TestNode.BASE;
import static driven.TestNode.HOUR;
import static driven.common.datamodel.render.AllAppsRendererTest.byId;
import static driven.common.datamodel.render.AllAppsRendererTest.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RuntimeStatsAndMetadataRendererTest {

    @Before
    public void load() throws Exception {
        TestNode.loadApps();
    }

    @Test
    public void runtimeStatsBucketTheAppsAndFlagZombieRuns() {
        // Only till is given, so the range starts at the first app's pending time.
        Map<String, Object> result = render("runtime_stats", TestNode.context(false), "till", String.valueOf(BASE + HOUR / 2));

        // hours from the first app's pending time, BASE - 3h, to BASE
        List<Map<String, Object>> buckets = new ArrayList<>((Collection<Map<String, Object>>) result.get("buckets"));
        // Hours BASE - 3h, BASE - 2h, BASE - h and BASE give 4 buckets, and the last one (index 3)
        // starts at BASE.
        assertEquals(4, buckets.size());
        assertEquals(BASE, buckets.get(3).get("start"));
        assertEquals(2L, buckets.get(3).get("count"));
        assertEquals(1L, buckets.get(0).get("started"));
        assertEquals(2L, ((Map) result.get("summary")).get("count"));
        assertEquals(2L, ((Map) result.get("metrics")).get("count"));
        assertEquals(BASE, ((Map) result.get("current_bucket")).get("start"));
        // the running app was last updated over an hour ago
        Map<String, Map<String, Object>> runs = byId(result.get("bucket_runs"));
        assertEquals(true, runs.get("a1").get("zombie"));
        assertEquals(false, runs.get("a2").get("zombie"));
        assertEquals(2, ((List) result.get("apps")).size());
    }

    @Test
    public void runtimeStatsWithNoBucketListOnlyTheApps() {
        // since lies after till, so the range is empty: no buckets, a current_bucket with no
        // start, and table_apps_only set while both apps are still listed.
        Map<String, Object> result = render("runtime_stats", TestNode.context(false), "since", String.valueOf(BASE),
                "till", String.valueOf(BASE - 2 * HOUR));

        assertTrue(((Collection) result.get("buckets")).isEmpty());
        assertNull(((Map) result.get("current_bucket")).get("start"));
        assertEquals(true, result.get("table_apps_only"));
        assertEquals(2, ((List) result.get("apps")).size());
    }

    @Test
    public void metadataOfAllAppsListsPresentFieldsByCategory() {
        Map<String, Map<String, Object>> fields = fields(render("metadata", TestNode.context(false), "view", "all_apps"));

        assertEquals("Counters", fields.get("counters.io.bytes").get("category"));
        assertEquals("io", fields.get("counters.io.bytes").get("groupName"));
        // frequency is the number of apps that carry the field: 1 for counters.io.bytes and
        // finishedTime, 2 for status.
        assertEquals(1L, fields.get("counters.io.bytes").get("frequency"));
        assertEquals("Tags", fields.get("domainTags.owner").get("category"));
        assertEquals("Status", fields.get("status").get("displayName"));
        assertEquals(2L, fields.get("status").get("frequency"));
        assertEquals(1L, fields.get("finishedTime").get("frequency"));
        // no app has parents
        assertFalse(fields.containsKey("parents"));
    }

    @Test
    public void metadataOfAnAppListsItsFlowsFields() {
        // With view=app the fields come from a2's own records, which have parents.id and no
        // pendingTime.
        Map<String, Map<String, Object>> fields = fields(render("metadata", TestNode.context(false), "view", "app", "appId", "a2"));

        assertEquals(1L, fields.get("parents.id").get("frequency"));
        assertFalse(fields.containsKey("pendingTime"));
    }

    private static Map<String, Map<String, Object>> fields(Map<String, Object> result) {
        // Keyed by fieldName; if a name appears twice, the later entry wins.
        Map<String, Map<String, Object>> fields = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> field : (List<Map<String, Object>>) result.get("metadataFieldsValues"))
            fields.put((String) field.get("fieldName"), field);
        return fields;
    }
}
