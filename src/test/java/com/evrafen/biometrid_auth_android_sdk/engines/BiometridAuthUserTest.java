/*
 * Robolectric tests of the user engine and of BiometridAuth's init and session restart, run
 * against the servers started by Callbacks.init. Each call's answer is read in order through next.
 * One test takes a user from creation to deletion. The others cover init refused or unreachable,
 * the offline check, and server replies that report failure or are not JSON. The bad replies come
 * from initBroken, whose static reply is switched between calls.
 */
package com.evrafen.biometrid_auth_android_sdk.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.Language;
import com.evrafen.biometrid_auth_android_sdk.http.EnrollStatusResponse;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthInitializationCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthVoiceCallback;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class BiometridAuthUserTest extends Callbacks {
    /**
     * The recorder proxy seen as a user callback; in createUserCallback, index 1 is success and
     * index 2 the new user id.
     */
    private final AuthUserCallback user = (AuthUserCallback) cb;

    @Test
    public void managesUsersOnTheServer() throws Exception {
        init();
        BiometridAuthUser users = BiometridAuthUser.getInstance();
        users.createUser("ref-1", user);
        String id = (String) next("createUserCallback")[2];
        users.createUser("ref-2", "push-token", user);
        Object[] second = next("createUserCallback");
        assertEquals(true, second[1]);
        // Each creation gets its own id, including the overload that takes a push token.
        assertNotEquals(id, second[2]);
        users.refreshToken(id, "token-a", user);
        assertEquals(true, next("refreshTokenCallback")[1]);
        users.refreshAppToken(id, "token-b", user);
        assertEquals(true, next("refreshTokenCallback")[1]);

        users.getUserStatus(id, user);
        EnrollStatusResponse status = (EnrollStatusResponse) next("userStatusCallback")[2];
        // A newly created user is not enrolled on the face engine.
        assertFalse(status.getFaceEngineEnrollStatus());
        users.getAuthenticationFlow(id, user);
        Object[] flow = next("authFlowCallback");
        assertEquals(true, flow[1]);
        // A user with no enrolment gets a successful flow answer with no engine in it.
        assertNull(flow[2]);
        users.getAvailableLanguages(id, user);
        assertEquals("[\"en\",\"pt\"]", ((JSONObject) next("availableLanguagesCallback")[2]).getJSONArray("data").toString());

        // Each overload, for the user, face and voice callback types, answers
        // restartSessionCallback on the same proxy, so three answers wait in the queue.
        BiometridAuth.getInstance().restartUserSession(id, user);
        BiometridAuth.getInstance().restartUserSession(id, (AuthFaceCallback) cb);
        BiometridAuth.getInstance().restartUserSession(id, (AuthVoiceCallback) cb);
        for (int i = 0; i < 3; i++) {
            assertEquals("SESSION_RESTARTED", message(next("restartSessionCallback")[2]));
        }
        users.deleteEngineEnroll(id, Engine.Face, user);
        assertEquals("FACE_ENROLL_DELETED", message(next("deleteEngineCallback")[2]));
        users.deleteEngineEnroll(id, Engine.Voice, Language.Portuguese, user);
        assertEquals("VOICE_ENROLL_DELETED", message(next("deleteEngineCallback")[2]));
        users.deleteUser(id, user);
        assertEquals(true, next("deleteUserCallback")[1]);
        users.getUserStatus(id, user);
        // Once the user is deleted, its status request fails.
        assertEquals(Errors.SOME_PROBLEM_OCCURRED, next("userStatusCallback")[4]);
    }

    @Test
    public void refusesBeforeInitAndWhenOffline() throws Exception {
        StandInServers.start();
        BiometridAuth.getInstance().init(prop("biometrid_auth_credential_key"), "wrong-secret",
                prop("biometrid_auth_server_url"), (AuthInitializationCallback) cb);
        // The wrong secret leaves the SDK uninitialised, and the user engine's getInstance then
        // throws IllegalStateException.
        assertEquals(Errors.NOT_INITIALIZED, next("authInitCallback")[3]);
        assertThrows(IllegalStateException.class, BiometridAuthUser::getInstance);
        BiometridAuth.getInstance().init("", "s", "u", (AuthInitializationCallback) cb);
        // An empty credential key is refused with its own error, INVALID_BIOMETRID_INITIALIZATION,
        // not NOT_INITIALIZED.
        assertEquals(Errors.INVALID_BIOMETRID_INITIALIZATION, next("authInitCallback")[3]);

        init();
        BiometridAuthUser.getInstance().refreshAppToken("no-such-user", "t", user);
        // An unknown user makes the token refresh fail, with the error at index 3.
        assertEquals(Errors.SOME_PROBLEM_OCCURRED, next("refreshTokenCallback")[3]);
        // The probe counts an interrupted wait for ping as offline. Ping to this host can end
        // before the wait starts (then the flag is still set and the call went online): try again.
        for (int i = 0; ; i++) {
            // The loop stops after five tries.
            assertTrue(i < 5);
            Thread.currentThread().interrupt();
            BiometridAuthUser.getInstance().getAvailableLanguages("no-such-user", user);
            // Thread.interrupted also clears the flag, so it cannot leak into next or a later
            // test.
            boolean online = Thread.interrupted();
            // The callback is read on every try, so that the queue stays in step with the calls.
            Object[] call = next("availableLanguagesCallback");
            if (!online) {
                assertEquals(Errors.NO_INTERNET, call[3]);
                break;
            }
        }
    }

    @Test
    public void reportsRefusedFailedAndMalformedReplies() throws Exception {
        init();
        BiometridAuthUser users = BiometridAuthUser.getInstance();
        users.deleteEngineEnroll("no-such-user", Engine.Face, user);
        failed("deleteEngineCallback");
        BiometridAuth.getInstance().restartUserSession("no-such-user", user);
        failed("restartSessionCallback");

        HttpServer broken = initBroken();
        // A parseable reply whose status is false must also count as a failure.
        reply = "{\"status\":false}";
        users.getAuthenticationFlow("id", user);
        failed("authFlowCallback");
        // Plain text that is not JSON; every call after this must fail with SOME_PROBLEM_OCCURRED.
        reply = "Bad Gateway";
        users.getAuthenticationFlow("id", user);
        failed("authFlowCallback");
        users.getUserStatus("id", user);
        failed("userStatusCallback");
        users.getAvailableLanguages("id", user);
        failed("availableLanguagesCallback");
        users.deleteUser("id", user);
        failed("deleteUserCallback");
        users.deleteEngineEnroll("id", Engine.Face, user);
        failed("deleteEngineCallback");
        users.refreshToken("id", "t", user);
        failed("refreshTokenCallback");
        users.refreshAppToken("id", "t", user);
        failed("refreshTokenCallback");
        broken.stop(0);
    }

    @Test
    public void initFailsOnAServerItCannotReachOrRead() throws Exception {
        init();
        // Nothing listens on port 1; the stand-ins' root answers an HTML page.
        for (String url : new String[]{"http://127.0.0.1:1/", "http://127.0.0.1:18080/"}) {
            BiometridAuth.getInstance().init(prop("biometrid_auth_credential_key"), prop("biometrid_auth_credential_secret"),
                    url, (AuthInitializationCallback) cb);
            assertEquals(Errors.NOT_INITIALIZED, next("authInitCallback")[3]);
            assertFalse(BiometridAuth.getInstance().isInit());
        }
    }

    /**
     * Reads data.message from a response JSONObject.
     */
    private static String message(Object response) throws Exception {
        return ((JSONObject) response).getJSONObject("data").getString("message");
    }
}
