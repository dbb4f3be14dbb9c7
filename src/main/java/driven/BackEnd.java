/*
 * Starts a JDK HTTP server running Jersey with Jackson JSON, whose resource answers GET /{view} by
 * building a RenderContext from request headers and system properties and running the renderer
 * that forView picks against Elasticsearch. main must set the static client before the server is
 * created, because each render call wraps that client in a new ESScopeClient. A DrivenException
 * from choosing or running a renderer becomes a 400 response whose body is a map with a single
 * "error" entry.
 */
package driven;

import driven.common.datamodel.render.RenderContext;
import driven.common.datamodel.render.Renderer;
import driven.common.es.client.cascading.ESScopeClient;
import driven.common.util.MultivaluedHashMap;
import driven.management.entity.User;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The start: serves each renderer's view as JSON at GET /{view}. The request's user comes from the
 * sign-in stand-in, the X-User, X-User-Admin, X-User-Teams, X-Timezone-Offset and X-Week-Start headers.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class BackEnd {
    /**
     * Set once in main before the server starts, then shared by all requests.
     */
    private static Client client;

    @GET
    @Path("{view}")
    public Response render(@PathParam("view") String view, @Context UriInfo uriInfo,
                           @HeaderParam("X-User") String userName, @HeaderParam("X-User-Admin") boolean admin,
                           @HeaderParam("X-User-Teams") String teams, @HeaderParam("X-Timezone-Offset") Long timezoneOffset,
                           @HeaderParam("X-Week-Start") Integer weekStart) {
        // A mutable copy of the query parameters, because helpers such as addAdditionalQueryFields
        // add entries to the parameter map they are given.
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<String, String>();
        params.putAll(uriInfo.getQueryParameters());
        // Comma list with each id trimmed, so " a , b" gives [a, b]; commons-lang split skips
        // empty tokens, so "a,,b" also gives [a, b]; with no header the list is empty.
        List<String> teamIds = teams == null ? Collections.<String>emptyList()
                : Arrays.asList(StringUtils.stripAll(StringUtils.split(teams, ',')));
        // Week start falls back to 1 (Monday) without the header, while the timezone offset stays
        // null; both access flags are read from system properties on each request, team control
        // off and app visibility on by default.
        RenderContext context = new RenderContext(timezoneOffset, weekStart == null ? 1 : weekStart,
                new User(userName, admin), teamIds,
                Boolean.parseBoolean(System.getProperty("app.access.team.controlled", "false")),
                Boolean.parseBoolean(System.getProperty("apps.visibility.default", "true")));
        try {
            // An unknown view makes forView throw DrivenException, which the catch below turns
            // into a 400, as it does for a renderer's own errors.
            return Response.ok(Renderer.forView(view, context, params).execute(new ESScopeClient(client))).build();
        } catch (DrivenException e) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Collections.singletonMap("error", e.getMessage())).build();
        }
    }

    public static void main(String[] args) throws Exception {
        // Transport client for the cluster named by es.cluster at es.host:es.port, defaulting to
        // elasticsearch, localhost and 9300.
        client = new TransportClient(ImmutableSettings.settingsBuilder()
                .put("cluster.name", System.getProperty("es.cluster", "elasticsearch")).build())
                .addTransportAddress(new InetSocketTransportAddress(System.getProperty("es.host", "localhost"),
                        Integer.getInteger("es.port", 9300)));
        // Runs before the HTTP server is created, so it finishes before any request is served.
        new ESScopeClient(client).putIndexTemplate();
        URI uri = URI.create("http://localhost:" + Integer.getInteger("http.port", 8080) + "/");
        // Listens on localhost at http.port (default 8080); the registered JacksonFeature turns
        // each returned map into JSON.
        JdkHttpServerFactory.createHttpServer(uri, new ResourceConfig(BackEnd.class).register(JacksonFeature.class));
    }
}
