/*
 * Holds the user at a scheduled video-conference slot before authentication. It reads user and
 * conference JSON from the launching intent, makes sure camera and microphone are granted, then
 * shows the scheduled date and slot with a button. Pressing the button fetches a signaling token
 * for the user, connects the signaling socket and opens the conference screen for a result, which
 * is then passed back to this screen's caller. Going back marks the conference as canceled on the
 * server and drops the socket. As a request callback, an array of slots leads to an add-vc post,
 * and its reply sets the id and room.
 */
package pt.opensoft.biocid.authentication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;

import io.socket.client.Socket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.interfaces.PermissionsCallback;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import pt.opensoft.biocid.videoconference.videoconference.VideoConferenceActivity;

public class VideoConferenceQueueActivity extends AppCompatActivity implements VolleyCallback {

    private static final String TAG = VideoConferenceQueueActivity.class.getName();
    /**
     * Set only once the signaling token arrives and null until then, which cancelProcess checks
     * before disconnecting.
     */
    private Socket socket;
    private String userDataJson;
    private String videoConferenceString;
    private PermissionsCallback permissionsCallback;
    /**
     * Id of the video conference record. It is 0 until read from the intent record or an add-vc
     * reply, and it is sent as it stands in the cancel request.
     */
    private long vcId;
    /**
     * Room name from the launching intent, replaced by an add-vc reply and passed on to the
     * conference screen.
     */
    private String room;
    private String date;
    /**
     * Parsed user data, set only when USER_DATA_JSON is present. The token and add-vc requests
     * read userId from it.
     */
    private JSONObject jsonUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras may be absent. A missing USER_DATA_JSON makes
        // continueAuthenticationAfterPermissions do nothing, which leaves the screen without a
        // layout.
        userDataJson = getIntent().getStringExtra("USER_DATA_JSON");
        videoConferenceString = getIntent().getStringExtra("VIDEO_CONFERENCE");
        room = getIntent().getStringExtra("room");

        // The call needs both camera and microphone, so either one missing asks for them.
        if (ContextCompat.checkSelfPermission(VideoConferenceQueueActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(VideoConferenceQueueActivity.this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(VideoConferenceQueueActivity.this, Manifest.permission.READ_CONTACTS)) {
                Log.d(TAG, "Permission Denied");
            } else {
                // The answer arrives later in onRequestPermissionsResult, and until then no layout
                // is set.
                ActivityCompat.requestPermissions(VideoConferenceQueueActivity.this, Constants.REQUIRED_PERMISSIONS, Constants.REQUEST_CODE_PERMISSIONS);
            }
        } else {
            continueAuthenticationAfterPermissions(videoConferenceString);
        }
        // Assigning this after the request is sent still works, because the permission result is
        // delivered only after onCreate returns. The callback, handed to the permissions alert,
        // ends the whole process.
        this.permissionsCallback = () -> {
            Process.killProcess(Process.myPid());
            System.exit(1);
        };
    }

    /**
     * Builds the waiting screen from the two JSON extras. It is called from onCreate, after a
     * permission result, or on return from request PERMISSIONS, so it may run more than once and
     * sets the layout again each time.
     */
    private void continueAuthenticationAfterPermissions(String videoConferenceString) {
        if (userDataJson != null) {
            try {
                jsonUser = new JSONObject(userDataJson);

                // Returning here leaves the activity with no layout and no button.
                if (videoConferenceString == null) {
                    Log.e(TAG, "Erro ao obter informações do utilizador");
                    return;
                }
                JSONObject objectToReceive = new JSONObject(videoConferenceString);
                // optLong yields 0 when the record has no id, instead of throwing.
                vcId = objectToReceive.optLong("id");
                setContentView(R.layout.activity_video_conference_queue);
                MaterialButton startVideoConferenceButton = findViewById(R.id.go_to_vc_auth);

                startVideoConferenceButton.setOnClickListener(v ->
                {
                    try {
                        startVideoConference();
                    } catch (JSONException e) {
                        Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                    }
                });

                ((TextView) findViewById(R.id.marcacao_informacao)).setText(getString(R.string.marcacao_info, objectToReceive.get("scheduledDate"), objectToReceive.get("scheduledSlot")));
            } catch (
                    JSONException e) {
                Log.e(TAG, "Erro ao obter informações do utilizador");
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Judged by camera and microphone, as for request 118: the other requested permissions
        // are not needed for the call, and an interrupted request returns no results at all.
        if (Utils.noPermissionsGiven(this)) {
            Utils.permissionsAlert(this, getPackageName(), permissionsCallback);
        } else {
            continueAuthenticationAfterPermissions(videoConferenceString);
        }
    }

    /**
     * Chains two steps: a GET for a signaling token, then, in its success callback, the socket
     * connection and the launch of the conference screen. getLong throws here if the user JSON has
     * no userId, and the button listener logs it.
     */
    private void startVideoConference() throws JSONException {
        try {
            BiocidRestClient.get(VideoConferenceQueueActivity.this, Utils.getProperty("api_base", VideoConferenceQueueActivity.this) + "video-conference/signaling-token?userId=" + jsonUser.getLong("userId"), new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        String signalingToken = result.getString("token");
                        // The socket is kept so cancelProcess can disconnect it on back press.
                        socket = Utils.connectToSignalingServer(VideoConferenceQueueActivity.this, jsonUser.getLong("userId"), signalingToken);
                        Intent goToConferenceActivity = new Intent(VideoConferenceQueueActivity.this, VideoConferenceActivity.class);
                        goToConferenceActivity.putExtra("from", Constants.AUTHENTICATION_QUEUE);
                        goToConferenceActivity.putExtra("room", room);
                        try {
                            goToConferenceActivity.putExtra("userId", jsonUser.getLong("userId"));
                        } catch (JSONException e) {
                            Log.e(TAG, "startVideoConference: ", e);
                        }
                        // vcId comes from the VIDEO_CONFERENCE record, or from the add-vc
                        // response.
                        goToConferenceActivity.putExtra("vcId", vcId);
                        if (userDataJson != null) {
                            goToConferenceActivity.putExtra("Authentication", true);
                            goToConferenceActivity.putExtra("USER_DATA_JSON", userDataJson);
                        } else {
                            goToConferenceActivity.putExtra("Authentication", false);
                        }
                        goToConferenceActivity.putExtra("room", room);
                        // The outcome comes back in onActivityResult under AUTHENTICATE_CODE.
                        startActivityForResult(goToConferenceActivity, Constants.AUTHENTICATE_CODE);
                    } catch (JSONException e) {
                        Log.w(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // A failed token request only shows a toast, and the user can press the button
                    // again.
                    Toast.makeText(VideoConferenceQueueActivity.this, "Erro no serviço externo BIOCID", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccessResponse(JSONArray result) {

                }
            });
        } catch (IOException e) {
            Toast.makeText(VideoConferenceQueueActivity.this, "Erro no serviço externo BIOCID", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Maps the conference screen's result onto this screen's result. Success and cancel are
        // passed through, and PERMISSIONS re-checks the grants on return. Anything else, including
        // AUTHENTICATE_CODE with RESULT_CANCELED, is reported as AUTH_HANGUP.
        if (requestCode == Constants.AUTHENTICATE_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == Constants.AUTHENTICATE_CODE && resultCode == Constants.REQUEST_CODE_AUTHENTICATION_CANCELED) {
            setResult(Constants.REQUEST_CODE_AUTHENTICATION_CANCELED);
            finish();
        } else if (requestCode == Constants.PERMISSIONS) {
            // Returning from request PERMISSIONS without the grants closes the screen without
            // setting a result.
            if (Utils.noPermissionsGiven(this))
                finish();
            else {
                continueAuthenticationAfterPermissions(videoConferenceString);
            }
        } else {
            setResult(Constants.AUTH_HANGUP);
            finish();
        }
    }

    /**
     * Tells the server that the conference with vcId is CANCELED, drops the signaling socket if
     * one was opened, and closes the screen. The PUT is sent without a callback, so its outcome is
     * not checked here.
     */
    private void cancelProcess() {
        JSONObject cancelJsonObject = new JSONObject();
        try {
            cancelJsonObject.put("id", vcId);
            cancelJsonObject.put("state", "CANCELED");
        } catch (JSONException e) {
            Log.e(TAG, "cancelProcess: ", e);
        }
        try {
            BiocidRestClient.put(getApplicationContext(), Utils.getProperty("api_base", VideoConferenceQueueActivity.this) + "video-conference/update/", cancelJsonObject);
        } catch (IOException e) {
            Log.e(TAG, "Erro ao obter URL");
        }

        if (socket != null) {
            socket.disconnect();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result must be set before cancelProcess calls finish, or the caller would not
        // receive it.
        setResult(Constants.REQUEST_CODE_AUTHENTICATION_CANCELED);
        cancelProcess();
        super.onBackPressed();
    }

    @Override
    public void onSuccess(JSONObject result) {
        try {
            // Handles the reply to the add-vc post: it takes the new conference id, announces it
            // to the signaling server as ClientInfo, then takes the room. A missing field throws
            // and leaves the later fields unchanged, so with no room the old room is kept.
            vcId = result.getLong("id");
            socket.emit("ClientInfo", vcId);
            room = result.getString("room");
        } catch (JSONException e) {
            Log.e(TAG, "onSuccess: ", e);
        }
    }

    @Override
    public void onSuccessResponse(JSONArray result) {
        // The first entry of the returned array is used as the scheduled slot
        List<String> list = new ArrayList<>(Arrays.asList(result.toString().replaceAll("\\[", "").replaceAll("]", "").replaceAll("\"", "").split(",")));

        JSONObject jsonToSend = new JSONObject();
        try {
            // A JSONException stops filling at that field, yet the post below is still sent with
            // whatever was set.
            jsonToSend.put("userId", jsonUser.getLong("userId"));
            jsonToSend.put("type", "Authentication");
            jsonToSend.put("scheduledDate", date);
            jsonToSend.put("scheduledSlot", list.get(0));
        } catch (
                JSONException e) {
            Log.e(TAG, "onSuccessResponse: ", e);
        }

        try {
            // Passing this routes the reply to onSuccess and failures to onError.
            BiocidRestClient.postWithResponse(getBaseContext(), Utils.getProperty("api_base", VideoConferenceQueueActivity.this) + "video-conference/add-vc/", jsonToSend, this);
        } catch (
                IOException e) {
            Log.e(TAG, "Erro ao obter URL");
        }

    }

    @Override
    public void onError(VolleyError error) {
        // Runs on failure of a request that uses this activity as its callback, such as the add-vc
        // post. It opens AuthenticationActivity over this screen, which stays in the back stack
        // because finish is not called.
        Toast.makeText(this, R.string.cant_start_auth, Toast.LENGTH_SHORT).show();
        Intent goBack = new Intent(VideoConferenceQueueActivity.this, AuthenticationActivity.class);
        startActivity(goBack);
    }
}
