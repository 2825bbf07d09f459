// Stand-in for the portal's JSON web services at liferay_server, as far as the Liferay SDK's
// SignIn uses them: POST api/jsonws/invoke with HTTP Basic and a batch of commands (the user's
// sites, then the user by e-mail address), checked against the backend's accounts.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks HTTP Basic credentials against the backend, then answers a POST batch of JSON web service
 * commands with one result per command, in order; an unknown command or failed lookup turns the
 * whole batch into one error. Unlike a real Liferay portal, the sites command ignores its
 * parameters and returns one fixed Guest site for every user.
 */
class PortalServer implements HttpHandler {
    // The one site every account belongs to.
    private static final long GUEST_GROUP = 20121;

    private final Backend backend;

    PortalServer(Backend backend) {
        this.backend = backend;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        StandInServers.serve(ex, () -> {
            if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().endsWith("/api/jsonws/invoke"))
                throw fail(404, "No JSON web service action at " + ex.getRequestURI().getPath());
            String header = ex.getRequestHeaders().getFirst("Authorization");
            String[] login = header == null || !header.startsWith("Basic ") ? new String[0]
                    : new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            JSONObject me = login.length == 2 ? backend.signIn(login[0], login[1]) : null;
            if (me == null)
                throw fail(401, "Authenticated access required");

            JSONArray commands = new JSONArray(StandInServers.text(ex));
            JSONArray results = new JSONArray();
            for (int i = 0; i < commands.length(); i++) {
                String name = commands.getJSONObject(i).keys().next();
                JSONObject params = commands.getJSONObject(i).getJSONObject(name);
                if (name.equals("/group/get-user-sites-groups")) {
                    results.put(new JSONArray().put(new JSONObject().put("groupId", GUEST_GROUP)
                            .put("companyId", backend.companyId).put("name", "Guest")
                            .put("friendlyURL", "/guest").put("site", true)));
                } else if (name.equals("/user/get-user-by-email-address")) {
                    JSONObject user = backend.userByEmail(params.getString("emailAddress"));
                    if (user == null || params.getLong("companyId") != backend.companyId)
                        throw fail(404, "No User exists with the key {companyId=" + params.getLong("companyId")
                                + ", emailAddress=" + params.getString("emailAddress") + "}");
                    results.put(new JSONObject().put("userId", user.getLong("id"))
                            .put("companyId", backend.companyId).put("emailAddress", user.getString("email"))
                            .put("screenName", user.getString("email").split("@")[0])
                            .put("firstName", user.getString("firstName")).put("lastName", user.getString("lastName")));
                } else {
                    throw fail(404, "No JSON web service action with path " + name);
                }
            }
            return results;
        });
    }

    // Liferay reports errors under "exception".
    private static StandInServers.Fail fail(int status, String message) {
        return new StandInServers.Fail(status, "exception", message);
    }
}
