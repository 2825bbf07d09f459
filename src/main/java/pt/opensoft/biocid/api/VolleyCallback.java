/*
 * Receives a JSON request's outcome: an object, an array, or the Volley error.
 */
package pt.opensoft.biocid.api;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public interface VolleyCallback {
    void onSuccess(JSONObject response);

    void onSuccessResponse(JSONArray response);

    void onError(VolleyError error);
}
