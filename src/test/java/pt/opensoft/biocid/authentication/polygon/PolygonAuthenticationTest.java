/*
 * Covers the face-liveness check that follows password login for a user not yet verified.
 * startLiveness logs in and expects request code 112 to PolygonAuthenticationActivity, which at
 * once starts LivenessSurface. It fills all four fields, so every test calls it first. handSession
 * gives the surface a completed session whose face map is a chosen picture and records whether the
 * surface called succeed. The ID photo must pass and verify user 104 on the backend. A blank
 * picture must end with code 60 and the polygon_failed flag. The video-call button must lead to
 * the generic scheduling page.
 */
package pt.opensoft.biocid.authentication.polygon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.next;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.android.volley.VolleyError;
import com.evrafen.biometrid_auth_android_sdk.liveness.LivenessSurface;
import com.facetec.zoom.sdk.ZoomFaceBiometricMetrics;
import com.facetec.zoom.sdk.ZoomFaceMapResultCallback;
import com.facetec.zoom.sdk.ZoomSessionResult;
import com.facetec.zoom.sdk.ZoomSessionStatus;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.AuthenticationActivity;
import pt.opensoft.biocid.authentication.AuthenticationService;
import pt.opensoft.biocid.authentication.VCRedirectActivity;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.interfaces.AuthenticationCallbacks;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class PolygonAuthenticationTest {

    /**
     * Login screen that starts the liveness flow and later receives its result.
     */
    private AuthenticationActivity auth;
    private IntentForResult toLiveness;
    private PolygonAuthenticationActivity polygon;
    /**
     * The liveness screen that handSession feeds.
     */
    private LivenessSurface surface;

    @Test
    public void faceMatchingTheIdPhotoVerifiesTheUserBehindTheLicenceCheck() throws Exception {
        startLiveness();
        // The licence check refuses: the screen offers a retry.
        TextView text = polygon.findViewById(R.id.polygon_text);
        // The first attempt is refused by the licence check, which shows polygon_auth_fail and
        // makes the retry button visible.
        await(() -> polygon.findViewById(R.id.try_again_button).getVisibility() == View.VISIBLE);
        assertEquals(polygon.getString(R.string.polygon_auth_fail), text.getText().toString());

        // The extra's value is decoded from Base64 into the ID photo's image bytes, and those
        // bytes become the matching face.
        byte[] idPhoto = Base64.decode(toLiveness.intent.getStringExtra("imagePath"), Base64.DEFAULT);
        AtomicBoolean succeeded = handSession(idPhoto);
        await(() -> polygon.findViewById(R.id.polygon_check).getVisibility() == View.VISIBLE);
        assertEquals(polygon.getString(R.string.auth_success), text.getText().toString());
        // The surface must have reported success through the callback, not only updated the
        // screen.
        assertTrue(succeeded.get());

        polygon.findViewById(R.id.proceed_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(polygon).getResultCode());
        // Returns the liveness OK to the login screen, which must then start the PIN step.
        shadowOf(auth).receiveResult(toLiveness.intent, Activity.RESULT_OK, null);
        IntentForResult pin = next(auth);
        assertEquals(PinActivity.class.getName(), pin.intent.getComponent().getClassName());
        // users/auth/104 reached the backend: its record now says verified.
        AtomicBoolean verified = new AtomicBoolean();
        // Each poll sends a new status request; its callback sets the flag asynchronously, so a
        // later poll sees it.
        await(() -> {
            AuthenticationService.fetchAuthenticationStatus(auth, 104L, new AuthenticationCallbacks() {
                @Override
                public void onSuccess(JSONObject user) {
                    verified.set(user.optBoolean("authenticated"));
                }

                @Override
                public void onError(VolleyError error) {
                }
            });
            return verified.get();
        });
    }

    @Test
    public void anotherFaceFailsAndAUserWithoutPinIsSentOnWith60() throws Exception {
        startLiveness();
        // A 200 by 200 white picture with one black pixel at (20, 20), saved as JPEG, gives a face
        // map with no match.
        Bitmap other = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        other.eraseColor(Color.WHITE);
        other.setPixel(20, 20, Color.BLACK);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        other.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        handSession(jpeg.toByteArray());

        await(polygon::isFinishing);
        // The test expects 60 here, rather than RESULT_OK or RESULT_CANCELED.
        assertEquals(60, shadowOf(polygon).getResultCode());
        assertTrue(polygon.getSharedPreferences(polygon.getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .getBoolean("polygon_failed", false));
    }

    @Test
    public void theVideoCallButtonOnTheFailureScreenLeadsToSchedulingWithoutRequestId() {
        startLiveness();
        // The video-call button is visible on the failure screen left by the refused licence
        // check.
        await(() -> polygon.findViewById(R.id.skip_to_vc_button).getVisibility() == View.VISIBLE);
        polygon.findViewById(R.id.skip_to_vc_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(polygon).getResultCode());

        shadowOf(auth).receiveResult(toLiveness.intent, Activity.RESULT_CANCELED, null);
        IntentForResult redirect = next(auth);
        // The cancelled result must make the login screen start the redirect screen with code 102.
        assertEquals(102, redirect.requestCode);
        assertEquals(auth.getString(R.string.will_be_redirected), redirect.intent.getStringExtra("message"));
        // Without a request id the page is the generic one for authentication.
        VCRedirectActivity page = Robolectric.buildActivity(VCRedirectActivity.class, redirect.intent).setup().get();
        page.findViewById(R.id.redirect).performClick();
        String url = next(page).intent.getDataString();
        // The URL is passed as the assertion message, so a failure shows it.
        assertTrue(url, url.contains("isAuthRequest=true") && !url.contains("pedidoId"));
    }

    /** Logs in as the unverified citizen with an ID photo and opens the liveness screens. */
    private void startLiveness() {
        StandInServers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        await(() -> auth.findViewById(R.id.loginBtn) != null);
        ((TextInputLayout) auth.findViewById(R.id.email)).getEditText().setText("maria.ferreira@biocid.test");
        ((TextInputLayout) auth.findViewById(R.id.password)).getEditText().setText("Cidada#4");
        auth.findViewById(R.id.loginBtn).performClick();
        toLiveness = next(auth);
        assertEquals(112, toLiveness.requestCode);

        polygon = Robolectric.buildActivity(PolygonAuthenticationActivity.class, toLiveness.intent).setup().get();
        // The screen starts the liveness surface itself as soon as it is set up.
        IntentForResult toSurface = next(polygon);
        surface = Robolectric.buildActivity(LivenessSurface.class, toSurface.intent).setup().get();
    }

    /** Hands the surface what a completed session returns, with this picture as the face map. */
    private AtomicBoolean handSession(byte[] faceMap) {
        AtomicBoolean succeeded = new AtomicBoolean();
        // The same bytes serve as both the face map and the single frame in the metrics.
        Bitmap frame = BitmapFactory.decodeByteArray(faceMap, 0, faceMap.length);
        ZoomFaceBiometricMetrics metrics = new ZoomFaceBiometricMetrics(faceMap, new ArrayList<>(Collections.singletonList(frame)));
        // The callback is how the surface answers the session; succeed sets the returned flag.
        surface.processZoomSessionResultWhileZoomWaits(
                new ZoomSessionResult(ZoomSessionStatus.SESSION_COMPLETED_SUCCESSFULLY, "session-1", metrics),
                new ZoomFaceMapResultCallback() {
                    @Override
                    public void succeed() {
                        succeeded.set(true);
                    }

                    @Override
                    public void cancel() {
                    }
                });
        return succeeded;
    }
}
