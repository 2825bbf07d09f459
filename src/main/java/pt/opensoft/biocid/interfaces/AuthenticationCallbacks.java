/*
 * Receives a Volley request outcome: JSON object on success, VolleyError on failure.
 */
package pt.opensoft.biocid.interfaces;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface AuthenticationCallbacks {
    void onSuccess(final JSONObject object);

    void onError(final VolleyError error);
}
