package driven;

import driven.common.datamodel.render.RenderContext;
import driven.common.es.client.cascading.ESScopeClient;
import driven.management.entity.User;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import launcher.Java17Launcher;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.NodeBuilder;

/**
 * One embedded local Elasticsearch 1.7 node for all tests, its indices emptied by reset().
 */
public class TestNode {
    public static final long HOUR = 3600000L;
    /**
     * The start of the hour ten hours ago: the fixture's apps are alive in the hour after it.
     */
    public static final long BASE = (System.currentTimeMillis() / HOUR - 10) * HOUR;

    private static Client client;

    public static ESScopeClient scopeClient() {
        return new ESScopeClient(client);
    }

    public static RenderContext context(boolean teamControlled, String... userTeamIds) {
        return new RenderContext(0L, 1, new User("user", false), Arrays.asList(userTeamIds), teamControlled, true);
    }

    public static synchronized void reset() throws IOException {
        if (client == null) {
            Java17Launcher.install();
            client = NodeBuilder.nodeBuilder().local(true).settings(ImmutableSettings.settingsBuilder()
                    .put("path.home", Files.createTempDirectory("es-test").toString())
                    .put("http.enabled", false)
                    .put("index.number_of_shards", 1)
                    .put("index.number_of_replicas", 0)).node().client();
        }
        client.admin().indices().prepareDelete("_all").get();
        scopeClient().putIndexTemplate();
    }

    /**
     * Indexes the document, given as JSON with ' for ", under its id into the type's index.
     */
    public static void index(String type, String id, String json) {
        client.prepareIndex(type, type, id).setSource(json.replace('\'', '"')).setRefresh(true).get();
    }

    /**
     * Two teams; app a1 running in team t1 and app a2 failed in team t2, both alive in the hour
     * from BASE; a2's flow, step, node and Tez slice all failed.
     */
    public static void loadApps() throws IOException {
        reset();
        index("team", "t1", "{'id':'t1','name':'One','appVisibility':false}");
        index("team", "t2", "{'id':'t2','name':'Two','appVisibility':false}");
        index("app", "a1", "{'id':'a1','name':'first','type':'app','status':'RUNNING','team':['t1'],'pluginVersion':'1.9',"
                + "'pendingTime':" + (BASE - 2 * HOUR) + ",'startTime':" + (BASE - 2 * HOUR) + ",'lastUpdateTime':" + (BASE + 300000)
                + ",'counters':{'io':{'bytes':5}},'domainTags':{'owner':'x'}}");
        index("app", "a2", "{'id':'a2','name':'second','type':'app','status':'FAILED','team':['t2'],'pluginVersion':'2.1',"
                + "'pendingTime':" + (BASE - 3 * HOUR) + ",'startTime':" + (BASE - 3 * HOUR + 1000) + ",'finishedTime':" + (BASE + 600000)
                + ",'lastUpdateTime':" + (BASE + 600000) + "}");
        String parents = "{'id':'a2','type':'app'}";
        index("flow", "f1", "{'id':'f1','type':'flow','status':'FAILED','parents':[" + parents + "]}");
        parents = "{'id':'f1','type':'flow'}," + parents;
        index("step", "s1", "{'id':'s1','type':'step','status':'FAILED','finishedTime':" + BASE + ",'parents':[" + parents + "]}");
        parents = "{'id':'s1','type':'step'}," + parents;
        index("node", "n1", "{'id':'n1','type':'node','status':'FAILED','finishedTime':" + BASE + ",'failedCause':'node broke',"
                + "'parents':[" + parents + "]}");
        parents = "{'id':'n1','type':'node'}," + parents;
        index("slice", "sl1", "{'id':'sl1','name':'attempt_1','type':'slice','status':'FAILED','sliceKind':'TEZ',"
                + "'startTime':" + (BASE - HOUR / 2) + ",'finishedTime':" + BASE + ",'diagnostics':['Vertex failed, diagnostics=[Task failed, info=[Error: boom','  at x.y(Z.java:1)',']]'],"
                + "'parents':[" + parents + "]}");
    }
}
