/*
 * Enqueues HTTP requests with Volley and hands the JSON object, JSON array or string result to a
 * VolleyCallback or VolleyStringCallback. Each method builds its headers by calling
 * addPortalAuthorization and addRequestInformation, which add the Bearer token and the device
 * headers. Each request also gets its own RefreshTokenRetryPolicy, so a 401 answer leads to one
 * token refresh and one resend before the error reaches the callback. The methods only enqueue
 * work and return at once; responses arrive later through the listeners.
 */
package pt.opensoft.biocid.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.videoconference.utilities.NetworkUtil;
import pt.opensoft.biocid.videoconference.utilities.Utils;

/**
 * Static helpers that send Volley requests carrying the app's common headers: "token" from the
 * api_key property, a Bearer access token for api_base URLs, and device details. All calls share
 * one RequestQueue.
 */
public class BiocidRestClient {
    private static final String TAG = BiocidRestClient.class.getName();
    /**
     * Overwritten with the body of each successful response in postWithResponse, putWithResponse
     * and post; it is shared by all of them, so it holds whichever response came last.
     */
    private static JSONObject result;
    /**
     * Started on first use and kept for the app's life: a queue per call would start dispatcher
     * threads that are never stopped.
     */
    private static RequestQueue requestQueue;

    /**
     * Private so the class is used only through its static methods.
     */
    private BiocidRestClient() {
    }

    /**
     * Synchronized so two threads making the first call at once cannot build two queues; the
     * application context keeps the queue from holding on to an Activity.
     */
    private static synchronized RequestQueue queue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Sends a GET and passes the parsed JSON object to onSuccess. The headers are built in
     * getHeaders, which Volley calls when it sends the request, so the access token is read from
     * shared preferences at send time and again on a resend after a refresh. If reading api_key
     * throws, the two helper calls are skipped and the request goes out with no headers.
     */
    public static void get(final Context context, String URL, VolleyCallback callback) {
        RequestQueue requestQueue = queue(context);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
                callback::onSuccess,
                callback::onError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                try {
                    headers.put("token", Utils.getProperty("api_key", context));
                    addPortalAuthorization(context, URL, headers);
                    addRequestInformation(context, headers);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Unexpected error", e);
                }
                return headers;
            }
        };

        // Default policy: 20 s timeout and one refresh-and-resend on a 401.
        jsonRequest.setRetryPolicy(new RefreshTokenRetryPolicy(context));
        requestQueue.add(jsonRequest);
    }

    /**
     * Adds five fixed header names; for example, a manufacturer "M", device "d" and model "X1"
     * give the Device value "M d (X1)".
     */
    private static void addRequestInformation(Context context, Map<String, String> headers) {
        String androidVersion = Build.VERSION.RELEASE;
        String androidDevice = Build.MANUFACTURER + " " + Build.DEVICE + " (" + Build.MODEL + ")";

        String appVersion = "v1.2.2+86";

        // Whatever text NetworkUtil returns is sent as is as the ConnectionType header.
        String connectionType = NetworkUtil.getDescriptiveConnectivityStatus(context);

        headers.put("DeviceFamily", "Android");
        headers.put("AppVersion", appVersion);
        headers.put("OSVersion", "Android " + androidVersion);
        headers.put("ConnectionType", connectionType);
        headers.put("Device", androidDevice);
    }

    /**
     * Adds the Authorization header only when the URL starts with the api_base property, which is
     * a plain prefix match: with base B, the URL B + "users/" gets the header and a URL on another
     * host does not. With no stored token the value is "Bearer " followed by nothing. Its own
     * try/catch means a failure to read api_base drops only this header.
     */
    private static void addPortalAuthorization(Context context, String URL, Map<String, String> headers) {
        try {
            if (URL.startsWith(Utils.getProperty("api_base", context))) {
                String accessToken = context.getSharedPreferences(context.getString(R.string.shared_preferences),
                        Context.MODE_PRIVATE).getString("access_token", "");

                headers.put("Authorization", "Bearer " + accessToken);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Unexpected error", e);
        }
    }

    /**
     * Same header and retry handling as get, but the body is not parsed and goes to
     * onSuccessString as text.
     */
    public static void getString(final Context context, String URL, VolleyStringCallback callback) {
        RequestQueue requestQueue = queue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                callback::onSuccessString,
                callback::onError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                try {
                    headers.put("token", Utils.getProperty("api_key", context));
                    addPortalAuthorization(context, URL, headers);
                    addRequestInformation(context, headers);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Unexpected error", e);
                }
                return headers;
            }
        };

        stringRequest.setRetryPolicy(new RefreshTokenRetryPolicy(context));
        requestQueue.add(stringRequest);
    }

    /**
     * Expects a JSON array body, delivered to onSuccessResponse; errors go to the callback first
     * and are then logged.
     */
    public static void getArray(final Context context, String URL, VolleyCallback callback) {
        RequestQueue requestQueue = queue(context);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, URL, null,
                callback::onSuccessResponse,
                error -> {
                    callback.onError(error);
                    Log.e(TAG, error.getMessage() != null ? error.getMessage() : "Unexpected error", error);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                try {
                    headers.put("token", Utils.getProperty("api_key", context));
                    addPortalAuthorization(context, URL, headers);
                    addRequestInformation(context, headers);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Unexpected error", e);
                }
                return headers;
            }
        };

        jsonArrayRequest.setRetryPolicy(new RefreshTokenRetryPolicy(context));
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Builds the full header map once, here, and hands it to the overload below, so the token
     * header is in it before any send.
     */
    public static void postWithResponse(final Context context, final String URL, JSONObject body, VolleyCallback callback) {
        Map<String, String> headers = new HashMap<>();
        try {
            headers.put("token", Utils.getProperty("api_key", context));
            addPortalAuthorization(context, URL, headers);
            addRequestInformation(context, headers);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Unexpected error", e);
        }

        postWithResponse(context, URL, body, callback, headers);
    }

    /**
     * The caller's map is used as is: "token" is added only if the caller put it there.
     */
    public static void postWithResponse(final Context context, String URL, JSONObject body, VolleyCallback callback, Map<String, String> headers) {
        // 15s timeout
        postWithResponse(context, URL, body, callback, headers, 15000);
    }

    /**
     * The timeout becomes the policy's initial timeout, with one resend after a 401.
     */
    public static void postWithResponse(final Context context, String URL, JSONObject body, VolleyCallback callback, Map<String, String> headers, int timeout) {
        RequestQueue requestQueue = queue(context);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL, body,
                response -> {
                    callback.onSuccess(response);
                    // Stored only after the callback has run.
                    result = response;
                },
                error -> {
                    callback.onError(error);
                    Log.e(TAG, error.toString());
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Adds to the same map on every send; put replaces existing keys, so a resend
                // carries the refreshed Bearer token rather than a second copy. The map passed in
                // by the caller is changed in place.
                addPortalAuthorization(context, URL, headers);
                addRequestInformation(context, headers);

                return headers;
            }
        };

        jsonRequest.setRetryPolicy(new RefreshTokenRetryPolicy(context, timeout, 1, 1f));
        requestQueue.add(jsonRequest);
    }

    /**
     * Fire and forget: neither the body nor the error reaches the caller, both are only logged.
     */
    public static void put(Context context, String URL, JSONObject body) {
        RequestQueue requestQueue = queue(context);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, URL, body,
                response -> Log.d(TAG, "Executed PUT"),
                error -> Log.e(TAG, error.toString())) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                try {
                    headers.put("token", Utils.getProperty("api_key", context));
                    addRequestInformation(context, headers);
                    addPortalAuthorization(context, URL, headers);
                } catch (IOException e) {
                    Log.e(TAG, "getHeaders: error performing the request", e);
                }

                return headers;
            }
        };

        jsonRequest.setRetryPolicy(new RefreshTokenRetryPolicy(context));
        requestQueue.add(jsonRequest);
    }

    /**
     * Like postWithResponse, but a PUT that also sets Content-Type in the header map; errors are
     * logged before the callback runs.
     */
    public static void putWithResponse(final Context context, String URL, JSONObject body, VolleyCallback callback) {
        RequestQueue requestQueue = queue(context);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, URL, body,
                response -> {
                    callback.onSuccess(response);
                    result = response;
                },
                error -> {
                    Log.e(TAG, error.toString());
                    callback.onError(error);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                try {
                    headers.put("Content-Type", "application/json");
                    headers.put("token", Utils.getProperty("api_key", context));
                    addRequestInformation(context, headers);
                    addPortalAuthorization(context, URL, headers);
                } catch (IOException e) {
                    Log.e(TAG, "getHeaders: error performing the request", e);
                }

                return headers;
            }
        };

        jsonRequest.setRetryPolicy(new RefreshTokenRetryPolicy(context));
        requestQueue.add(jsonRequest);
    }

    /**
     * The method string selects the verb by exact match: "put" sends a PUT, while "PUT", null or
     * any other value sends a POST. The caller gets no callback; a success only updates result.
     */
    public static void post(Context context, String URL, String method, JSONObject body) {
        RequestQueue requestQueue = queue(context);

        int request;
        if ("put".equals(method)) {
            request = Request.Method.PUT;
        } else {
            request = Request.Method.POST;
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(request, URL, body,
                response -> result = response,
                error -> {
                    NetworkResponse response = error.networkResponse;
                    // For a server error that came with a response, the body is decoded with the
                    // charset from the response headers, falling back to utf-8, and logged.
                    if (error instanceof ServerError && response != null) {
                        try {
                            String res = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.d("POST result", res);
                        } catch (UnsupportedEncodingException e1) {
                            Log.e(TAG, Objects.requireNonNull(e1.getMessage()));
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");

                try {
                    params.put("token", Utils.getProperty("api_key", context));
                    addRequestInformation(context, params);
                    addPortalAuthorization(context, URL, params);
                } catch (IOException e) {
                    Log.e(TAG, "getHeaders: error performing the request", e);
                }

                return params;
            }
        };

        jsonRequest.setRetryPolicy(new RefreshTokenRetryPolicy(context));
        requestQueue.add(jsonRequest);
    }
}
