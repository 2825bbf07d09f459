/*
 * Runs a face liveness check from a screen that draws nothing of its own. On create it asks the
 * REST API whether liveness is enabled for the user. If so, it styles and initialises ZoomSDK,
 * with or without a full license, and launches a capture session with itself as the face map
 * processor. When ZoomSDK hands back a completed session, the face map and the first compressed
 * audit image go to the validate endpoint on a background task, whose verdict makes the waiting
 * ZoomSDK callback succeed or cancel and is reported to the host's AuthFaceCallback. The face map,
 * audit path and ZoomSDK callback fields are filled when the session result arrives and read when
 * the verdict comes back, so the session result must be handled first.
 */
package com.evrafen.biometrid_auth_android_sdk.liveness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facetec.zoom.sdk.ZoomAuditTrailType;
import com.facetec.zoom.sdk.ZoomCustomization;
import com.facetec.zoom.sdk.ZoomFaceMapProcessor;
import com.facetec.zoom.sdk.ZoomFaceMapResultCallback;
import com.facetec.zoom.sdk.ZoomSDK;
import com.facetec.zoom.sdk.ZoomSessionActivity;
import com.facetec.zoom.sdk.ZoomSessionResult;
import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthFace;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the ZoomSDK face map processor and as the callback target that the two nested
 * background tasks report into.
 */
public class LivenessSurface extends Activity implements ZoomFaceMapProcessor, LivenessEngineCallback {

    /**
     * Base64 face map from the handled session, passed to the host only when the server verdict is
     * a pass.
     */
    private String mFacemap;
    /**
     * Holds the absolute path of a temp JPEG of the first audit frame, not the image data; null
     * when there were no frames or no temp file could be created.
     */
    private String mAuditTrail;
    /**
     * Makes only the first session result count; it is never reset, so any later result delivered
     * to this activity instance is dropped.
     */
    private boolean receivedResult = false;
    /**
     * Once set, the next onResume closes the activity. This covers the return from the ZoomSDK
     * session screen after the server has answered or the session was cancelled.
     */
    private boolean receivedVerificationCallback = false;

    private LivenessCustomisation mLivenessCustomization;
    private AuthFaceCallback mFaceCallback;

    /**
     * Null until a session result arrives; livenessVerificationCallback later calls succeed or
     * cancel on it to release ZoomSDK's waiting screen.
     */
    private ZoomFaceMapResultCallback mLivenessResult;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // The "customisation" extra must be present, because its liveness token is read a few
            // lines below without a null check.
            mLivenessCustomization = (LivenessCustomisation) intent.getSerializableExtra("customisation");

            // Every outcome of this screen, success or error, is reported through this host
            // callback taken from the face engine singleton.
            mFaceCallback = BiometridAuthFace.getInstance().getAuthFaceCallback();

            String biometridId = intent.getStringExtra("biometrid_id");
            String livenessToken = mLivenessCustomization.getLivenessToken();
            // The status URL is the REST base URL followed by "users/<id>/face/liveness"; the
            // engine starts only if this task reports liveness as enabled.
            GetLivenessStatus statusAsyncTask = new GetLivenessStatus(BiometridAuth.getInstance().getRestApiURL(), "users/" + biometridId + "/face/liveness", livenessToken, this);
            statusAsyncTask.execute();
        }
    }

    private void startLivenessEngine() {

        // The license branch needs all three of app id, expiry date and license key; if any one is
        // null, plain token initialisation is used instead.
        boolean isLicenseNotReceived = mLivenessCustomization.getAppId() == null || mLivenessCustomization.getExpiryDate() == null || mLivenessCustomization.getLicenseKey() == null;

        // Styling is set on ZoomSDK before initialising, so it is already in place for the session
        // that the init callback launches.
        surfaceCustomization();

        if (isLicenseNotReceived) {
            ZoomSDK.initialize(this, mLivenessCustomization.getLivenessToken(), mLivenessCustomization.getPublicKey(), false, generateLivenessCallback());
        } else {
            ZoomSDK.initializeWithLicense(this, mLivenessCustomization.generateLivenessLicenseString(), mLivenessCustomization.getLivenessToken(), mLivenessCustomization.getPublicKey(), false, generateLivenessCallback());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            ZoomSessionResult sessionResult = ZoomSessionActivity.getZoomSessionResultFromActivityResult(data);
        }
    }

    /**
     * Another way to launch: a session token is fetched first and passed to the session; if the
     * token cannot be fetched the host gets NO_LIVENESS_RESULT.
     */
    public void LivenessCheckProcessor(Context context) {
        LivenessNetworkHelper.getSessionToken(new LivenessNetworkHelper.SessionTokenCallback() {
            @Override
            public void onResponse(String sessionToken) {
                ZoomSessionActivity.createAndLaunchZoomSession(context, LivenessSurface.this, sessionToken);
            }


            @Override
            public void onError() {
                mFaceCallback.livenessDetectionResult(false, null, null, Errors.NO_LIVENESS_RESULT);
            }
        });
    }

    /**
     * Called from GetLivenessStatus.doInBackground, so it runs on the task's worker thread rather
     * than the UI thread.
     */
    @Override
    public void livenessStatusCallback(boolean isEnabled, String livenessToken, Errors error) {
        if (isEnabled) {
            startLivenessEngine();
        } else {
            // Nothing shows on this screen: close it and pass on the status request's error.
            finish();
            mFaceCallback.livenessDetectionResult(false, null, null, error);
        }
    }

    /**
     * Receives the server verdict from LivenessVerification, also on a worker thread. The flag is
     * set first so the screen closes on the next onResume, when ZoomSDK's screen returns. Whatever
     * error is passed in, a failed verdict reaches the host as LIVENESS_UNDETERMINED.
     */
    @Override
    public void livenessVerificationCallback(boolean result, Errors error) {
        receivedVerificationCallback = true;
        if (result) {
            mFaceCallback.livenessDetectionResult(true, mFacemap, mAuditTrail, null);
            mLivenessResult.succeed();
        } else {
            mLivenessResult.cancel();
            mFaceCallback.livenessDetectionResult(false, null, null, Errors.LIVENESS_UNDETERMINED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after create the flag is still false, so the blank screen stays up
        // while the status check and initialisation run.
        if (receivedVerificationCallback) {
            finish();
        }
    }

    private void surfaceCustomization() {
        // Audit trail frames are requested at the HEIGHT_640 setting before the session is
        // configured.
        ZoomSDK.setAuditTrailType(ZoomAuditTrailType.HEIGHT_640);

        ZoomCustomization customization = new ZoomCustomization();

        customization.getOverlayCustomization().brandingImage = mLivenessCustomization.getBrandingLogo();
        // A colour of zero from the customisation counts as unset and falls back to a fixed
        // default; since zero is also fully transparent in Android colour ints, a transparent
        // border cannot be chosen.
        customization.getFrameCustomization().borderColor =  mLivenessCustomization.getBorderColor() != 0 ? mLivenessCustomization.getBorderColor() : Color.parseColor("#417FB2");
        customization.getFrameCustomization().borderWidth = mLivenessCustomization.getBorderWidth();

        // Font family names from the customisation; when a name is null the system sans-serif
        // light or medium family is used.
        Typeface fontLight = Typeface.create(mLivenessCustomization.getFontLight() != null ? mLivenessCustomization.getFontLight() : "sans-serif-light", Typeface.NORMAL);
        Typeface fontMedium = Typeface.create(mLivenessCustomization.getFontMedium() != null ? mLivenessCustomization.getFontMedium() : "sans-serif-medium", Typeface.NORMAL);

        customization.getGuidanceCustomization().headerFont = fontMedium;
        customization.getGuidanceCustomization().subtextFont = fontLight;
        customization.getGuidanceCustomization().buttonFont = fontMedium;
        // All four button states share one colour, so pressed, disabled and normal buttons look
        // the same.
        customization.getGuidanceCustomization().buttonBackgroundNormalColor = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#417FB2");
        customization.getGuidanceCustomization().buttonBackgroundDisabledColor = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#417FB2");
        customization.getGuidanceCustomization().buttonBackgroundHighlightColor = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#417FB2");
        customization.getGuidanceCustomization().buttonBorderColor = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#417FB2");

        customization.getGuidanceCustomization().readyScreenHeaderFont = fontMedium;
        customization.getGuidanceCustomization().readyScreenSubtextFont = fontLight;
        customization.getGuidanceCustomization().readyScreenHeaderTextColor = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#417FB2");
        customization.getGuidanceCustomization().readyScreenSubtextTextColor = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#417FB2");
        customization.getGuidanceCustomization().retryScreenOvalStrokeColor =  mLivenessCustomization.getBorderColor() != 0 ? mLivenessCustomization.getBorderColor() : 1;

        customization.getFeedbackCustomization().textFont = fontMedium;
        customization.getFeedbackCustomization().backgroundColors = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#417FB2");

        // The oval progress colours fall back to their own default value, not the one used
        // elsewhere in this method.
        customization.getOvalCustomization().progressColor1 = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#B3417FB2");
        customization.getOvalCustomization().progressColor2 = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#B3417FB2");
        customization.getOvalCustomization().strokeColor = mLivenessCustomization.getBorderColor() != 0 ? mLivenessCustomization.getBorderColor() : Color.parseColor("#417FB2");

        customization.getResultScreenCustomization().activityIndicatorColor = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#417FB2");
        // Unlike most fields here, this and uploadProgressTrackColor take the background colour
        // with no fallback, so an unset zero is passed through as is.
        customization.getResultScreenCustomization().foregroundColor = mLivenessCustomization.getBackgroundColor();
        customization.getResultScreenCustomization().messageFont = fontMedium;
        customization.getResultScreenCustomization().uploadProgressFillColor = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#417FB2");
        customization.getResultScreenCustomization().uploadProgressTrackColor = mLivenessCustomization.getBackgroundColor();
        customization.getResultScreenCustomization().resultAnimationBackgroundColor = mLivenessCustomization.getBackgroundColor() != 0 ? mLivenessCustomization.getBackgroundColor() : Color.parseColor("#417FB2");

        // Being the later write, this value, with no fallback, is what ZoomSDK receives for
        // resultAnimationBackgroundColor.
        customization.getResultScreenCustomization().resultAnimationBackgroundColor = mLivenessCustomization.getBackgroundColor();

        // The customisation is applied globally on ZoomSDK, not to one session.
        ZoomSDK.setCustomization(customization);
    }

    /**
     * On success, the session is launched with this activity as the face map processor. On
     * failure, this blank screen closes and the host is told liveness is not available.
     */
    private ZoomSDK.InitializeCallback generateLivenessCallback() {
        return new ZoomSDK.InitializeCallback() {
            @Override
            public void onCompletion(boolean successful) {
                Log.d("LivenessSurface", "onCompletion: status: " + successful);
                if (successful)
                    ZoomSessionActivity.createAndLaunchZoomSession(LivenessSurface.this, LivenessSurface.this);
                else {
                    // The screen is closed before the host hears LIVENESS_NOT_AVAILABLE, so the
                    // host's reaction runs with this activity already finishing.
                    finish();
                    mFaceCallback.livenessDetectionResult(false, null, null, Errors.LIVENESS_NOT_AVAILABLE);
                }
            }

        };
    }


    /**
     * Writes only the first bitmap as a JPEG at quality 70 to a new temp file and returns its
     * path. It returns null for an empty list or when the temp file cannot be created. A failed
     * write is only logged, and the path is still returned.
     */
    private String getSessionPhoto(ArrayList<Bitmap> bitmaps) {
        if (bitmaps.size() > 0) {

            File file = null;

            try {
                // With no directory given, the file goes to the default temp directory and is not
                // deleted here.
                file = File.createTempFile("temp_", ".jpeg");
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileOutputStream output = null;
            if (file != null) {
                try {
                    output = new FileOutputStream(file.getAbsolutePath());
                    bitmaps.get(0).compress(Bitmap.CompressFormat.JPEG, 70, output);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (output != null)
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }

            return file != null ? file.getAbsolutePath() : null;
        } else
            return null;

    }

    @Override
    public void processZoomSessionResultWhileZoomWaits(ZoomSessionResult zoomSessionResult, ZoomFaceMapResultCallback faceMapResultCallback) {
        // ZoomSDK calls this and keeps its screen waiting until faceMapResultCallback gets succeed
        // or cancel.
        Log.d("LivenessSurface", "processZoomSessionResultWhileZoomWaits: zoomSessionResult: " + zoomSessionResult.getStatus().name() + " receivedResult: " + receivedResult);
        if (!receivedResult) {
            receivedResult = true;
        } else
            return;

        mLivenessResult = faceMapResultCallback;

        switch (zoomSessionResult.getStatus()) {
            case SESSION_COMPLETED_SUCCESSFULLY:
                // requireNonNull throws here if a completed session carries no face metrics.
                mFacemap = Objects.requireNonNull(zoomSessionResult.getFaceMetrics()).getFaceMapBase64();
                mAuditTrail = getSessionPhoto(zoomSessionResult.getFaceMetrics().getAuditTrail());
                String[] auditCompletedBase64 = zoomSessionResult.getFaceMetrics().getAuditTrailCompressedBase64();
                ArrayList<String> auditCompleted = new ArrayList<>();
                // Each entry is a compressed Base64 audit image; only the first one is later sent
                // to the server.
                Collections.addAll(auditCompleted, auditCompletedBase64);
                String sessionId = zoomSessionResult.getSessionId();

                // If any required piece is missing, the waiting session is cancelled, the host gets
                // NO_LIVENESS_RESULT and no verification request is sent.
                if (mAuditTrail == null || mAuditTrail.isEmpty() || mFacemap.isEmpty() || sessionId.isEmpty()) {
                    // Setting the flag means the screen closes on the next resume, after ZoomSDK's
                    // screen has been dismissed by the cancel below.
                    receivedVerificationCallback = true;
                    mLivenessResult.cancel();
                    mFaceCallback.livenessDetectionResult(false, null, null, Errors.NO_LIVENESS_RESULT);
                    return;
                }

                // Full-quality JPEG of the first audit frame, encoded as Base64 on one line.
                String base64AuditTrailImage = convertPathToBase64(zoomSessionResult.getFaceMetrics().getAuditTrail().get(0));

                // The activity stays open after this break; the outcome arrives later through
                // livenessVerificationCallback.
                LivenessVerification verificationTask = new LivenessVerification(sessionId, mFacemap, base64AuditTrailImage, auditCompleted, BiometridAuth.getInstance().getProcessId(), this);
                verificationTask.execute();
                break;
            // All of these statuses close the activity and tell the host there is no result, so its
            // screen does not wait for one. Statuses not listed here reach default and are ignored.
            case SESSION_UNSUCCESSFUL:
            case NON_PRODUCTION_MODE_LICENSE_INVALID:
            case NON_PRODUCTION_MODE_NETWORK_REQUIRED:
            case GRACE_PERIOD_EXCEEDED:
            case USER_CANCELLED_VIA_HARDWARE_BUTTON:
            case CAMERA_PERMISSION_DENIED:
            case ENCRYPTION_KEY_INVALID:
            case TIMEOUT:
            case CAMERA_INITIALIZATION_ISSUE:
            case UNKNOWN_INTERNAL_ERROR:
            case LANDSCAPE_MODE_NOT_ALLOWED:
            case REVERSE_PORTRAIT_NOT_ALLOWED:
            case LOCKED_OUT:
            case MISSING_GUIDANCE_IMAGES:
            case USER_CANCELLED_VIA_CLICKABLE_READY_SCREEN_SUBTEXT:
            case USER_CANCELLED:
            case CONTEXT_SWITCH:
                Log.d("LivenessSurface", "processZoomSessionResultWhileZoomWaits: finish");
                finish();
                mFaceCallback.livenessDetectionResult(false, null, null, Errors.NO_LIVENESS_RESULT);
                break;
            default:
                break;
        }
    }

    /**
     * Compresses the bitmap as a JPEG at quality 100 and returns it as Base64 with NO_WRAP, so the
     * string has no line breaks and fits in a JSON value.
     */
    public static String convertPathToBase64(Bitmap bitmap) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Posts the session data to "liveness/validate" and reports a pass only when the response's
     * data.message equals "LIVENESS_VALIDATION_PASSED".
     */
    static class LivenessVerification extends AsyncTask<String, Void, Void> {

        private final String mSessionId;
        private final String mAuditTrail;
        private final String mFacemap;
        private final ArrayList<String> mAuditCompleted;
        private final String mProcessId;

        private final LivenessEngineCallback mCallback;

        LivenessVerification(String sessionId, String facemap, String auditTrail, ArrayList<String> auditCompleted, String processId, LivenessEngineCallback callback) {
            this.mSessionId = sessionId;
            this.mAuditTrail = auditTrail;
            this.mFacemap = facemap;
            this.mAuditCompleted = auditCompleted;
            this.mProcessId = processId;

            this.mCallback = callback;
        }

        @Override
        public Void doInBackground(String... strings) {


            // The HTTP client comes from the shared network security settings singleton.
            OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

            Request request = new Request.Builder()
                    .url(BiometridAuth.getInstance().getRestApiURL() + "liveness/validate")
                    .addHeader("Content-Type", " multipart/form-data")
                    .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                    .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                    .post(generateBody())
                    .build();

            try {
                Response response = client.newCall(request).execute();
                // The HTTP status code is not checked, only the body. A null body gives
                // SOME_PROBLEM_OCCURRED. Any other message, a missing "data" or "message" key, or
                // an IO error gives LIVENESS_UNDETERMINED.
                if (response.body() != null) {
                    JSONObject jsonObject = new JSONObject(Objects.requireNonNull(response.body()).string());
                    jsonObject = jsonObject.getJSONObject("data");

                    String message = (String) jsonObject.get("message");
                    if(message.equals("LIVENESS_VALIDATION_PASSED"))
                        mCallback.livenessVerificationCallback(true, null);
                    else
                        mCallback.livenessVerificationCallback(false, Errors.LIVENESS_UNDETERMINED );

                } else
                    mCallback.livenessVerificationCallback(false, Errors.SOME_PROBLEM_OCCURRED);

            } catch (IOException | JSONException e) {
                mCallback.livenessVerificationCallback(false, Errors.LIVENESS_UNDETERMINED);
            }
            return null;
        }


        /**
         * Builds the JSON body from sessionId, facemap and the first compressed audit string;
         * get(0) throws if that list is empty.
         */
        private RequestBody generateBody() {
            JSONObject sendingJson = new JSONObject();
            try {
                sendingJson.put("sessionId", mSessionId);
                sendingJson.put("facemap", mFacemap);
                sendingJson.put("auditTrailImage", this.mAuditCompleted.get(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The body carries an application/json media type.
            return RequestBody.create(sendingJson.toString(), MediaType.parse("application/json"));
        }
    }

    /**
     * Sends a GET to the base URL plus path with the API key and secret headers, and reports
     * whether liveness is enabled for the user.
     */
    static class GetLivenessStatus extends AsyncTask<String, Void, Void> {
        private String mDomain;
        private String mURL;
        private String mLivenessToken;

        private LivenessEngineCallback mCallback;

        GetLivenessStatus(String domain, String URL, String livenessToken, LivenessEngineCallback callback) {
            this.mDomain = domain;
            this.mURL = URL;
            this.mLivenessToken = livenessToken;
            this.mCallback = callback;
        }

        @Override
        public Void doInBackground(String... strings) {
            OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();

            Request request = new Request.Builder()
                    .url(mDomain + mURL)
                    .addHeader("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                    .addHeader("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                    .build();
            try {
                Response response = client.newCall(request).execute();
                JSONObject jsonObject = new JSONObject(Objects.requireNonNull(response.body()).string());
                Log.d("LivenessStatus", "doInBackground: json: " + jsonObject.toString());
                // A false "status", a missing "status" key, unparsable JSON and IO errors all
                // reach the callback as disabled with SOME_PROBLEM_OCCURRED. For example, a body
                // with "status": true starts the engine, and "status": false closes the screen.
                if (jsonObject.getBoolean("status")) {
                    mCallback.livenessStatusCallback(true, mLivenessToken, null);
                } else
                    mCallback.livenessStatusCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
            } catch (IOException | JSONException e) {
                mCallback.livenessStatusCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
                e.printStackTrace();
            }

            return null;
        }
    }
}
