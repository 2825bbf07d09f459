// Stand-in servers for everything the app talks to: its backend (api_base), the portal sign-in
// (liferay_server), the biometric SDK server, the CMD OAuth and signing service (HTTPS) and the
// signaling server, all on loopback in this JVM. Addresses and keys come from the app's own
// app.prod.properties; the state comes from a seed file (system property standin.seed, else
// stubs/server/seed.json) and lives in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServers {
    // Robolectric loads test classes once per sandbox, so statics of this class are not enough to
    // tell that the ports are already bound: the running servers leave their hooks in the system
    // properties, which every class loader shares.
    private static final String RELOAD = "standin.reload";
    private static final String PHONE_CODES = "standin.phoneCodes";
    private static final String EXPIRE = "standin.expire";
    private static final char[] CERT_PASSWORD = "stand-in".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private StandInServers() {
    }

    public static synchronized void start() {
        Object reload = System.getProperties().get(RELOAD);
        if (reload instanceof Runnable) {
            ((Runnable) reload).run();
            return;
        }
        try {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream("src/main/assets/app.prod.properties")) {
                props.load(in);
            }
            URI api = URI.create(props.getProperty("api_base"));
            URI cmdUri = URI.create(props.getProperty("cmd_auth_token_url"));
            Backend backend = new Backend(props.getProperty("api_key"), api.getPath());
            CmdServer cmd = new CmdServer(props, backend);
            backend.cmd = cmd;
            BiometridServer biometrid = new BiometridServer(props.getProperty("biometrid_auth_credential_key"),
                    props.getProperty("biometrid_auth_credential_secret"));
            backend.load(seed());

            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", api.getPort()), 0);
            http.createContext(api.getPath(), backend);
            http.createContext(URI.create(props.getProperty("liferay_server")).getPath(), new PortalServer(backend));
            http.createContext(URI.create(props.getProperty("biometrid_auth_server_url")).getPath(), biometrid);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();

            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/server/stand-in.p12")) {
                keys.load(in, CERT_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, CERT_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", cmdUri.getPort()), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext(cmdUri.getPath().substring(0, cmdUri.getPath().lastIndexOf('/') + 1), cmd);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();

            int signalingPort = URI.create(props.getProperty("signaling_server")).getPort();
            SignalingServer.start(signalingPort, backend::isSignalingToken);

            System.getProperties().put(PHONE_CODES, backend.phoneCodes);
            System.getProperties().put(EXPIRE, (Runnable) backend::expireAccessTokens);
            System.getProperties().put(RELOAD, (Runnable) () -> {
                try {
                    backend.load(seed());
                } catch (IOException | JSONException e) {
                    throw new IllegalStateException("Cannot reload the stand-in seed", e);
                }
                cmd.reset();
                biometrid.reset();
                SignalingServer.start(signalingPort, backend::isSignalingToken);
            });
            System.out.println("[stand-in] servers started: " + api + ", " + cmdUri.resolve(".") + ", signaling :" + signalingPort);
        } catch (IOException | JSONException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("Cannot start the stand-in servers", e);
        }
    }

    /**
     * The last phone code the backend made for the user (it is also printed), or null.
     */
    @SuppressWarnings("unchecked")
    public static String phoneCode(long userId) {
        Map<Long, String> codes = (Map<Long, String>) System.getProperties().get(PHONE_CODES);
        return codes == null ? null : codes.get(userId);
    }

    /**
     * Lets a test see the app refresh its token: every access token issued so far turns stale.
     */
    public static void expireAccessTokens() {
        ((Runnable) System.getProperties().get(EXPIRE)).run();
    }

    public static void main(String[] args) {
        start();
    }

    private static JSONObject seed() throws IOException, JSONException {
        String file = System.getProperty("standin.seed", "stubs/server/seed.json");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /**
     * An error answer; the route's caller turns it into the status and a JSON body.
     */
    static class Fail extends RuntimeException {
        final int status;
        final String key;

        Fail(int status, String key, String message) {
            super(message);
            this.status = status;
            this.key = key;
        }
    }

    static Fail fail(int status, String message) {
        return new Fail(status, "error", message);
    }

    /**
     * Runs a route and sends what it returns: JSON for JSON values, plain text for a String.
     */
    static void serve(HttpExchange ex, Callable<Object> route) throws IOException {
        Object out;
        int status = 200;
        try {
            out = route.call();
        } catch (Fail f) {
            status = f.status;
            out = new JSONObject(Map.of(f.key, f.getMessage()));
        } catch (Exception e) {
            // Unreadable requests are the client's fault; anything else is this server's.
            status = e instanceof JSONException || e instanceof IllegalArgumentException ? 400 : 500;
            out = new JSONObject(Map.of("error", String.valueOf(e)));
        }
        if (status >= 400)
            System.out.println("[stand-in] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + out);
        boolean json = out instanceof JSONObject || out instanceof JSONArray;
        byte[] bytes = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static String text(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        String text = text(ex).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /**
     * Decodes a query string or a form body.
     */
    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }
}
