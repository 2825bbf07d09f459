package pt.opensoft.biocid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.room.Room;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import standin.StandInServers;

/** What the job tests share: waiting for background work, the next screen, the stand-in backend, a signed-in device. */
public final class Jobs {

    /** E-mail and password of seed users 101, 102 and 103. */
    private static final String[] USERS = {"rui.costa@biocid.test", "Funcionario#1", "ana.silva@biocid.test", "Cidada#2",
            "joao.santos@biocid.test", "Cidadao#3"};

    /** Runs the main looper until the condition holds, up to 20 s; its clock moves in small steps, for delayed posts. */
    public static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20_000; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the activity starts for a result, once it has. */
    public static IntentForResult next(Activity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A call to the backend with the api key and, if given, a Bearer token; the answer's text. */
    public static String http(String method, String path, Object body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(prop("api_base") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("token", prop("api_key"));
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    public static JSONObject backend(String method, String path, Object body, String token) throws Exception {
        return new JSONObject(http(method, path, body, token));
    }

    /** The backend as an employee sees it: with 101's Bearer token. */
    public static JSONObject backend(String method, String path, Object body) throws Exception {
        return backend(method, path, body, login("rui.costa@biocid.test", "Funcionario#1").getString("access_token"));
    }

    /** The backend's tokens for the user. */
    public static JSONObject login(String email, String password) throws Exception {
        return backend("POST", "users/login", new JSONObject().put("username", email).put("password", password), null);
    }

    /** What an earlier login left on the device: the backend's tokens (returns the access token). */
    public static String signIn(String email, String password) throws Exception {
        JSONObject tokens = login(email, password);
        edit().putString("access_token", tokens.getString("access_token"))
                .putString("refresh_token", tokens.getString("refresh_token")).commit();
        return tokens.getString("access_token");
    }

    private static SharedPreferences.Editor edit() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit();
    }

    public static BiometricDatabase database() {
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), BiometricDatabase.class, "biometric_database")
                .addMigrations(Utils.MIGRATION_1_2).allowMainThreadQueries().build();
    }

    /** What login and PIN leave for seed user 101 (the employee), 102 or 103 on a fresh seed: tokens, flag, user row with PIN 1234. */
    public static String signIn(long userId) throws Exception {
        StandInServers.start();
        boolean employee = userId == 101;
        int i = (int) (userId - 101) * 2;
        String token = signIn(USERS[i], USERS[i + 1]);
        edit().putBoolean("Employee", employee).commit();
        User user = new User();
        user.setUserId(userId);
        user.setHasPin(true);
        user.setPin(1234);
        user.setEmployee(employee);
        save(user).close();
        return token;
    }

    /** Writes the local user row (uid 0) and leaves the database open. */
    public static BiometricDatabase save(User user) {
        BiometricDatabase db = database();
        user.setUid(0);
        db.userDao().insert(user);
        return db;
    }

    public static String prop(String key) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/app.prod.properties")) {
            p.load(in);
        }
        return p.getProperty(key);
    }
}
