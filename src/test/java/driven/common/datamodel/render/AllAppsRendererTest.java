/*
 * Exercises the "apps" view of Renderer against the fixture apps a1 and a2 and teams t1 and t2.
 * Each test calls render, which sets app.till to half an hour after BASE, adds the caller's
 * key/value pairs and runs the view through the test client, then reads the returned map. byId
 * turns a record list into a lookup by "id", so the assertions do not depend on list order. The
 * cases cover team selection, time buckets and paging, list paging and field limits, frequency
 * counts, text search errors, rejected entity parameters and team-based access flags.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.TestNode;
import driven.common.util.MultivaluedHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static driven.TestNode.BASE;
import static driven.TestNode.HOUR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AllAppsRendererTest {

    @Before
    public void load() throws Exception {
        // Runs before every test, so each render below queries the fixture apps.
        TestNode.loadApps();
    }

    // the apps view of a request whose range ends half an hour after BASE
    static Map<String, Object> render(String view, RenderContext context, String... keysAndValues) {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<String, String>();
        // With till at BASE + HOUR / 2, the current bucket is the hour that contains it: start
        // BASE, end BASE + HOUR - 1, as the first test asserts.
        params.putSingle("app.till", String.valueOf(BASE + HOUR / 2));
        // Arguments are read as key/value pairs; an odd count makes keysAndValues[i + 1] run past
        // the end and throw ArrayIndexOutOfBoundsException. Using add keeps repeated keys, which
        // frequencyFieldsCountValuesWithTeamNames relies on.
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.add(keysAndValues[i], keysAndValues[i + 1]);
        return Renderer.forView(view, context, params).execute(TestNode.scopeClient());
    }

    static Map<String, Map<String, Object>> byId(Object records) {
        Map<String, Map<String, Object>> byId = new HashMap<String, Map<String, Object>>();
        // The unchecked cast fails with ClassCastException if records is not a list of maps; if
        // two records share an id, the later one replaces the earlier.
        for (Map<String, Object> record : (List<Map<String, Object>>) records)
            byId.put((String) record.get("id"), record);
        return byId;
    }

    @Test
    public void listsTheSelectedTeamsAppsAliveInTheCurrentBucket() {
        // The sparkline spans BASE - 2h to BASE - 1 in 2 buckets of one hour each, so every
        // sliceRates array below has exactly two entries.
        Map<String, Object> result = render("apps", TestNode.context(false), "sparklineFrom", String.valueOf(BASE - 2 * HOUR),
                "sparklineTo", String.valueOf(BASE - 1), "sparklineBucketNum", "2");

        assertEquals(2, ((List) result.get("teams")).size());
        assertEquals(2L, result.get("apps_total"));
        Map<String, Map<String, Object>> apps = byId(result.get("apps"));
        assertEquals(true, apps.get("a1").get("isObsoletePluginData"));
        assertEquals(false, apps.get("a2").get("isObsoletePluginData"));
        assertEquals("t1", ((List<Map<String, Object>>) ((Map) result.get("appTeams")).get("a1")).get(0).get("id"));
        assertEquals(BASE, ((Map) result.get("current_bucket")).get("start"));
        assertEquals(BASE + HOUR - 1, ((Map) result.get("current_bucket")).get("end"));
        assertEquals(true, result.get("st_has_before"));
        // minute buckets of the current hour: both apps in the first, only the running one after a2 finished
        List<Map<String, Object>> intervals = (List<Map<String, Object>>) result.get("status_time_intervals");
        // One interval per minute of the one-hour current bucket: 60.
        assertEquals(60, intervals.size());
        assertEquals(2, intervals.get(0).get("total"));
        assertEquals(1, intervals.get(0).get("FAILED"));
        assertEquals(1, intervals.get(59).get("total"));
        assertEquals(1, intervals.get(59).get("RUNNING"));
        // a2's slice started in the second hour of the sparkline
        assertArrayEquals(new long[]{0, 1}, (long[]) ((Map) result.get("sliceRates")).get("a2"));
        assertArrayEquals(new long[]{0, 0}, (long[]) ((Map) result.get("sliceRates")).get("a1"));
    }

    @Test
    public void appParametersPageTheList() {
        // Ascending pendingTime, skip 1, take 1 returns the second app, a1. apps_total still
        // counts both matches, and fields=name leaves out status but keeps id.
        Map<String, Object> result = render("apps", TestNode.context(false),
                "app.sort", "pendingTime", "app.from", "1", "app.limit", "1", "app.fields", "name");

        assertEquals(2L, result.get("apps_total"));
        Map<String, Object> app = ((List<Map<String, Object>>) result.get("apps")).get(0);
        assertEquals("a1", app.get("id"));
        assertFalse(app.containsKey("status"));
    }

    @Test
    public void frequencyFieldsCountValuesWithTeamNames() {
        // The repeated key asks for two counts: a flat one per status, and a nested one keyed by
        // team name, then status ("Two" → FAILED → 1).
        Map<String, Object> result = render("apps", TestNode.context(false),
                "frequencyFields", "status", "frequencyFields", "team,status");

        Map<String, Object> frequencies = (Map<String, Object>) result.get("frequencyFieldsValues");
        assertEquals(1L, ((Map) frequencies.get("status")).get("RUNNING"));
        assertEquals(0L, ((Map) frequencies.get("status")).get("none"));
        assertEquals(1L, ((Map) ((Map) frequencies.get("team,status")).get("Two")).get("FAILED"));
    }

    @Test
    public void noSelectedTeamGivesTheEmptyResult() {
        // A team filter that matches nothing still returns every key, with zero or empty values,
        // and a teams list whose first entry has a null id.
        Map<String, Object> result = render("apps", TestNode.context(false), "team", "nosuch");

        assertEquals(0L, result.get("apps_total"));
        assertTrue(((List) result.get("apps")).isEmpty());
        assertTrue(((Map) result.get("current_bucket")).isEmpty());
        assertEquals(null, ((List<Map<String, Object>>) result.get("teams")).get(0).get("id"));
    }

    @Test
    public void textSearchErrorsAndApiEntitiesAreRejected() {
        // The unbalanced "name:(" query is reported in textSearchErrors, and the apps key is left
        // null instead of holding an empty list.
        Map<String, Object> result = render("apps", TestNode.context(false), "app.text", "name:(");
        assertNotNull(result.get("textSearchErrors"));
        assertEquals(null, result.get("apps"));
        try {
            render("apps", TestNode.context(false), "app.entity", "t1");
            // Reached only if render returns. AssertionError is not a DrivenException, so the
            // catch below does not swallow it and the test fails.
            throw new AssertionError("entity accepted");
        } catch (DrivenException expected) {
        }
    }

    @Test
    public void pagingToPrevMovesOneBucketBack() {
        // Paging "prev" from the hour [BASE, BASE + HOUR - 1] moves one hour back to [BASE - HOUR,
        // BASE - 1], and both apps still count toward apps_total.
        Map<String, Object> result = render("apps", TestNode.context(false), "st_paging_to", "prev",
                "st_current_start", String.valueOf(BASE), "st_current_end", String.valueOf(BASE + HOUR - 1),
                "st_selection_size", "hour");

        assertEquals(BASE - HOUR, ((Map) result.get("current_bucket")).get("start"));
        assertEquals(BASE - 1, ((Map) result.get("current_bucket")).get("end"));
        assertEquals(2L, result.get("apps_total"));
    }

    @Test
    public void teamControlledAccessNeedsMembershipOrVisibility() {
        // With team-controlled access and membership in t1 only, a1, whose team is t1, allows
        // detail access and a2 does not.
        Map<String, Map<String, Object>> apps = byId(render("apps", TestNode.context(true, "t1")).get("apps"));

        assertEquals(true, apps.get("a1").get("appDetailsAccess"));
        assertEquals(false, apps.get("a2").get("appDetailsAccess"));
    }
}
