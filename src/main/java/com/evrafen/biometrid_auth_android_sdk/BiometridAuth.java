/*
 * Holds the SDK's process-wide configuration and initialization state: the REST key, secret and
 * base URL set by init, a success flag and a process id. init validates its input and checks
 * connectivity with a ping. It then runs an Initialize task that requests the base URL with the
 * key and secret as headers. The task reports first to this object, which records success, and
 * then to the caller's callback. isInit combines the stored configuration with that flag, and the
 * engine classes' getInstance methods refuse to hand out an instance until it is true.
 */
package com.evrafen.biometrid_auth_android_sdk;

import android.os.AsyncTask;

import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.helpers.network.NetworkSecuritySettings;
import com.evrafen.biometrid_auth_android_sdk.http.RestartSession;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthInitializationCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthVoiceCallback;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BiometridAuth implements AuthInitializationCallback {

    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls create
     * only one.
     */
    private static BiometridAuth sInstance;

    /**
     * Written only through authInitCallback, that is when an Initialize task finishes; false until
     * then.
     */
    private boolean mInitialized = false;

    private String mRestApiKey;
    private String mRestApiSecret;
    private String mRestApiURL;
    /**
     * Written only by setProcessId; authInitCallback ignores the id it receives, which reaches the
     * caller only through the caller's own callback.
     */
    private String mProcessId;

    public static synchronized BiometridAuth getInstance() {
        if (sInstance == null) {
            sInstance = new BiometridAuth();
        }

        return sInstance;
    }

    public String getRestApiKey() {
        return mRestApiKey;
    }

    public String getRestApiSecret() {
        return mRestApiSecret;
    }

    public String getRestApiURL() {
        return mRestApiURL;
    }

    /**
     * All three values are stored before validation, so even a rejected call replaces the earlier
     * configuration. restApiKey and restApiURL must be non-null, since isEmpty is called on them;
     * the secret is not checked here. On the early failures only the caller's callback is told, so
     * mInitialized keeps whatever an earlier init left. On the network path the result arrives
     * later, on the task's background thread.
     */
    public void init(String restApiKey, String restApiSecret, String restApiURL, AuthInitializationCallback callback) {
        mRestApiKey = restApiKey;
        mRestApiSecret = restApiSecret;
        mRestApiURL = restApiURL;
        if (!restApiKey.isEmpty() && !restApiURL.isEmpty()) {
            if (this.isInternetAvailable()) {
                // Passing this as the primary callback makes the task update mInitialized before
                // the caller's callback runs, so isInit is already true inside a successful
                // callback.
                new Initialize(this, callback).execute();
            } else {
                callback.authInitCallback(false, null, Errors.NO_INTERNET);
            }
        }
        else {
            callback.authInitCallback(false, null, Errors.INVALID_BIOMETRID_INITIALIZATION);
        }
    }

    @Override
    public void authInitCallback(boolean success, String processId, Errors error) {
        // Only the outcome is kept; a failed reply resets the flag to false even after an earlier
        // success.
        mInitialized = success;
    }

    public boolean isInit() {
        // Needs both stored configuration and a successful init reply; after init with a valid key
        // and URL but a reply whose status is false, this stays false.
        return mRestApiKey != null && mRestApiSecret != null && mRestApiURL != null && mInitialized;
    }

    /**
     * The three overloads differ only in callback type; each builds the suffix
     * users/<userId>/restart-state, e.g. users/42/restart-state for userId 42, and passes it with
     * the base URL to RestartSession.
     */
    public void restartUserSession(String userId, AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            String urlSuffix = "users/" + userId + "/restart-state";
            new RestartSession(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, callback).execute();
        } else {
            callback.restartSessionCallback(false, null, Errors.NO_INTERNET);
        }
    }

    public void restartUserSession(String userId, AuthFaceCallback callback) {
        if (this.isInternetAvailable()) {
            String urlSuffix = "users/" + userId + "/restart-state";
            new RestartSession(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, callback).execute();
        } else {
            callback.restartSessionCallback(false, null, Errors.NO_INTERNET);
        }
    }

    public void restartUserSession(String userId, AuthVoiceCallback callback) {
        if (this.isInternetAvailable()) {
            String urlSuffix = "users/" + userId + "/restart-state";
            new RestartSession(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, callback).execute();
        } else {
            callback.restartSessionCallback(false, null, Errors.NO_INTERNET);
        }
    }

    /**
     * ------------------------------
     * Internet
     * ------------------------------
     */

    private boolean isInternetAvailable() {
        // Runs one ping and blocks the calling thread until it exits; exit status 0 means online,
        // while any other status, an interrupt while waiting or a process that cannot start counts
        // as offline.
        try {
            Process process = Runtime.getRuntime().exec("ping -c 1 google.com");
            return (process.waitFor() == 0);
        }
        catch (InterruptedException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getProcessId() {
        return mProcessId;
    }

    public void setProcessId(String processId) {
        mProcessId = processId;
    }

    /**
     * ------------------------------
     * AsyncTasks
     * ------------------------------
     */

    private static class Initialize extends AsyncTask<Void, Void, Void> {
        /**
         * init passes the BiometridAuth instance here, so it records the outcome before the caller
         * hears it.
         */
        private AuthInitializationCallback primaryCallback;
        /**
         * The caller's callback from init, told second with the same arguments.
         */
        private AuthInitializationCallback secondaryCallback;

        Initialize(AuthInitializationCallback primaryCallback, AuthInitializationCallback secondaryCallback) {
            this.primaryCallback = primaryCallback;
            this.secondaryCallback = secondaryCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Key, secret and URL are read from the singleton when the task runs, not when it was
            // created.
            OkHttpClient client = NetworkSecuritySettings.getInstance().setupClient();
            Request request = new Request.Builder()
                    .header("x-biometrid-key", BiometridAuth.getInstance().getRestApiKey())
                    .header("x-biometrid-secret", BiometridAuth.getInstance().getRestApiSecret())
                    .url(BiometridAuth.getInstance().getRestApiURL())
                    .build();
            // Derives a client from the configured one with 15-second connect, read and write
            // timeouts; the shared client's own settings are left as they are.
            Call call = client.newBuilder()
                    .readTimeout(15L, TimeUnit.SECONDS)
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .build().newCall(request);
            try {
                // Blocking call, which is why it runs inside doInBackground, off the main thread.
                Response response = call.execute();
                try {
                    String responseBody = Objects.requireNonNull(response.body()).string();
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // A missing "status", a reply that is not JSON or an IOException fails the
                    // init like a false status, so the caller always gets an outcome.
                    boolean operationStatus = jsonObject.getBoolean("status");
                    if (!operationStatus) {
                        primaryCallback.authInitCallback(false, null, Errors.NOT_INITIALIZED);
                        secondaryCallback.authInitCallback(false, null, Errors.NOT_INITIALIZED);
                    } else {
                        JSONObject resultJSON = null;
                        // A true status with no data object, or data without an id, still counts
                        // as success, with a null process id.
                        if (jsonObject.has("data")) {
                            resultJSON = jsonObject.getJSONObject("data");
                        }
                        String processId = null;
                        if (resultJSON != null && resultJSON.has("id")) {
                            processId = resultJSON.getString("id");
                        }
                        primaryCallback.authInitCallback(true, processId, null);
                        secondaryCallback.authInitCallback(true, processId, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    primaryCallback.authInitCallback(false, null, Errors.NOT_INITIALIZED);
                    secondaryCallback.authInitCallback(false, null, Errors.NOT_INITIALIZED);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                primaryCallback.authInitCallback(false, null, Errors.NOT_INITIALIZED);
                secondaryCallback.authInitCallback(false, null, Errors.NOT_INITIALIZED);
            }
            return null;
        }
    }
}
