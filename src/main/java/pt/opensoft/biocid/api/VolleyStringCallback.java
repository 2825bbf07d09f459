/*
 * Receives getString's outcome: the raw body text, or the Volley error.
 */
package pt.opensoft.biocid.api;

import com.android.volley.VolleyError;

public interface VolleyStringCallback {
    void onSuccessString(String response);

    void onError(VolleyError error);
}
