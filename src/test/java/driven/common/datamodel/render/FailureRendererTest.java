/*
 * Tests the "failures" view end to end and its two helpers directly. The first test renders
 * failures for fixture apps and for an app a3 it indexes itself, checking which level (slice or
 * node) supplies the failure detail. parseTraceBranches passes hand-built rows from row to
 * FailureRenderer.parseTrace. failureContentsNeedAFilledField checks when FailureDetail counts as
 * having contents.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.TestNode;
import driven.common.datamodel.errors.FailureDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static driven.TestNode.BASE;
import static driven.common.datamodel.render.AllAppsRendererTest.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FailureRendererTest {

    @Test
    public void failuresComeFromTheDeepestLevelWithATrace() throws Exception {
        // This class has no @Before, so only this test loads the fixtures; failuresNeedAnAppId
        // expects an exception before any data is read.
        TestNode.loadApps();

        // The flag parameters carry empty values, so only the presence of the key changes the
        // output.
        Map<String, Object> result = render("failures", TestNode.context(false), "appId", "a2", "showExceptionResolution", "");
        assertEquals(Arrays.asList("Error: boom", "at x.y(Z.java:1)"), ((Map) result.get("failureDetail")).get("trace"));
        assertEquals("slice", result.get("failureProcess"));
        // Child details are keyed by slice id; a2 has the one slice s1.
        assertEquals(Collections.singleton("s1"), ((Map) result.get("childFailureDetail")).keySet());

        Map<String, Object> raw = render("failures", TestNode.context(false), "appId", "a2", "useOldStacktrace", "");
        // With useOldStacktrace the detail is returned without a parsed "trace" entry.
        assertFalse(((Map) raw.get("failureDetail")).containsKey("trace"));

        assertFalse(render("failures", TestNode.context(false), "appId", "a1").containsKey("failureDetail"));

        // a node's throwable is used when no slice has a trace
        TestNode.index("step", "s3", "{'id':'s3','type':'step','status':'FAILED','parents':[{'id':'a3','type':'app'}]}");
        // The node has empty diagnostics but a throwable, and lists both s3 and a3 as parents. The
        // expected failedCause is the throwable's message.
        TestNode.index("node", "n3", "{'id':'n3','type':'node','status':'FAILED','finishedTime':" + BASE + ",'diagnostics':[],"
                + "'throwable':{'message':'bad input','trace':['at a.b']},'parents':[{'id':'s3','type':'step'},{'id':'a3','type':'app'}]}");
        result = render("failures", TestNode.context(false), "appId", "a3", "showExceptionResolution", "");
        assertEquals("node", result.get("failureProcess"));
        assertEquals("bad input", ((Map) result.get("failureDetail")).get("failedCause"));
    }

    @Test(expected = DrivenException.class)
    public void failuresNeedAnAppId() {
        render("failures", TestNode.context(false));
    }

    @Test
    public void parseTraceBranches() {
        // A renderer built with null is enough here, because parseTrace works only on the row map
        // it is given.
        FailureRenderer renderer = new FailureRenderer(null);

        // Each diagnostics list is wrapped in a mutable ArrayList, because parseTrace may change
        // the list it is handed. A TEZ row without the marker gets its diagnostics back as the
        // trace unchanged.
        Map<String, Object> tez = row("TEZ", "name", new ArrayList<>(Arrays.asList("no marker here")));
        assertEquals(Arrays.asList("no marker here"), renderer.parseTrace(tez).get("trace"));

        // For MAPPER rows the expected attemptId "0" is the last underscore-separated part of
        // "task_1_m_3_0"; the shorter "task_1" yields no attemptId at all.
        Map<String, Object> mapper = row("MAPPER", "task_1_m_3_0", new ArrayList<>(Arrays.asList("at a.b")));
        assertEquals("0", renderer.parseTrace(mapper).get("attemptId"));
        assertFalse(renderer.parseTrace(row("MAPPER", "task_1", new ArrayList<>(Arrays.asList("at a.b")))).containsKey("attemptId"));

        Map<String, Object> clusterLogs = row("MAPPER", "name", new ArrayList<>());
        clusterLogs.put("throwable", Collections.singletonMap("message", "failed, please see cluster logs"));
        assertEquals(Collections.emptyList(), renderer.parseTrace(clusterLogs).get("trace"));
        // Besides the empty trace, the input row's name must still be "name" after parseTrace.
        assertEquals("name", clusterLogs.get("name"));

        // A row with no sliceKind or diagnostics gives null rather than a map.
        assertNull(renderer.parseTrace(new HashMap<>(Collections.singletonMap("failedCause", "no trace"))));
    }

    @Test
    public void failureContentsNeedAFilledField() {
        FailureDetail detail = new FailureDetail();
        assertFalse(detail.hasFailureContents());
        // An empty trace list does not count as contents; a filled field such as
        // failedMethodLocation does.
        detail.failureContents = Collections.singletonMap("trace", Collections.emptyList());
        assertFalse(detail.hasFailureContents());
        detail.failureContents = Collections.singletonMap("failedMethodLocation", "a.b");
        assertTrue(detail.hasFailureContents());
    }

    private static Map<String, Object> row(String sliceKind, String name, Object diagnostics) {
        // A mutable HashMap, so parseTrace and the test can add keys to the row.
        Map<String, Object> row = new HashMap<>();
        row.put("sliceKind", sliceKind);
        row.put("name", name);
        row.put("diagnostics", diagnostics);
        return row;
    }
}
