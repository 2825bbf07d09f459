package com.evrafen.biometrid_auth_android_sdk.engines;

import static org.junit.Assert.assertEquals;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthDocsCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthInitializationCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pt.opensoft.biocid.videoconference.utilities.Utils;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class BiometridAuthDocsTest {
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    private final Object cb = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
            AuthInitializationCallback.class, AuthDocsCallback.class},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                calls.add(new Object[]{method.getName(), args[0], args[1], args[args.length - 1]});
                return null;
            });
    private final AuthDocsCallback docs = (AuthDocsCallback) cb;

    @Test
    public void validatesDocumentsAndComparesFaces() throws Exception {
        StandInServers.start();
        BiometridAuth.getInstance().init(prop("biometrid_auth_credential_key"), prop("biometrid_auth_credential_secret"),
                prop("biometrid_auth_server_url"), (AuthInitializationCallback) cb);
        assertEquals(true, next("authInitCallback")[1]);
        BiometridAuthDocs sdk = BiometridAuthDocs.getInstance();
        String photo = BiometridAuthFaceTest.image(1);
        String other = BiometridAuthFaceTest.image(2);

        sdk.validateDocument(photo, other, docs);
        assertEquals(2, data(next("validateDocCallback"), true, null).getInt("sides"));
        sdk.validateDocument(BiometridAuthFaceTest.image(0), "", docs);
        assertEquals("DOCUMENT_NOT_READABLE", data(next("validateDocCallback"), false, Errors.TIMEOUT).getString("message"));

        sdk.validateEntity(photo, photo, docs);
        data(next("validateEntityCallback"), true, null);
        sdk.validateEntity(photo, other, docs);
        assertEquals("FACE_COMPARISON_FAILED", data(next("validateEntityCallback"), false, Errors.SOME_PROBLEM_OCCURRED).getString("message"));

        BiometridAuthFace faces = BiometridAuthFace.getInstance();
        String face = faces.convertPathToBase64(photo);
        sdk.validateEntityBase64(face, faces.convertPathToBase64(photo), docs);
        assertEquals("FACE_COMPARED_WITH_SUCCESS", ((JSONObject) next("validateEntityCallback")[2]).getString("message"));
        sdk.validateEntityBase64(face, faces.convertPathToBase64(other), docs);
        assertEquals("FACE_COMPARISON_FAILED", ((JSONObject) next("validateEntityCallback")[2]).getString("message"));
        sdk.validateEntityBase64(face, "not a photo", docs);
        Object[] bad = next("validateEntityCallback");
        assertEquals(Errors.SOME_PROBLEM_OCCURRED, bad[3]);
        assertEquals("INVALID_PHOTO", ((JSONObject) bad[2]).getString("message"));
    }

    private static JSONObject data(Object[] call, boolean success, Errors error) throws Exception {
        assertEquals(success, call[1]);
        assertEquals(error, call[3]);
        return ((JSONObject) call[2]).getJSONObject("data");
    }

    private static String prop(String key) throws Exception {
        return Utils.getProperty(key, RuntimeEnvironment.getApplication());
    }

    private Object[] next(String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Object[] call = calls.poll(50, TimeUnit.MILLISECONDS);
            if (call != null) {
                assertEquals(name, call[0]);
                return call;
            }
        }
        throw new AssertionError("no " + name);
    }
}
