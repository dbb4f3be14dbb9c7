/*
 * Renders the failures of one app by listing the app's child steps with a list query, setting two
 * debug flags from request parameters, and having FailureRenderer fill a fresh result map from the
 * app id and those steps.
 */
package driven.common.datamodel.render;

import driven.DrivenException;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.es.query.Query;
import driven.common.es.response.QueryResult;
import driven.common.util.DebugFlags;
import driven.common.util.MultivaluedHashMap;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTarget;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The failure details of one app ("appId"), through FailureRenderer.
 */
public class AppFailuresRenderer extends Renderer {

    protected AppFailuresRenderer(RenderContext context, MultivaluedMap<String, String> params) {
        super(context, params);
    }

    @Override
    protected Map<String, Object> doExecute(ESScopeClient client) {
        String appId = params.getFirst("appId");
        // A missing appId is a client error, which BackEnd answers with a 400 carrying this
        // message.
        if (appId == null)
            throw new DrivenException("App failures renderer requires 'appId' parameter");

        MultivaluedMap<String, String> stepsParams = new MultivaluedHashMap<String, String>();
        stepsParams.add(ScopeTarget.TYPE.toString(), ProcessType.step.toString());
        stepsParams.add("parent-id", appId);
        stepsParams.add("parent-type", ProcessType.app.toString());
        // Selects documents of type step whose parent is this app id, with the parent typed as
        // app.
        QueryResult steps = Query.executeListQueryFromParams(client, stepsParams);

        DebugFlags flags = new DebugFlags();
        // Only the key's presence counts, so any value, even "false", turns the flag on.
        flags.showExceptionResolution = params.containsKey("showExceptionResolution");
        flags.useOldStacktrace = params.containsKey("useOldStacktrace");
        Map<String, Object> result = new HashMap<String, Object>();
        new FailureRenderer(flags).appendAllFailureDetails(client, appId, steps, result);
        return result;
    }
}
