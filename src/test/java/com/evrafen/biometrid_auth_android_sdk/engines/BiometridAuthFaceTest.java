/*
 * Robolectric tests drive the face engine singleton against the servers that init from Callbacks
 * starts. Each engine call is followed at once by next, which reads the shared call queue in order
 * and fails if the next recorded callback has another name. Server state builds up across the
 * calls inside a test, so their order decides the statuses they expect. Liveness needs a real
 * activity, so Host records its result into the same queue. image writes three small JPEGs, and
 * the server's answers tell them apart.
 */
package com.evrafen.biometrid_auth_android_sdk.engines;

import static com.evrafen.biometrid_auth_android_sdk.enums.FaceResponseStatus.*;
import static com.evrafen.biometrid_auth_android_sdk.enums.SessionType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.FaceResponseStatus;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;
import com.evrafen.biometrid_auth_android_sdk.liveness.LivenessCustomisation;
import com.evrafen.biometrid_auth_android_sdk.liveness.LivenessSurface;
import com.facetec.zoom.sdk.ZoomFaceBiometricMetrics;
import com.facetec.zoom.sdk.ZoomFaceMapResultCallback;
import com.facetec.zoom.sdk.ZoomSessionResult;
import com.facetec.zoom.sdk.ZoomSessionStatus;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BiometridAuthFaceTest extends Callbacks {
    /**
     * The recorder proxy from Callbacks seen as a face callback: each method it receives is queued
     * as {name, arguments...}, so for analyzeFaceCallback index 2 is the session type, 3 the
     * status and 5 the error.
     */
    private final AuthFaceCallback face = (AuthFaceCallback) cb;

    /** A caller's screen: startLivenessDetection needs the callback to be an AppCompatActivity. */
    public static class Host extends AppCompatActivity implements AuthFaceCallback {
        /**
         * Only the liveness result records. The tests hand the engine's other calls the recorder
         * proxy rather than a Host, so these stay empty.
         */
        public void authFlowCallback(boolean s, Engine e, JSONObject r, Errors x) { }
        public void restartSessionCallback(boolean s, JSONObject r, Errors x) { }
        public void analyzeFaceCallback(boolean s, SessionType t, FaceResponseStatus f, JSONObject r, Errors x) { }
        public void findUserByFaceCallback(boolean s, String u, JSONObject r, Errors x) { }
        public void findUserFacePropertiesCallback(boolean s, JSONObject r, Errors x) { }

        public void livenessDetectionResult(boolean s, String c, String session, Errors x) {
            // record is Callbacks' static method, so this lands in the same queue that next polls,
            // and index 4 holds the error.
            record("livenessDetectionResult", new Object[]{s, c, session, x});
        }
    }

    @Test
    public void analysesAndFindsFaces() throws Exception {
        init();
        String id = user("ref-face");
        BiometridAuthFace faces = BiometridAuthFace.getInstance();
        String photo = image(1);
        // The same user and photo go through every session type, and each must end in success with
        // the type echoed back at index 2.
        for (SessionType type : SessionType.values()) {
            faces.analyzeFace(id, photo, type, face);
            Object[] call = next("analyzeFaceCallback");
            assertEquals(type, call[2]);
            assertEquals(SessionCompletedWithSuccess, call[3]);
        }
        faces.findUserByFace(photo, face);
        // The face search must find the user created above; index 2 is the user id.
        assertEquals(id, next("findUserByFaceCallback")[2]);
        faces.findFaceProperties(photo, face);
        JSONObject properties = ((JSONObject) next("findUserFacePropertiesCallback")[2]).getJSONObject("data");
        assertTrue(properties.getBoolean("faceDetected"));
        // 64 is the width of every picture image writes.
        assertEquals(64, properties.getInt("width"));
        faces.getAuthenticationFlow(id, face);
        // Once faces are analysed, the flow names the face engine.
        assertEquals(Engine.Face, next("authFlowCallback")[2]);

        // Liveness asks the server, then FaceTec's licence check, which refuses here.
        surface(id, new LivenessCustomisation());
        // Index 4 of the liveness result is its Errors value.
        assertEquals(Errors.LIVENESS_NOT_AVAILABLE, next("livenessDetectionResult")[4]);
    }

    @Test
    public void livenessFailuresCloseTheScreenAndReachTheCaller() throws Exception {
        init();
        LivenessCustomisation custom = new LivenessCustomisation();
        custom.setViewId(1);
        // With a view id set, the customisation reports itself available.
        assertTrue(custom.checkAvailability());
        // The server knows no such user, so its liveness status is false.
        LivenessSurface surface = surface("no-such-user", custom);
        assertEquals(Errors.SOME_PROBLEM_OCCURRED, next("livenessDetectionResult")[4]);
        // isFinishing shows that the liveness screen closed itself after it reported the failure.
        assertTrue(surface.isFinishing());

        // Behind the refused licence: a session that lost its id, then one the user cancelled.
        String id = user("ref-live");
        AtomicBoolean cancelled = new AtomicBoolean();
        // Only cancel leaves a trace, so the last assertion can tell whether the surface cancelled
        // the session.
        ZoomFaceMapResultCallback zoom = new ZoomFaceMapResultCallback() {
            public void succeed() { }

            public void cancel() {
                cancelled.set(true);
            }
        };
        // A mutable list with one 8x8 bitmap, passed as the session's frames.
        ArrayList<Bitmap> frames = new ArrayList<>(Collections.singletonList(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        for (ZoomSessionStatus status : new ZoomSessionStatus[]{ZoomSessionStatus.SESSION_COMPLETED_SUCCESSFULLY, ZoomSessionStatus.USER_CANCELLED}) {
            surface = surface(id, custom);
            assertEquals(Errors.LIVENESS_NOT_AVAILABLE, next("livenessDetectionResult")[4]);
            assertTrue(surface.isFinishing());
            // The result goes straight into the surface, which is already finishing, and each of
            // the two statuses must still reach the host as NO_LIVENESS_RESULT.
            surface.processZoomSessionResultWhileZoomWaits(new ZoomSessionResult(status, "",
                    new ZoomFaceBiometricMetrics(new byte[]{1}, frames)), zoom);
            assertEquals(Errors.NO_LIVENESS_RESULT, next("livenessDetectionResult")[4]);
        }
        // At least one of the two results made the surface cancel on the callback.
        assertTrue(cancelled.get());
    }

    /**
     * Builds a Host and starts liveness from it; the intent the host then started launches
     * LivenessSurface, with create, start and resume run by setup.
     */
    private static LivenessSurface surface(String id, LivenessCustomisation custom) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BiometridAuthFace.getInstance().startLivenessDetection(id, custom, host);
        return Robolectric.buildActivity(LivenessSurface.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void faceStatusesFollowTheServersAnswer() throws Exception {
        init();
        String first = user("ref-1");
        String second = user("ref-2");
        String photo = image(1);
        String other = image(2);
        // A blank grey picture cannot be enrolled.
        assertStatus(first, image(0), ENROLL, SessionFailed, null);
        assertStatus(first, photo, ENROLL, SessionCompletedWithSuccess, null);
        // Enrolling the same face again for the same user is reported as already enrolled.
        assertStatus(first, photo, ENROLL, FaceAlreadyEnrolled, null);
        // The same face for another user is the only case here that also carries an error at index
        // 5.
        assertStatus(second, photo, ENROLL, FaceAlreadyDetectedOnGallery, Errors.FACE_ALREADY_DETECTED_ON_GALLERY);
        assertStatus(second, other, VERIFY, FaceNotEnrolled, null);
        assertStatus(second, other, PROCESS, NoFaceConfigurationFound, null);
        assertStatus(first, other, VERIFY, SessionFailed, null);
        assertStatus(first, other, ADAPT, SessionFailed, null);
        assertStatus(first, other, VERIFY, SessionFailed, null);
        assertStatus(first, photo, VERIFY, RequestLimitReached, null);
        // An unknown user fails the session and reports FACE_RECOGNITION_FAILED.
        assertStatus("no-such-user", photo, VERIFY, SessionFailed, Errors.FACE_RECOGNITION_FAILED);
        // Answers this server never gives.
        BiometridAuthFace faces = BiometridAuthFace.getInstance();
        // org.json accepts the unquoted keys. A message this mapping does not know gives
        // ProblemOccurred, and data with no message gives null.
        assertEquals(ProblemOccurred, faces.evaluateResponseStatus(new JSONObject("{data:{message:OTHER}}")));
        assertNull(faces.evaluateResponseStatus(new JSONObject("{data:{}}")));
    }

    @Test
    public void reportsAMalformedReply() throws Exception {
        // The server accepts init, then answers every other path with an HTML page, which both
        // calls must report as a failure.
        HttpServer broken = initBroken();
        BiometridAuthFace faces = BiometridAuthFace.getInstance();
        faces.findUserByFace(image(1), face);
        failed("findUserByFaceCallback");
        faces.findFaceProperties(image(1), face);
        failed("findUserFacePropertiesCallback");
        broken.stop(0);
    }

    /**
     * Checks the status at index 3 and the error at index 5, where null means no error.
     */
    private void assertStatus(String id, String photo, SessionType type, FaceResponseStatus status, Errors error) throws Exception {
        BiometridAuthFace.getInstance().analyzeFace(id, photo, type, face);
        Object[] call = next("analyzeFaceCallback");
        assertEquals(status, call[3]);
        assertEquals(error, call[5]);
    }

    // A 64x64 JPEG: 0 blank grey, 1 dark top half, 2 dark left half.
    static String image(int kind) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Kind 1 tests y and kind 2 tests x, and a coordinate below 32 is dark. For
                // example, pixel x=40, y=10 is dark in kind 1 and light in kind 2.
                image.setRGB(x, y, kind == 0 ? 0x808080 : (kind == 1 ? y : x) < 32 ? 0x202020 : 0xf0f0f0);
            }
        }
        File file = File.createTempFile("face", ".jpg");
        ImageIO.write(image, "jpg", file);
        // The returned path is what the engine calls read as the photo.
        return file.getPath();
    }
}
