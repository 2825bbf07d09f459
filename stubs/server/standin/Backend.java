// Stand-in for the app's backend at api_base: login and tokens, users, phone codes, ID numbers and
// photos, video-conference records, documents and their signatures, biometric-data records and
// the liveness config. It checks the api_key "token" header, the Bearer tokens it issued and who
// may see what, and computes every answer from the in-memory state loaded from the seed.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.StandInServers.fail;

/**
 * Each request's routing runs while holding this object's lock, the same lock the synchronized
 * methods take, so the plain HashMap and LinkedHashMap fields need no further guarding; phoneCodes
 * is a ConcurrentHashMap and visible to the package.
 */
class Backend implements HttpHandler {
    /**
     * Prefix that load puts before each seeded PDF, and that signedPdf requires and strips before
     * decoding.
     */
    private static final String PDF = "data:application/pdf;base64,";
    /**
     * The type of identity video conferences: get-auth reports the user's last one, and setting
     * one to END_SUCCESS marks its user authenticated.
     */
    private static final String AUTH_VC = "Autenticação";
    /**
     * The only states PUT video-conference/update accepts; any other gives 400.
     */
    private static final List<String> VC_STATES = Arrays.asList("SCHEDULED", "IN_PROCESS",
            "WAITING_FOR_SCHEDULING", "WAITING_FOR_APPROVAL", "END_SUCCESS", "CANCELED");
    // The smallest face photo, in pixels each way, that the validation accepts.
    private static final int MIN_PHOTO = 100;

    /**
     * Compared with the "token" header on every call except the refresh-token call.
     */
    private final String apiKey;
    /**
     * Path prefix that handle cuts off by length, so request paths are expected to begin with it.
     */
    private final String base;
    /**
     * Assigned from outside; cmdLogin calls it, so it has to be set before a CMD login arrives.
     */
    CmdServer cmd;
    /**
     * User id to the last six-digit code sent; a new PUT users/phone replaces it and a correct
     * entry removes it.
     */
    final Map<Long, String> phoneCodes = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Map<Long, JSONObject> videoConferences = new LinkedHashMap<>();
    private final Map<Long, JSONObject> documents = new LinkedHashMap<>();
    private final Map<Long, JSONObject> records = new LinkedHashMap<>();
    /**
     * Access token to {user id, expiry in epoch milliseconds}.
     */
    private final Map<String, long[]> accessTokens = new HashMap<>();
    /**
     * Entries are removed only by load, so one refresh token can mint any number of access tokens.
     */
    private final Map<String, Long> refreshTokens = new HashMap<>();
    /**
     * Signaling token to the user it was issued for; other servers ask about it through
     * isSignalingToken.
     */
    private final Map<String, Long> signalingTokens = new HashMap<>();
    private JSONObject files;
    private JSONObject liveness;
    private JSONObject idCards;
    long companyId;
    /**
     * Access-token lifetime, e.g. accessTokenMinutes 30 gives 1_800_000 ms.
     */
    private long tokenMillis;

    Backend(String apiKey, String base) {
        this.apiKey = apiKey;
        this.base = base;
    }

    /**
     * Replaces all state with the seed; a seed missing one of the keys throws after the maps are
     * already cleared, leaving only what was read so far.
     */
    synchronized void load(JSONObject seed) throws JSONException {
        // Clearing the token maps too means tokens issued before a reload stop working.
        for (Map<?, ?> map : Arrays.asList(phoneCodes, users, videoConferences, documents, records, accessTokens,
                refreshTokens, signalingTokens))
            map.clear();
        files = seed.getJSONObject("files");
        liveness = seed.getJSONObject("liveness");
        idCards = seed.getJSONObject("idCards");
        companyId = seed.getLong("companyId");
        tokenMillis = seed.getLong("accessTokenMinutes") * 60_000;
        // The maps hold the objects taken from the seed arrays, and every later change is made on
        // those objects.
        index(seed.getJSONArray("users"), users);
        index(seed.getJSONArray("videoConferences"), videoConferences);
        index(seed.getJSONArray("biometricData"), records);
        index(seed.getJSONArray("documents"), documents);
        // Runs after documents is indexed and files is set, since it reads both.
        for (JSONObject doc : documents.values()) {
            // The seed names its PDFs; the app expects them as data URLs.
            doc.put("document_original", PDF + files.getString(doc.getString("original")));
            // The signed copy is optional; a name missing from files throws.
            if (doc.has("signed"))
                doc.put("document_signed", PDF + files.getString(doc.getString("signed")));
        }
    }

    /**
     * Keyed by each element's "id"; two elements with the same id leave the later one.
     */
    private static void index(JSONArray array, Map<Long, JSONObject> map) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            map.put(array.getJSONObject(i).getLong("id"), array.getJSONObject(i));
    }

    /**
     * Setting the expiry to 0 makes caller reject every current access token, while refresh tokens
     * still work, so the app must refresh.
     */
    synchronized void expireAccessTokens() {
        for (long[] token : accessTokens.values())
            token[1] = 0;
    }

    synchronized boolean isSignalingToken(String token) {
        return token != null && signalingTokens.containsKey(token);
    }

    synchronized JSONObject user(long id) {
        return find(users, id, "user");
    }

    /**
     * The id may be a Long or a String: "42" and 42L both find key 42; a non-numeric id throws
     * NumberFormatException rather than the 404.
     */
    private static JSONObject find(Map<Long, JSONObject> map, Object id, String what) {
        JSONObject found = map.get(Long.parseLong(String.valueOf(id)));
        if (found == null)
            throw fail(404, "no " + what + " " + id);
        return found;
    }

    /**
     * Case-insensitive match in seed order, so the first user with that e-mail wins.
     */
    synchronized JSONObject userByEmail(String email) {
        for (JSONObject user : users.values())
            if (user.optString("email").equalsIgnoreCase(email))
                return user;
        return null;
    }

    /**
     * The user whose e-mail and password these are, or null: the portal, the backend login and the
     * CMD login page share the accounts.
     */
    synchronized JSONObject signIn(String email, String password) {
        JSONObject user = email == null ? null : userByEmail(email);
        return user != null && user.optString("password").equals(password) ? user : null;
    }

    /**
     * A missing part becomes empty, e.g. only firstName "Ana" gives "Ana ".
     */
    static String fullName(JSONObject user) {
        return user.optString("firstName") + " " + user.optString("lastName");
    }

    private static boolean employee(JSONObject user) {
        return "funcionario".equals(user.optString("role"));
    }

    /**
     * Copies the named keys, a missing one as JSON null, since the app reads keys that may be null.
     */
    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        // pick(null, "id") gives {"id": null}, which get-auth returns when the user has no
        // identity call.
        JSONObject out = new JSONObject();
        for (String key : keys)
            out.put(key, from == null || from.isNull(key) ? JSONObject.NULL : from.get(key));
        return out;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // E.g. with base "/api/", the URI "/api/users/12/" becomes call "GET users/12"; trailing
        // slashes are dropped.
        StandInServers.serve(ex, () -> {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().substring(base.length()).replaceAll("/+$", "");
            // GET requests get a null body, so no GET branch of route may read it.
            JSONObject body = method.equals("GET") ? null : StandInServers.body(ex);
            synchronized (this) {
                return route(ex, method + " " + path, StandInServers.params(ex.getRequestURI().getRawQuery()), body);
            }
        });
    }

    /**
     * Checks run in order: refresh token, then api key, then password or CMD login, then the
     * Bearer token for everything else.
     */
    private Object route(HttpExchange ex, String call, Map<String, String> query, JSONObject body) throws Exception {
        // The app's refresh request is a bare Volley request without the api key: the refresh
        // token is its credential.
        if (call.equals("POST users/refresh-token"))
            return access(refreshTokens.get(body.optString("refresh_token")));
        // A missing header gives null, which never equals the key.
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("token")))
            throw fail(401, "wrong api key");
        if (call.equals("POST users/login")) {
            JSONObject user = signIn(body.getString("username"), body.getString("password"));
            if (user == null)
                throw fail(401, "wrong e-mail or password");
            return tokens(user);
        }
        if (call.equals("POST users/login/cmd"))
            return cmdLogin(ex);

        // From here on every call needs a valid, unexpired Bearer token.
        JSONObject me = caller(ex);
        switch (call) {
            case "GET users/check-role":
                // A user without a role is reported as "cidadao".
                return user(own(me, query.get("userId"))).optString("role", "cidadao");
            case "POST users":
                return create(me, body);
            case "PUT users/phone": {
                long id = own(me, body.getString("userId"));
                // Zero-padded to six digits, e.g. 4821 gives "004821".
                String code = String.format("%06d", StandInServers.randomInt(1_000_000));
                phoneCodes.put(id, code);
                // The code is only printed to standard output; no message is sent.
                System.out.println("[stand-in backend] SMS to " + user(id).optString("phone") + " for user " + id + ": " + code);
                return new JSONObject().put("userId", id);
            }
            case "PUT users/token": {
                long id = own(me, body.getString("userId"));
                // No stored code gives null and a missing phoneToken gives "", so either case
                // fails; a wrong guess keeps the code for another try.
                boolean right = body.optString("phoneToken").equals(phoneCodes.get(id));
                if (right) {
                    phoneCodes.remove(id);
                    user(id).put("phoneVerified", true);
                }
                return new JSONObject().put("tokenError", !right);
            }
            case "POST users/update-nic": {
                long id = own(me, body.getString("userId"));
                // The card must exist under this NIC, belong to this user and have the type asked;
                // only then is the NIC saved.
                JSONObject card = idCards.optJSONObject(body.getString("nic"));
                boolean hasCni = card != null && card.getLong("userId") == id
                        && card.getString("type").equals(body.getString("tipoDocumento"));
                if (hasCni)
                    user(id).put("nic", body.getString("nic"));
                return new JSONObject().put("hasCni", hasCni);
            }
            case "GET video-conference/get-auth": {
                JSONObject user = user(own(me, query.get("userId")));
                JSONObject vc = null;
                // Iteration follows seed order, so the last matching identity call wins.
                for (JSONObject each : videoConferences.values())
                    if (each.getLong("userId") == user.getLong("id") && AUTH_VC.equals(each.getString("type")))
                        vc = each;
                return pick(vc, "id", "state", "type", "room", "pedidoId", "scheduledDate", "scheduledSlot")
                        .put("userName", fullName(user));
            }
            case "GET video-conference/signaling-token": {
                // A fresh token per call; earlier ones stay valid until the next load.
                String token = StandInServers.randomToken();
                signalingTokens.put(token, own(me, query.get("userId")));
                return new JSONObject().put("token", token);
            }
            case "PUT video-conference/update":
                return updateVideoConference(me, body);
            case "GET video-conference":
                // With vcId, one call that the caller may see; otherwise the list for the user, in
                // seed order.
                return query.containsKey("vcId") ? videoConference(me, query.get("vcId")) : byUser(videoConferences,
                        own(me, query.get("userId")), "id", "tipoPedido", "type", "state", "scheduledDate", "scheduledSlot", "pedidoId");
            case "GET liveness/config":
                // The livenessToken is random each time and kept nowhere.
                return pick(liveness, "publicKey", "appId", "expiryDate", "key")
                        .put("livenessToken", StandInServers.randomToken());
            case "GET digital-signature/user-documents":
                return userDocuments(own(me, query.get("userId")));
            case "PUT digital-signature/document-sign": {
                // Access is checked and the PDF validated before anything changes; the state moves
                // to PENDING only when no signature is still pending, otherwise it stays.
                JSONObject doc = document(me, body.getLong("id"));
                doc.put("document_signed", signedPdf(body));
                if (pending(doc) == 0)
                    doc.put("state", "PENDING");
                touch(doc);
                return pick(doc, "id", "state");
            }
            case "PUT biometric-data/validate": {
                BufferedImage photo = image(body.optString("facePhoto"));
                // 1 means unreadable, 2 means under MIN_PHOTO on either side (e.g. 120x80 gives
                // 2), 0 means valid.
                int errorCode = photo == null ? 1 : photo.getWidth() < MIN_PHOTO || photo.getHeight() < MIN_PHOTO ? 2 : 0;
                return new JSONObject().put("valid", errorCode == 0).put("errorCode", errorCode);
            }
            case "PUT biometric-data/photos":
                return storePhotos(me, body);
            default:
                break;
        }

        // The remaining calls end with an id.
        int slash = call.lastIndexOf('/');
        long id;
        try {
            id = Long.parseLong(call.substring(slash + 1));
        } catch (NumberFormatException e) {
            throw fail(404, "no endpoint " + call);
        }
        switch (call.substring(0, slash + 1)) {
            case "GET users/": {
                JSONObject user = user(own(me, id));
                // A user without "registered" counts as registered; an unregistered one reports
                // "null" true and skipOTP and authenticated false.
                boolean known = user.optBoolean("registered", true);
                return new JSONObject().put("null", !known).put("skipOTP", known && user.optBoolean("skipOTP"))
                        .put("authenticated", known && user.optBoolean("authenticated"));
            }
            case "GET users/photo/": {
                // The photo is the files entry named by the card of the user's stored NIC.
                JSONObject card = idCards.optJSONObject(user(own(me, id)).optString("nic"));
                return new JSONObject().put("hasCni", card != null)
                        .put("base64", card == null ? JSONObject.NULL : files.getString(card.getString("photo")));
            }
            case "PUT users/auth/":
                // Marks the user authenticated with no further condition than access to the
                // record.
                return pick(user(own(me, id)).put("authenticated", true), "id", "authenticated");
            case "GET digital-signature/document/": {
                JSONObject doc = document(me, id);
                JSONArray signatures = new JSONArray();
                for (JSONObject signature : signatures(doc))
                    signatures.put(pick(signature, "id", "userId", "cidadaoId", "pendingSignature", "responsible"));
                // "signatures" is JSON null when the document has no such key, and an empty array
                // when it has an empty one.
                return pick(doc, "name", "state", "document_original", "document_signed")
                        .put("pendingSignaturesCount", pending(doc))
                        .put("signatures", doc.has("signatures") ? signatures : JSONObject.NULL);
            }
            case "PUT digital-signature/responsible/sign/":
                return signAsResponsible(me, id, body);
            case "GET biometric-data/user/":
                return byUser(records, own(me, id), "id", "processId", "state", "type", "needsPhoto",
                        "needsFingerprint", "needsSignature", "endDate");
            default:
                throw fail(404, "no endpoint " + call);
        }
    }

    /**
     * Each login adds a refresh token besides the access token.
     */
    private JSONObject tokens(JSONObject user) throws JSONException {
        String refresh = StandInServers.randomToken();
        refreshTokens.put(refresh, user.getLong("id"));
        return access(user.getLong("id")).put("refresh_token", refresh);
    }

    private JSONObject access(Long userId) throws JSONException {
        if (userId == null)
            throw fail(401, "unknown refresh token");
        String access = StandInServers.randomToken();
        accessTokens.put(access, new long[]{userId, System.currentTimeMillis() + tokenMillis});
        return new JSONObject().put("access_token", access);
    }

    /**
     * The CMD access token names the user; the id token must be the one CMD issued for the same
     * user.
     */
    private JSONObject cmdLogin(HttpExchange ex) throws JSONException {
        // Both CMD tokens must resolve to the same user id; an unknown access token gives null and
        // 401.
        Long id = cmd.accessTokenUser(ex.getRequestHeaders().getFirst("tokenCmd"));
        if (id == null || !id.equals(cmd.idTokenUser(ex.getRequestHeaders().getFirst("idToken"))))
            throw fail(401, "invalid CMD tokens");
        JSONObject user = user(id);
        return tokens(user).put("userId", id).put("firstName", user.optString("firstName"))
                .put("lastName", user.optString("lastName")).put("role", user.optString("role", "cidadao"));
    }

    private JSONObject caller(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // "Bearer " is seven characters, so the token starts at index 7.
        long[] token = header == null || !header.startsWith("Bearer ") ? null : accessTokens.get(header.substring(7));
        // An expiry of 0, set by expireAccessTokens, is always in the past.
        if (token == null || token[1] < System.currentTimeMillis())
            throw fail(401, "invalid or expired access token");
        return users.get(token[0]);
    }

    /**
     * Citizens reach only their own records; employees reach everyone's.
     */
    private long own(JSONObject me, Object userId) throws JSONException {
        // Parses a String or Long id; an employee passes for any id, a citizen only for their own.
        long id = Long.parseLong(String.valueOf(userId));
        if (me.getLong("id") != id && !employee(me))
            throw fail(403, "not your record");
        return id;
    }

    /**
     * The user must already be in the seed (else 404), and since "registered" defaults to true
     * only users seeded with registered false can be created; others get 409.
     */
    private JSONObject create(JSONObject me, JSONObject body) throws JSONException {
        JSONObject user = user(own(me, body.getString("userId")));
        if (user.optBoolean("registered", true))
            throw fail(409, "user " + user.getLong("id") + " already exists");
        user.put("registered", true).put("state", body.getString("state"));
        return pick(user, "id", "state");
    }

    private JSONObject updateVideoConference(JSONObject me, JSONObject body) throws JSONException {
        // Lookup, ownership and state are all checked before the state is written, so a failing
        // call changes nothing.
        JSONObject vc = find(videoConferences, body.getLong("id"), "video conference");
        own(me, vc.getString("userId"));
        String state = body.getString("state");
        if (!VC_STATES.contains(state))
            throw fail(400, "unknown state " + state);
        vc.put("state", state);
        // An identity call that ends well is what verifies the user.
        if (state.equals("END_SUCCESS") && AUTH_VC.equals(vc.getString("type")))
            user(vc.getLong("userId")).put("authenticated", true);
        return pick(vc, "id", "state");
    }

    private JSONObject videoConference(JSONObject me, String vcId) throws JSONException {
        JSONObject vc = find(videoConferences, vcId, "video conference");
        own(me, vc.getString("userId"));
        return pick(vc, "id", "room", "userId").put("userName", fullName(user(vc.getLong("userId"))));
    }

    /**
     * Picks the given keys of each entry for the user, in seed order; no match gives an empty
     * array.
     */
    private static JSONArray byUser(Map<Long, JSONObject> map, long userId, String... keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject each : map.values())
            if (each.getLong("userId") == userId)
                out.put(pick(each, keys));
        return out;
    }

    private JSONArray userDocuments(long userId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject doc : documents.values()) {
            if (!involves(doc, userId))
                continue;
            // True when any of this user's signatures on the document is no longer pending.
            boolean signedByUser = false;
            for (JSONObject signature : signatures(doc))
                signedByUser |= signature.getLong("userId") == userId && !signature.getBoolean("pendingSignature");
            // AWAITING, PENDING and VALIDATED have their own labels; every other state is shown as
            // rejected.
            String state = doc.getString("state");
            out.put(pick(doc, "id", "processId", "updatedAt", "state", "requester", "type")
                    .put("stateDescription", state.equals("AWAITING") ? "A aguardar assinatura" : state.equals("PENDING")
                            ? "Em validação" : state.equals("VALIDATED") ? "Validado" : "Rejeitado")
                    .put("signedByUser", signedByUser));
        }
        return out;
    }

    /**
     * The owner and every signer of a document see it.
     */
    private static boolean involves(JSONObject doc, long userId) throws JSONException {
        // A signature without userId reads as 0 here.
        boolean involved = doc.getLong("userId") == userId;
        for (JSONObject signature : signatures(doc))
            involved |= signature.optLong("userId") == userId;
        return involved;
    }

    private JSONObject document(JSONObject me, long id) throws JSONException {
        JSONObject doc = find(documents, id, "document");
        if (!employee(me) && !involves(doc, me.getLong("id")))
            throw fail(403, "not your document");
        return doc;
    }

    private static int pending(JSONObject doc) throws JSONException {
        int count = 0;
        for (JSONObject signature : signatures(doc))
            count += signature.getBoolean("pendingSignature") ? 1 : 0;
        return count;
    }

    /**
     * A document without signatures gives an empty list, so pending counts 0 for it.
     */
    private static List<JSONObject> signatures(JSONObject doc) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray signatures = doc.optJSONArray("signatures");
        for (int i = 0; signatures != null && i < signatures.length(); i++)
            list.add(signatures.getJSONObject(i));
        return list;
    }

    private static void touch(JSONObject doc) throws JSONException {
        // Local time with no zone, to the second.
        doc.put("updatedAt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
    }

    /**
     * The signed copy must be a data URL holding a PDF.
     */
    private static String signedPdf(JSONObject body) throws JSONException {
        String value = body.getString("document_signed");
        // The MIME decoder accepts line breaks in the Base64; a value without the prefix becomes
        // an empty array and fails the check below.
        byte[] pdf = value.startsWith(PDF) ? Base64.getMimeDecoder().decode(value.substring(PDF.length())) : new byte[0];
        // Math.min keeps data shorter than five bytes from throwing; such data never matches.
        if (!new String(pdf, 0, Math.min(5, pdf.length)).equals("%PDF-"))
            throw fail(400, "document_signed is not a PDF data URL");
        return value;
    }

    /**
     * Searches every document for the signature id and acts on the first match; the caller must be
     * its signer or an employee, and the document's state is left as it was.
     */
    private JSONObject signAsResponsible(JSONObject me, long signatureId, JSONObject body) throws JSONException {
        for (JSONObject doc : documents.values()) {
            for (JSONObject signature : signatures(doc)) {
                if (signature.getLong("id") != signatureId)
                    continue;
                if (!signature.getBoolean("pendingSignature"))
                    throw fail(409, "signature " + signatureId + " is already made");
                if (signature.optLong("userId") != me.getLong("id") && !employee(me))
                    throw fail(403, "not your signature");
                doc.put("document_signed", signedPdf(body));
                signature.put("pendingSignature", false);
                touch(doc);
                return new JSONObject().put("id", signatureId).put("pendingSignaturesCount", pending(doc));
            }
        }
        throw fail(404, "no signature " + signatureId);
    }

    /**
     * Bad Base64 gives null, and so does data that no installed ImageIO reader recognises.
     */
    static BufferedImage image(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Checks run in order: record exists, belongs to the user, still lacks its files, and has each
     * needed file unless the matching skip flag is set.
     */
    private JSONObject storePhotos(JSONObject me, JSONObject body) throws JSONException {
        JSONObject record = find(records, body.getLong("id"), "biometric-data record");
        if (record.getLong("userId") != own(me, body.getString("userId")))
            throw fail(403, "record " + record.getLong("id") + " is not this user's");
        if (!record.getString("state").equals("Missing files"))
            throw fail(409, "record " + record.getLong("id") + " has its files");
        boolean face = image(body.optString("facePhoto")) != null;
        boolean fingers = !body.optString("leftFingerPhoto").isEmpty() && !body.optString("rightFingerPhoto").isEmpty();
        boolean signature = !body.optString("signaturePhoto").isEmpty();
        // && binds tighter than ||, so each line is one requirement; e.g. needsFingerprint with
        // one finger photo empty and no skippedFinger gives 400.
        if (record.getBoolean("needsPhoto") && !face
                || record.getBoolean("needsFingerprint") && !fingers && !body.optBoolean("skippedFinger")
                || record.getBoolean("needsSignature") && !signature && !body.optBoolean("skippedSignature"))
            throw fail(400, "files missing for record " + record.getLong("id"));
        // Keys missing from the body come back from opt as null, and putting null removes that key
        // from the record.
        for (String key : new String[]{"facePhoto", "leftFingerPhoto", "rightFingerPhoto", "signaturePhoto",
                "skippedFinger", "skippedSignature"})
            record.put(key, body.opt(key));
        // Once Submitted, a second upload for the record answers 409.
        record.put("state", "Submitted");
        return pick(record, "id", "state");
    }
}
