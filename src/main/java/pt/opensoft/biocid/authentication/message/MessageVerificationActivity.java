/*
 * Runs phone-number verification. On start it asks the backend to send a token to the user's phone
 * and shows a fragment where the user types it. The fragment calls back through validateToken,
 * which checks the token with the backend. A correct token marks the local user row as
 * phone-verified on a background thread and finishes with RESULT_OK. A wrong token keeps the
 * activity open and shows an error on the input field.
 */
package pt.opensoft.biocid.authentication.message;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.room.Room;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.interfaces.MessagingInterface;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class MessageVerificationActivity extends AppCompatActivity implements MessagingInterface {

    private BiometricDatabase database;
    /**
     * Taken from the launching Intent's "userId" extra, and 0 when that extra is absent. Both
     * backend requests send it.
     */
    private long userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);

        userId = getIntent().getLongExtra("userId", 0);

        // The send request goes out before the fragment and the database exist; it only needs
        // userId, which has already been read.
        getToken();

        addFragment(new SendPhoneTokenFragment(), R.id.send_phone_layout, "SEND_PHONE");

        database = Room.databaseBuilder(
                getApplicationContext(),
                BiometricDatabase.class,
                "biometric_database")
                .addMigrations(Utils.MIGRATION_1_2)
                .build();
    }

    /**
     * replace removes whatever fragment is in resId. commitAllowingStateLoss lets the commit go
     * through even after the state has been saved, but the change may then not survive a restore.
     */
    public void addFragment(Fragment fragment, int resId, String tag) {
        getSupportFragmentManager().beginTransaction().replace(resId, fragment, tag).commitAllowingStateLoss();
    }

    private void getToken() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", userId);
        } catch (JSONException e) {
            Log.e("Phone Error", e.getMessage() != null ? e.getMessage() : "Unexpected error", e);
        }

        try {
            // The result of this PUT of {"userId": id} is not read here; the token typed later is
            // what gets checked.
            BiocidRestClient.put(this, Utils.getProperty("api_base", this) + "users/phone/", obj);
        } catch (IOException e) {
            Log.e(MessageVerificationActivity.class.getName(), "Erro ao ler propriedade");
        }
    }

    /**
     * view is the fragment's root, so a wrong token can be flagged on its get_token_field input
     * once the asynchronous answer arrives.
     */
    @Override
    public void validateToken(String token, final View view) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", userId);
            obj.put("phoneToken", token);
        } catch (JSONException e) {
            Log.e("token_error", e.getMessage());
            Toast.makeText(this, getResources().getString(R.string.token_json_error), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            BiocidRestClient.putWithResponse(this, Utils.getProperty("api_base", this) + "users/token/", obj, new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // The backend answers with a tokenError flag, where false means the token
                        // matched. If the flag is missing, a JSONException is thrown and the
                        // generic JSON error toast is shown.
                        if(!response.getBoolean("tokenError")) {
                            updateDatabase();
                            // finish runs right away and does not wait for the database update
                            // thread to complete.
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            TextInputLayout field = view.findViewById(R.id.get_token_field);
                            field.setError(getResources().getString(R.string.wrong_token));
                        }
                    } catch (JSONException e) {
                        Log.e("token_comparison_error", e.getMessage());
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.token_json_error), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccessResponse(JSONArray response) { }

                @Override
                public void onError(VolleyError error) {}
            });
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.token_json_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Room refuses queries on the main thread by default, so this read-modify-write runs on a new
     * thread. It updates the row for Constants.LOCAL_USER_ID, not the userId extra.
     */
    private void updateDatabase() {
        new Thread(() -> {
            User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
            user.setPhoneVerified(true);
            database.userDao().updateUser(user);
        }).start();
    }
}
