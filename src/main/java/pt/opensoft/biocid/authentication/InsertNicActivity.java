/*
 * Lets the user enter a document number and tick exactly one of two document types, then posts
 * both with the user id to users/update-nic/. It finishes with a result code for the caller. The
 * code is RESULT_OK when the server reports hasCni true, Constants.RESULT_NO_NIC on the go-back
 * button and Constants.GO_TO_VC when OtherActionFragment's button calls onButtonClicked. At the
 * same time, a background thread reads the local user from Room and adds OtherActionFragment as an
 * alternative action only if that user has a PIN.
 */
package pt.opensoft.biocid.authentication;

import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.room.Room;

import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.interfaces.OtherActionButtonHandler;
import pt.opensoft.biocid.mainmenu.OtherActionFragment;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class InsertNicActivity extends AppCompatActivity implements OtherActionButtonHandler {
    private static final String TAG = InsertNicActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_nic);

        Bundle bundle = new Bundle();
        new Thread(() -> {
            // Room rejects queries on the main thread by default, which is why this lookup runs in
            // a new Thread. The database is built and closed for this single query.
            BiometricDatabase db = Room.databaseBuilder(getApplicationContext(), BiometricDatabase.class, "biometric_database")
                    .addMigrations(Utils.MIGRATION_1_2).build();
            boolean hasPin = db.userDao().getUserById(Constants.LOCAL_USER_ID).isHasPin();
            db.close();
            if (hasPin) {
                bundle.putString("title", "Ou autentique-se com");
                bundle.putString("buttonText", "Videoconferência");
                // The fragment manager belongs to the main thread, and by the time the query ends
                // the state may be saved, so the fragment is added there and with state loss.
                runOnUiThread(() -> {
                    OtherActionFragment otherActionFragment = (OtherActionFragment) getSupportFragmentManager().findFragmentById(R.id.otherActionFrame);
                    // Looking up the frame first avoids adding a second copy, for example when a
                    // recreated activity already has the fragment restored by the fragment
                    // manager.
                    if (otherActionFragment == null) {
                        otherActionFragment = new OtherActionFragment();
                        otherActionFragment.setArguments(bundle);
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.otherActionFrame, otherActionFragment, "tokenFrag");
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                });
            }

        }).start();

        MaterialButton btnInputNic = findViewById(R.id.input_nic);
        MaterialButton btnGoBack = findViewById(R.id.go_back_nic);
        TextInputLayout inputNic = findViewById(R.id.insert_nic);
        CheckBox cni = findViewById(R.id.cni);
        CheckBox passaporte = findViewById(R.id.pec);

        btnGoBack.setOnClickListener(v -> {
            setResult(Constants.RESULT_NO_NIC);
            finish();
        });

        btnInputNic.setOnClickListener(view -> {
            String nic = Objects.requireNonNull(inputNic.getEditText()).getText().toString();
            // These checks only put errors on the checkboxes. Whether the request is sent is
            // decided by the condition below.
            if (cni.isChecked() && passaporte.isChecked()) {
                cni.setError(getString(R.string.select_only_one));
                passaporte.setError(getString(R.string.select_only_one));
            } else {
                if (!cni.isChecked() && !passaporte.isChecked()) {
                    cni.setError(getString(R.string.must_select_one));
                    passaporte.setError(getString(R.string.must_select_one));
                }
            }
            // Sends only when the number is non-empty and exactly one box is ticked. For example,
            // nic "123" with both boxes ticked falls to the else branch and shows the empty-number
            // error on the input.
            if (!nic.isEmpty() && ((cni.isChecked() && !passaporte.isChecked()) || (passaporte.isChecked() && !cni.isChecked()))) {
                // By the condition above exactly one box is ticked here, so the type is CNI when
                // the cni box is ticked and PASSAPORTE otherwise.
                String tipoDocumento = cni.isChecked() ? "CNI" : "PASSAPORTE";
                JSONObject jsonObject = new JSONObject();
                try {
                    // Falls back to 0 when the launching intent carries no userId extra.
                    jsonObject.put("userId", getIntent().getLongExtra("userId", 0L));
                    jsonObject.put("nic", nic);
                    jsonObject.put("tipoDocumento", tipoDocumento);
                } catch (JSONException e) {
                    Log.e(TAG, "cancelProcess: ", e);
                }

                try {
                    BiocidRestClient.postWithResponse(this, Utils.getProperty("api_base", this) + "users/update-nic/", jsonObject, new VolleyCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                // A response without a boolean hasCni throws JSONException, and
                                // the user then sees the service-error toast instead of the number
                                // error.
                                boolean hasCni = response.getBoolean("hasCni");
                                if (hasCni) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    // Leaves the activity open so the user can correct the number
                                    // and submit again.
                                    inputNic.setError(getString(R.string.invalid_nic));
                                }
                            } catch (JSONException e) {
                                Toast.makeText(InsertNicActivity.this, getString(R.string.error_services), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onSuccessResponse(JSONArray response) {
                        }

                        @Override
                        public void onError(VolleyError error) {
                            Toast.makeText(InsertNicActivity.this, getString(R.string.error_services), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (IOException e) {
                    // When the base URL cannot be read, nothing is sent and the user sees no
                    // message, only this log entry.
                    Log.e(TAG, "Erro ao obter URL");
                }
            } else {
                inputNic.setError(getString(R.string.empty_nic));
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onButtonClicked() {
        // Tells the caller the user chose the alternative action instead of entering a number.
        setResult(Constants.GO_TO_VC);
        finish();
    }
}
