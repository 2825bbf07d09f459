// Stand-in for the biometric SDK's server (biometrid_auth_server_url): users, face and voice
// dialogues, documents and liveness checks, each answer computed from the state kept here and the
// request. The matching is a plain rule, not biometrics: a face is a 16x16 grey thumbnail of the
// image and two faces are the same when the thumbnails differ little; a voice is the energy and
// zero-crossing rate of a 16-bit PCM WAV, and two voices are the same when both are close.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BiometridServer implements HttpHandler {

    // The voice engine is configured for these languages only; the others get
    // NO_VOICE_ENGINE_CONFIGURATION_AVAILABLE.
    private static final List<String> VOICE_LANGUAGES = Arrays.asList("en", "pt");
    private static final List<String> SESSION_TYPES = Arrays.asList("enroll", "verify", "adapt", "process");
    private static final int ENROLL_SAMPLES = 3;
    // Failed verifications in a row before REQUEST_LIMIT_REACHED; restart-state or a success clears them.
    private static final int MAX_FAILURES = 3;
    private static final int THUMB = 16;
    // Mean grey difference (0-255) under which two thumbnails are the same face.
    private static final double SAME_FACE = 12;
    // A thumbnail this flat is a blank frame: no face in it.
    private static final double MIN_CONTRAST = 4;
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final String key;
    private final String secret;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Random random = new Random();

    private static class User {
        final String id;
        final String referenceId;
        String appToken;
        final List<double[]> faces = new ArrayList<>();
        final Map<String, double[]> voices = new HashMap<>();
        // The engines in the order they were enrolled: the user's authentication flow.
        final List<String> flow = new ArrayList<>();
        Dialogue dialogue;
        int failures;

        User(String id, String referenceId) {
            this.id = id;
            this.referenceId = referenceId;
        }
    }

    private static class Dialogue {
        final String type;
        final String language;
        String promptCode;
        final List<double[]> samples = new ArrayList<>();

        Dialogue(String type, String language) {
            this.type = type;
            this.language = language;
        }
    }

    // A refused request: answered {status:false, data:{message}} with this HTTP code.
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public BiometridServer(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public synchronized void reset() {
        users.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code = 200;
        String out;
        try {
            try {
                if (!key.equals(exchange.getRequestHeaders().getFirst("x-biometrid-key"))
                        || !secret.equals(exchange.getRequestHeaders().getFirst("x-biometrid-secret"))) {
                    throw new Refusal(401, "INVALID_CREDENTIALS");
                }
                synchronized (this) {
                    String type = exchange.getRequestHeaders().getFirst("Content-Type");
                    out = route(exchange.getRequestMethod(), path, type, body).toString();
                }
            } catch (Refusal r) {
                code = r.code;
                out = answer(false, message(r.getMessage())).toString();
            }
        } catch (JSONException e) {
            code = 500;
            out = "{\"status\":false,\"data\":{\"message\":\"SERVER_ERROR\"}}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject route(String method, String path, String type, byte[] body) throws JSONException, Refusal {
        String[] p = path.split("/");
        String call = method + " " + path;
        if (call.equals("GET ")) {
            // Each init opens a process of its own.
            return answer(true, new JSONObject().put("id", UUID.randomUUID().toString()));
        }
        if (call.equals("POST users")) {
            return createUser(json(body));
        }
        if (call.equals("POST users/find-by-face")) {
            double[] face = face(part(multipart(type, body), "photo"));
            User owner = owner(face, null);
            if (owner == null) {
                throw new Refusal(404, "USER_NOT_FOUND");
            }
            return answer(true, new JSONObject().put("userId", owner.id));
        }
        if (call.equals("POST users/find-face-properties")) {
            return faceProperties(part(multipart(type, body), "photo"));
        }
        if (p[0].equals("users") && p.length > 1) {
            User user = users.get(p[1]);
            if (user == null) {
                throw new Refusal(404, "USER_NOT_FOUND");
            }
            String rest = method + " " + path.substring(p[0].length() + p[1].length() + 1);
            switch (rest) {
                case "DELETE ":
                    users.remove(user.id);
                    return answer(true, new JSONObject().put("id", user.id));
                case "PATCH /app-token/update":
                    String token = json(body).optString("app_token");
                    if (token.isEmpty()) {
                        throw new Refusal(400, "INVALID_APP_TOKEN");
                    }
                    user.appToken = token;
                    return answer(true, new JSONObject().put("id", user.id));
                case "GET /enroll/status":
                    return enrollStatus(user);
                case "GET /custom/process/flow":
                    return answer(true, new JSONObject().put("flow", new JSONArray(user.flow)));
                case "GET /voice/available-languages":
                    return answer(true, new JSONArray(VOICE_LANGUAGES));
                case "GET /restart-state":
                    user.dialogue = null;
                    user.failures = 0;
                    return answer(true, message("SESSION_RESTARTED"));
                case "GET /voice/is-pending":
                    return isPending(user);
                case "GET /face/liveness":
                    return answer(true, message("LIVENESS_AVAILABLE"));
                default:
                    break;
            }
            if (p.length == 4 && p[3].equals("delete") && method.equals("DELETE")) {
                return deleteEngine(user, p[2], body.length > 0 ? json(body) : new JSONObject());
            }
            if (p.length == 5 && p[2].equals("dialogue") && method.equals("POST")) {
                if (!SESSION_TYPES.contains(p[3])) {
                    throw new Refusal(400, "INVALID_SESSION_TYPE");
                }
                if (p[4].equals("face")) {
                    return faceDialogue(user, p[3], part(multipart(type, body), "photo"));
                }
                if (p[4].equals("voice")) {
                    // A JSON body starts a dialogue; a multipart one submits an answer to it.
                    if (type != null && type.startsWith("multipart/")) {
                        Map<String, byte[]> parts = multipart(type, body);
                        return submitVoice(user, p[3], text(part(parts, "language")), part(parts, "audio"));
                    }
                    return startVoice(user, p[3], json(body).optString("language", "en"));
                }
            }
        }
        switch (call) {
            case "POST document/validate":
                return validateDocument(multipart(type, body));
            case "POST document/selfie-compare":
                Map<String, byte[]> parts = multipart(type, body);
                return compare(face(part(parts, "photo1")), face(part(parts, "photo2")));
            case "POST document/selfie-compare-base64":
                JSONObject request = json(body);
                return compare(face(base64(request.optString("photo"))), face(base64(request.optString("facemap"))));
            case "POST liveness/validate":
                return validateLiveness(json(body));
            default:
                throw new Refusal(404, "NOT_FOUND");
        }
    }

    // ----- users -----

    private JSONObject createUser(JSONObject request) throws JSONException, Refusal {
        String reference = request.optString("reference_id");
        if (reference.isEmpty()) {
            throw new Refusal(400, "INVALID_REFERENCE_ID");
        }
        // One user per reference, so a caller that creates its user at every start keeps one id.
        User user = null;
        for (User u : users.values()) {
            if (u.referenceId.equals(reference)) {
                user = u;
            }
        }
        if (user == null) {
            user = new User(UUID.randomUUID().toString(), reference);
            users.put(user.id, user);
        }
        if (!request.optString("app_token").isEmpty()) {
            user.appToken = request.optString("app_token");
        }
        return answer(true, new JSONObject().put("id", user.id).put("reference_id", reference));
    }

    private JSONObject enrollStatus(User user) throws JSONException {
        JSONArray engines = new JSONArray();
        engines.put(new JSONObject().put("type", "face").put("enrolled", !user.faces.isEmpty()));
        for (String language : VOICE_LANGUAGES) {
            engines.put(new JSONObject().put("type", "voice").put("language", language)
                    .put("enrolled", user.voices.containsKey(language)));
        }
        return answer(true, engines);
    }

    private JSONObject deleteEngine(User user, String engine, JSONObject request) throws JSONException, Refusal {
        if (engine.equals("face")) {
            user.faces.clear();
            user.flow.remove("face");
            return answer(true, message("FACE_ENROLL_DELETED"));
        }
        if (engine.equals("voice")) {
            if (request.has("language")) {
                user.voices.remove(request.getString("language"));
            } else {
                user.voices.clear();
            }
            if (user.voices.isEmpty()) {
                user.flow.remove("voice");
            }
            return answer(true, message("VOICE_ENROLL_DELETED"));
        }
        throw new Refusal(400, "INVALID_ENGINE");
    }

    // ----- face -----

    private JSONObject faceDialogue(User user, String type, byte[] photo) throws JSONException, Refusal {
        double[] face = thumbnail(photo);
        String result;
        if (face == null) {
            result = "PHOTO_NOT_READABLE";
        } else if (type.equals("enroll")) {
            if (!user.faces.isEmpty()) {
                result = "FACE_ALREADY_ENROLLED";
            } else if (contrast(face) < MIN_CONTRAST) {
                result = "FACE_ENROLLMENT_FAILED";
            } else if (owner(face, user) != null) {
                // The SDK reads a refusal with alreadyExists as a face enrolled for another user.
                return answer(false, message("FACE_ALREADY_DETECTED_ON_GALLERY").put("alreadyExists", true));
            } else {
                user.faces.add(face);
                enrolled(user, "face");
                result = "FACE_ENROLLED_WITH_SUCCESS";
            }
        } else if (type.equals("process") && !user.flow.contains("face")) {
            result = "NO_FACE_ENGINE_CONFIGURATION_AVAILABLE";
        } else if (user.faces.isEmpty()) {
            result = "ENROLL_USER_FACE_FIRST";
        } else if (user.failures >= MAX_FAILURES) {
            result = "REQUEST_LIMIT_REACHED";
        } else if (!matches(user.faces, face)) {
            user.failures++;
            result = type.equals("adapt") ? "FACE_ADAPT_FAILED" : "FACE_RECOGNITION_FAILED";
        } else {
            user.failures = 0;
            if (type.equals("adapt")) {
                user.faces.add(face);
            }
            result = type.equals("adapt") ? "FACE_ADAPTED_WITH_SUCCESS" : "FACE_RECOGNIZED_WITH_SUCCESS";
        }
        return answer(true, message(result));
    }

    private JSONObject faceProperties(byte[] photo) throws JSONException, Refusal {
        BufferedImage image = image(photo);
        double[] face = thumbnail(image);
        double mean = 0;
        for (double v : face) {
            mean += v / face.length;
        }
        return answer(true, new JSONObject().put("width", image.getWidth()).put("height", image.getHeight())
                .put("brightness", Math.round(mean)).put("contrast", Math.round(contrast(face)))
                .put("faceDetected", contrast(face) >= MIN_CONTRAST));
    }

    // The user (other than the one excluded) with an enrolled face that matches, or null.
    private User owner(double[] face, User excluded) {
        for (User u : users.values()) {
            if (u != excluded && matches(u.faces, face)) {
                return u;
            }
        }
        return null;
    }

    private static boolean matches(List<double[]> faces, double[] face) {
        for (double[] f : faces) {
            if (same(f, face)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(double[] a, double[] b) {
        double difference = 0;
        for (int i = 0; i < a.length; i++) {
            difference += Math.abs(a[i] - b[i]) / a.length;
        }
        return difference < SAME_FACE;
    }

    private static double contrast(double[] face) {
        double mean = 0;
        double variance = 0;
        for (double v : face) {
            mean += v / face.length;
        }
        for (double v : face) {
            variance += (v - mean) * (v - mean) / face.length;
        }
        return Math.sqrt(variance);
    }

    private static BufferedImage image(byte[] data) throws Refusal {
        try {
            BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                return image;
            }
        } catch (IOException ignored) {
            // not an image: refused below
        }
        throw new Refusal(400, "INVALID_PHOTO");
    }

    private static double[] face(byte[] data) throws Refusal {
        return thumbnail(image(data));
    }

    // The grey thumbnail, or null when the data are no image.
    private static double[] thumbnail(byte[] data) {
        try {
            return face(data);
        } catch (Refusal r) {
            return null;
        }
    }

    // Block averages of the grey levels, so the same picture at another size or JPEG quality
    // gives nearly the same thumbnail.
    private static double[] thumbnail(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        double[] sum = new double[THUMB * THUMB];
        int[] count = new int[THUMB * THUMB];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                int cell = (y * THUMB / h) * THUMB + x * THUMB / w;
                sum[cell] += 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
                count[cell]++;
            }
        }
        for (int i = 0; i < sum.length; i++) {
            sum[i] = count[i] == 0 ? 0 : sum[i] / count[i];
        }
        return sum;
    }

    // ----- documents and liveness -----

    private JSONObject validateDocument(Map<String, byte[]> parts) throws JSONException, Refusal {
        double[] front = face(part(parts, "front"));
        double[] back = parts.containsKey("back") ? face(parts.get("back")) : null;
        // A side is readable when it is not a blank frame.
        if (contrast(front) < MIN_CONTRAST || (back != null && contrast(back) < MIN_CONTRAST)) {
            return answer(false, message("DOCUMENT_NOT_READABLE"));
        }
        return answer(true, message("DOCUMENT_VALIDATED").put("sides", back == null ? 1 : 2));
    }

    private static JSONObject compare(double[] a, double[] b) throws JSONException {
        return same(a, b) ? answer(true, message("FACE_COMPARED_WITH_SUCCESS"))
                : answer(false, message("FACE_COMPARISON_FAILED"));
    }

    private static JSONObject validateLiveness(JSONObject request) throws JSONException {
        byte[] facemap = base64(request.optString("facemap"));
        boolean passed = !request.optString("sessionId").isEmpty() && facemap != null && facemap.length > 0
                && thumbnail(base64(request.optString("auditTrailImage"))) != null;
        return answer(passed, message(passed ? "LIVENESS_VALIDATION_PASSED" : "LIVENESS_VALIDATION_FAILED"));
    }

    // ----- voice -----

    private JSONObject isPending(User user) throws JSONException {
        JSONObject answer = new JSONObject().put("status", true);
        // No data at all means nothing is pending, so the SDK starts a dialogue.
        if (user.dialogue != null) {
            answer.put("data", new JSONObject().put("promptCode", user.dialogue.promptCode)
                    .put("sessionType", user.dialogue.type).put("language", user.dialogue.language));
        }
        return answer;
    }

    private JSONObject startVoice(User user, String type, String language) throws JSONException {
        Dialogue dialogue = dialogue(user, type, language);
        return answer(true, new JSONObject().put("promptCode", dialogue.promptCode)
                .put("sessionType", type).put("language", language));
    }

    // The user's open dialogue of that type and language, or a new one with a fresh prompt.
    private Dialogue dialogue(User user, String type, String language) {
        if (user.dialogue == null || !user.dialogue.type.equals(type) || !user.dialogue.language.equals(language)) {
            user.dialogue = new Dialogue(type, language);
            user.dialogue.promptCode = prompt();
        }
        return user.dialogue;
    }

    // The digits the speaker is asked to say; the SDK also names its recording after it.
    private String prompt() {
        return "digits_" + (1000 + random.nextInt(9000));
    }

    private JSONObject submitVoice(User user, String type, String language, byte[] audio) throws JSONException {
        double[] voice = voice(audio);
        String result;
        String next = null;
        if (!VOICE_LANGUAGES.contains(language)) {
            result = "NO_VOICE_ENGINE_CONFIGURATION_AVAILABLE";
        } else if (voice == null) {
            result = "AUDIO_NOT_READABLE";
        } else if (type.equals("enroll")) {
            if (user.voices.containsKey(language)) {
                result = "USER_VOICE_ALREADY_ENROLLED";
            } else {
                Dialogue dialogue = dialogue(user, type, language);
                if (!suitable(voice) || (!dialogue.samples.isEmpty() && !sameVoice(dialogue.samples.get(0), voice))) {
                    user.dialogue = null;
                    result = "AUDIO_ENROLLMENT_FAILED";
                } else {
                    dialogue.samples.add(voice);
                    if (dialogue.samples.size() < ENROLL_SAMPLES) {
                        dialogue.promptCode = prompt();
                        next = dialogue.promptCode;
                        result = "AUDIO_SUBMITTED_WITH_SUCCESS";
                    } else {
                        user.voices.put(language, average(dialogue.samples));
                        enrolled(user, "voice");
                        user.dialogue = null;
                        result = "AUDIO_ENROLLED_WITH_SUCCESS";
                    }
                }
            }
        } else if (type.equals("process") && !user.flow.contains("voice")) {
            result = "NO_VOICE_ENGINE_CONFIGURATION_AVAILABLE";
        } else if (!user.voices.containsKey(language)) {
            result = "ENROLL_USER_VOICE_FIRST";
        } else if (user.failures >= MAX_FAILURES) {
            result = "REQUEST_LIMIT_REACHED";
        } else if (!suitable(voice) || !sameVoice(user.voices.get(language), voice)) {
            user.failures++;
            result = type.equals("adapt") ? "AUDIO_SAMPLE_NOT_SUITABLE_FOR_ADAPTION"
                    : "AUDIO_RECOGNITION_PROCESS_FAILED";
        } else {
            user.failures = 0;
            if (type.equals("adapt")) {
                user.voices.put(language, average(Arrays.asList(user.voices.get(language), voice)));
            }
            result = type.equals("adapt") ? "CLAIMANT_ADAPTED_WITH_SUCCESS" : "AUDIO_RECOGNIZED_WITH_SUCCESS";
        }
        if (!type.equals("enroll")) {
            user.dialogue = null;
        }
        JSONObject data = message(result);
        if (next != null) {
            data.put("promptCode", next);
        }
        return answer(true, data);
    }

    // {seconds, RMS, zero crossings per second} of a 16-bit PCM WAV, or null when it is none.
    private static double[] voice(byte[] wav) {
        if (wav == null || wav.length < 12 || !new String(wav, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                || !new String(wav, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0;
        int channels = 1;
        int at = 12;
        while (at + 8 <= wav.length) {
            String chunk = new String(wav, at, 4, StandardCharsets.ISO_8859_1);
            int size = Math.min(buffer.getInt(at + 4), wav.length - at - 8);
            if (size < 0) {
                return null;
            }
            if (chunk.equals("fmt ") && size >= 16) {
                if (buffer.getShort(at + 8) != 1 || buffer.getShort(at + 22) != 16) {
                    return null;
                }
                channels = buffer.getShort(at + 10);
                rate = buffer.getInt(at + 12);
            } else if (chunk.equals("data") && rate > 0) {
                int samples = size / 2;
                if (samples == 0) {
                    return null;
                }
                double energy = 0;
                int crossings = 0;
                short previous = 0;
                for (int i = 0; i < samples; i++) {
                    short s = buffer.getShort(at + 8 + 2 * i);
                    energy += (double) s * s;
                    if (i > 0 && (s >= 0) != (previous >= 0)) {
                        crossings++;
                    }
                    previous = s;
                }
                double seconds = (double) samples / channels / rate;
                return new double[]{seconds, Math.sqrt(energy / samples), crossings / seconds};
            }
            at += 8 + size + (size & 1);
        }
        return null;
    }

    // Half a second of sound above a whisper: silence or a click cannot be enrolled or compared.
    private static boolean suitable(double[] voice) {
        return voice[0] >= 0.5 && voice[1] >= 100;
    }

    private static boolean sameVoice(double[] a, double[] b) {
        double loudness = a[1] / b[1];
        return loudness > 0.5 && loudness < 2 && Math.abs(a[2] - b[2]) <= 0.15 * Math.max(a[2], b[2]) + 1;
    }

    private static double[] average(List<double[]> voices) {
        double[] mean = new double[3];
        for (double[] v : voices) {
            for (int i = 0; i < mean.length; i++) {
                mean[i] += v[i] / voices.size();
            }
        }
        return mean;
    }

    private static void enrolled(User user, String engine) {
        if (!user.flow.contains(engine)) {
            user.flow.add(engine);
        }
    }

    // ----- requests and answers -----

    private static JSONObject answer(boolean status, Object data) throws JSONException {
        return new JSONObject().put("status", status).put("data", data);
    }

    private static JSONObject message(String message) throws JSONException {
        return new JSONObject().put("message", message);
    }

    private static JSONObject json(byte[] body) throws Refusal {
        try {
            return new JSONObject(text(body));
        } catch (JSONException e) {
            throw new Refusal(400, "INVALID_REQUEST");
        }
    }

    private static String text(byte[] data) {
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] base64(String text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] part(Map<String, byte[]> parts, String name) throws Refusal {
        if (!parts.containsKey(name)) {
            throw new Refusal(400, "MISSING_" + name.toUpperCase());
        }
        return parts.get(name);
    }

    // The named parts of a multipart/form-data body, split at its boundary.
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                // The part's content ends with the CRLF before the next delimiter.
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
