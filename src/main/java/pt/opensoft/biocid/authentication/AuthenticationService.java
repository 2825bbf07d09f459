/*
 * Fetches a user's record from the REST API and hands either the JSON object or the Volley error
 * to the caller's AuthenticationCallbacks. The URL is the api_base property followed by users/ and
 * the id, and the request completes asynchronously through BiocidRestClient.
 */
package pt.opensoft.biocid.authentication;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.interfaces.AuthenticationCallbacks;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class AuthenticationService {

    /**
     * If reading api_base throws IOException, the error is only logged and neither callback is
     * invoked.
     */
    public static void fetchAuthenticationStatus(Context context, Long userId, AuthenticationCallbacks authenticationCallbacks) {
        String url = null;
        try {
            url = Utils.getProperty("api_base", context) + "users/" + userId;

            BiocidRestClient.get(context, url, new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject userJSON) {
                    authenticationCallbacks.onSuccess(userJSON);
                }

                // Array responses are ignored, and only object responses reach the caller.
                @Override
                public void onSuccessResponse(JSONArray response) {
                }

                @Override
                public void onError(VolleyError error) {
                    authenticationCallbacks.onError(error);
                }
            });

        } catch (IOException e) {
            Log.e("AuthenticationService", e.getLocalizedMessage());
        }
    }
}
