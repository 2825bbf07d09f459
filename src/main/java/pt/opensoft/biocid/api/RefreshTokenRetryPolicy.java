/*
 * Volley retry policy that answers the first 401 of a request by fetching a new access token with
 * the stored refresh token and storing it, so that the resend picks it up. A second 401 on the
 * same request marks the local user as logged out, opens AuthenticationActivity and gives up. Any
 * other error ends the request with no retry. Since the base class is not consulted, timeouts,
 * which carry no network response, are never retried either.
 */
package pt.opensoft.biocid.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.room.Room;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.AuthenticationActivity;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class RefreshTokenRetryPolicy extends DefaultRetryPolicy {

    /**
     * Initial timeout in milliseconds used by the one-argument constructor.
     */
    private static final int DEFAULT_TIMEOUT = 20000;
    /**
     * The refreshes' own queue, started once: retry runs on a dispatcher of the requests' queue
     * and waits for the refresh, which must not wait there for a free dispatcher.
     */
    private static RequestQueue refreshQueue;
    private final Context context;
    private BiometricDatabase database;
    /**
     * Counts the 401s this instance has seen; each request gets its own instance, so the count is
     * per request.
     */
    private int mCurrentRetryCount;

    public RefreshTokenRetryPolicy(Context context) {
        this(context, DEFAULT_TIMEOUT, 1, 1f);
    }

    /**
     * The Room database is opened here, and only the logout branch uses it.
     */
    public RefreshTokenRetryPolicy(Context context, int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        this.context = context;
        this.database = Room.databaseBuilder(context,
                BiometricDatabase.class, "biometric_database").build();
    }

    /**
     * Volley calls this on a dispatcher thread: returning normally means "send again" and throwing
     * ends the request with that error.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            // Post-increment: the first 401 reads 0 and refreshes, and any later 401 reads 1 or
            // more and logs out.
            if (mCurrentRetryCount++ == 0) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                String refreshToken = sharedPreferences.getString("refresh_token", "");

                try {
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();

                    JSONObject requestBody = new JSONObject();
                    requestBody.put("refresh_token", refreshToken);

                    // With no method argument and a non-null body, this Volley constructor sends a
                    // POST.
                    JsonObjectRequest request = new JsonObjectRequest(
                            Utils.getProperty("api_base", context) + Endpoints.USER_LOGIN_REFRESH_TOKEN,
                            requestBody,
                            future,
                            future);

                    synchronized (RefreshTokenRetryPolicy.class) {
                        if (refreshQueue == null) {
                            refreshQueue = Volley.newRequestQueue(context.getApplicationContext());
                        }
                    }
                    refreshQueue.add(request);
                    // Blocks this dispatcher thread until the refresh request succeeds or fails.
                    JSONObject response = future.get();

                    // A reply without "access_token" throws JSONException, which is caught below.
                    String access_token = response.getString("access_token");

                    SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit();
                    editor.putString("access_token", access_token);
                    editor.apply();
                } catch (InterruptedException | ExecutionException | JSONException | IOException e) {
                    Log.e("RefreshTokenRetryPolicy", "Error refreshing access token on RetryPolicy", e);
                    // Any refresh failure passes on the original 401, so the caller's error
                    // listener gets it.
                    throw error;
                }
            } else {
                // The logout update runs on its own thread and is not waited for, so the login
                // screen opens without waiting on the database.
                new Thread(() -> {
                    User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
                    user.setLoggedIn(false);
                    database.userDao().updateUser(user);
                }).start();
                Intent intent = new Intent(context, AuthenticationActivity.class);
                // Callers may hand in the application context, which starts activities only in a
                // new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                throw error;
            }
        } else {
            throw error;
        }
    }
}
