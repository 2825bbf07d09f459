// Stand-in for the CMD (Chave Móvel Digital) service, served over HTTPS: the OAuth authorize
// endpoint (the login page's answer: user and password as query parameters, then a redirect with
// code and state), the token endpoint that AppAuth calls (PKCE checked, an HS256 id_token with
// aud, exp, iat and the request's nonce) and the signing API that stamps a visible signature
// mark on the chosen page with OpenPDF and returns the new PDF.
package standin;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import static standin.StandInServers.fail;

/**
 * Keeps all state in memory: one-use codes from the authorize step, bearer tokens with their
 * expiry, and an HMAC key drawn once per instance, so tokens issued by an earlier instance no
 * longer pass, and reset() drops the codes and tokens.
 */
class CmdServer implements HttpHandler {
    private static final long TOKEN_SECONDS = 3600;
    private static final Base64.Encoder URL64 = Base64.getUrlEncoder().withoutPadding();

    private final Backend backend;
    private final String clientId;
    private final String redirectUri;
    private final String issuer;
    private final String authorizePath;
    private final String tokenPath;
    private final String signPath;
    private final byte[] key = StandInServers.randomToken().getBytes(StandardCharsets.US_ASCII);
    private final Map<String, JSONObject> codes = new HashMap<>();
    private final Map<String, long[]> accessTokens = new HashMap<>();

    CmdServer(Properties props, Backend backend) {
        this.backend = backend;
        clientId = props.getProperty("cmd_auth_client_id");
        redirectUri = props.getProperty("cmd_auth_redirect_uri");
        URI authorize = URI.create(props.getProperty("cmd_auth_authorize_url"));
        issuer = authorize.resolve(".").toString();
        authorizePath = authorize.getPath();
        tokenPath = URI.create(props.getProperty("cmd_auth_token_url")).getPath();
        signPath = URI.create(props.getProperty("cmd_api_digital_signature_url")).getPath();
    }

    synchronized void reset() {
        codes.clear();
        accessTokens.clear();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals(authorizePath) && ex.getRequestMethod().equals("GET")) {
            String location;
            try {
                location = authorize(StandInServers.params(ex.getRequestURI().getRawQuery()));
            } catch (StandInServers.Fail | JSONException f) {
                StandInServers.serve(ex, () -> {
                    throw f;
                });
                return;
            }
            ex.getResponseHeaders().set("Location", location);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        StandInServers.serve(ex, () -> {
            synchronized (this) {
                if (path.equals(tokenPath) && ex.getRequestMethod().equals("POST"))
                    return token(StandInServers.params(StandInServers.text(ex)));
                if (path.equals(signPath) && ex.getRequestMethod().equals("POST"))
                    return sign(ex.getRequestHeaders().getFirst("Authorization"), StandInServers.body(ex));
                throw fail(404, "no endpoint " + path);
            }
        });
    }

    private synchronized String authorize(Map<String, String> query) throws JSONException {
        String state = query.get("state") == null ? "" : "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
        // A wrong client or redirect gets no redirect at all, as the OAuth rules say.
        if (!clientId.equals(query.get("client_id")) || !redirectUri.equals(query.get("redirect_uri"))
                || !"code".equals(query.get("response_type")))
            throw fail(400, "invalid_request");
        JSONObject user = backend.signIn(query.get("user"), query.get("password"));
        if (user == null || !user.has("cmdPin"))
            return redirectUri + "?error=access_denied" + state;
        String code = StandInServers.randomToken();
        codes.put(code, new JSONObject(query).put("userId", user.optLong("id")));
        return redirectUri + "?code=" + code + state;
    }

    private JSONObject token(Map<String, String> form) throws Exception {
        JSONObject grant = codes.remove(String.valueOf(form.get("code")));
        if (grant == null || !"authorization_code".equals(form.get("grant_type"))
                || !redirectUri.equals(form.get("redirect_uri")) || !clientId.equals(form.get("client_id"))
                || !verifierMatches(grant, form.get("code_verifier")))
            throw fail(400, "invalid_grant");
        long userId = grant.getLong("userId");
        long now = System.currentTimeMillis() / 1000;
        String access = StandInServers.randomToken();
        accessTokens.put(access, new long[]{userId, (now + TOKEN_SECONDS) * 1000});
        JSONObject claims = new JSONObject().put("iss", issuer).put("sub", String.valueOf(userId))
                .put("aud", clientId).put("iat", now).put("exp", now + TOKEN_SECONDS)
                .put("name", Backend.fullName(backend.user(userId)));
        if (grant.has("nonce"))
            claims.put("nonce", grant.getString("nonce"));
        String unsigned = encode(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString()) + "." + encode(claims.toString());
        return new JSONObject().put("access_token", access).put("token_type", "Bearer")
                .put("expires_in", TOKEN_SECONDS).put("id_token", unsigned + "." + URL64.encodeToString(mac(unsigned)));
    }

    /**
     * PKCE: the verifier sent now must hash to the challenge sent to the authorize endpoint.
     */
    private static boolean verifierMatches(JSONObject grant, String verifier) throws Exception {
        String challenge = grant.optString("code_challenge", null);
        if (challenge == null)
            return true;
        if (verifier == null)
            return false;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return challenge.equals(URL64.encodeToString(hash));
    }

    private static String encode(String json) {
        return URL64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] mac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
    }

    synchronized Long accessTokenUser(String token) {
        long[] entry = token == null ? null : accessTokens.get(token);
        return entry == null || entry[1] < System.currentTimeMillis() ? null : entry[0];
    }

    /**
     * The user an id token names, if this server signed it and it has not expired.
     */
    Long idTokenUser(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            if (parts.length != 3 || !MessageDigest.isEqual(URL64.encode(mac(parts[0] + "." + parts[1])),
                    parts[2].getBytes(StandardCharsets.US_ASCII)))
                return null;
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return claims.getLong("exp") * 1000 < System.currentTimeMillis() ? null : Long.valueOf(claims.getString("sub"));
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject sign(String authorization, JSONObject request) throws Exception {
        Long userId = authorization == null || !authorization.startsWith("Bearer ") ? null : accessTokenUser(authorization.substring(7));
        if (userId == null)
            throw fail(401, "invalid_token");
        JSONObject user = backend.user(userId);
        if (!user.optBoolean("cmdSign"))
            throw fail(403, "Digital signature not active for the user");
        if (!user.getString("cmdPin").equals(request.optString("pin")))
            return new JSONObject().put("failed", true).put("document", JSONObject.NULL);

        PdfReader reader = new PdfReader(Base64.getMimeDecoder().decode(request.getString("document")));
        int page = request.optInt("page", 1);
        if (page < 1 || page > reader.getNumberOfPages())
            throw fail(400, "no page " + page);
        Rectangle size = reader.getPageSize(page);
        float width = 180;
        float height = 42;
        JSONObject at = request.optJSONObject("coordinates");
        // The app sends the bottom left corner in PDF points; the mark is kept on the page.
        float x = Math.max(0, Math.min(at == null ? 36 : (float) at.getDouble("x"), size.getWidth() - width));
        float y = Math.max(0, Math.min(at == null ? 36 : (float) at.getDouble("y"), size.getHeight() - height));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The mark is only a drawn rectangle and lines of text, with no cryptographic signature
        // added to the PDF, unlike a real Chave Móvel Digital signature, which embeds a digital
        // signature in the document.
        PdfStamper stamper = new PdfStamper(reader, out);
        PdfContentByte canvas = stamper.getOverContent(page);
        canvas.setRGBColorStroke(0, 70, 140);
        canvas.rectangle(x, y, width, height);
        canvas.stroke();
        canvas.beginText();
        canvas.setFontAndSize(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false), 8);
        String[] lines = {"Assinado com Chave Movel Digital", Backend.fullName(user),
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))};
        for (int i = 0; i < lines.length; i++) {
            canvas.setTextMatrix(x + 5, y + height - 12 - 11 * i);
            canvas.showText(lines[i]);
        }
        canvas.endText();
        stamper.close();
        return new JSONObject().put("failed", false).put("document", Base64.getEncoder().encodeToString(out.toByteArray()));
    }
}
