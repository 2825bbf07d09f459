/*
 * Shows the user's pending work as a scrolling list of cards and sends a tap on a card to the
 * screen that handles it. On create it reads the local user on a worker thread and checks
 * authentication with the server. It then starts a chain of REST calls: documents to sign, then
 * video conferences, then biometric data collections. Each step adds ProcessFragment cards to one
 * container, and the last step ends the loader and shows the banner or the empty placeholder. A
 * tap goes through handleButtonClick and processFragmentButtonHandler, which open a document
 * preview, a biometric capture screen or a booking page, or fetch a video conference, its
 * signaling token and permissions before starting the call. Fields such as isAuthenticated,
 * userId, scheduledAuthType and the card counters are shared by these callbacks and change as
 * responses arrive.
 */
package pt.opensoft.biocid.mainmenu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.room.Room;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.authentication.AuthenticateDialog;
import pt.opensoft.biocid.authentication.AuthenticationActivity;
import pt.opensoft.biocid.authentication.AuthenticationService;
import pt.opensoft.biocid.collection.fingerprint.FingerprintActivity;
import pt.opensoft.biocid.collection.photo.PhotoActivity;
import pt.opensoft.biocid.collection.signature.SignatureActivity;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.digitalsignature.DocumentPreview;
import pt.opensoft.biocid.enums.ProcessType;
import pt.opensoft.biocid.enums.ScheduledAuthType;
import pt.opensoft.biocid.interfaces.AuthenticationCallbacks;
import pt.opensoft.biocid.interfaces.PermissionsCallback;
import pt.opensoft.biocid.interfaces.PersistentBannerButtonHandler;
import pt.opensoft.biocid.interfaces.ProcessInterface;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.utils.DateUtils;
import pt.opensoft.biocid.videoconference.handlers.SignalingHandler;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import pt.opensoft.biocid.videoconference.videoconference.VideoConferenceActivity;

/**
 * Acts as the REST callback for the video conference list and details, and as the button handler
 * for the cards and the banner.
 */
public class MainMenuActivity extends AppCompatActivity implements ProcessInterface, VolleyCallback, PersistentBannerButtonHandler {
    private static final String TAG = MainMenuActivity.class.getName();

    /**
     * Last biometric data array fetched from the server, kept so mapBiometricDataList can turn it
     * into cards.
     */
    private JSONArray biometricDataList;
    /**
     * Biometric card whose capture waits for camera and microphone permission;
     * onRequestPermissionsResult opens it once both are granted.
     */
    private ProcessFragment biometricFragment;
    /**
     * Container that every card is added to; it is looked up only at the end of the startup thread
     * in onCreate.
     */
    private LinearLayout scrollVcContainer;
    /**
     * Last video conference array received in onSuccessResponse, read by mapVideoConferenceList.
     */
    private JSONArray videoConferenceList;
    /**
     * Token from the signaling-token request, passed with userId when connecting to the signaling
     * server.
     */
    private String signalingToken;
    private InAppUpdate inAppUpdate;
    /**
     * Room name from the video conference details received in onSuccess, handed to
     * VideoConferenceActivity.
     */
    private String fullRoom;
    /**
     * Callback given to Utils.permissionsAlert; it is set in onCreate to a lambda that does
     * nothing.
     */
    private PermissionsCallback permissionsCallback;
    private ProgressBar loader;
    /**
     * Starts as the local user's id and is replaced by the userId in the video conference details
     * received in onSuccess; every request URL built afterwards uses the current value.
     */
    private long userId;
    /**
     * Id of the video conference whose details arrived last, passed on to VideoConferenceActivity.
     */
    private long vcId;
    /**
     * Whether the user may act on cards: set from the local user, forced true for employees, and
     * raised to true, never lowered, by the remote authentication checks.
     */
    private boolean isAuthenticated;
    /**
     * Source of card ids and fragment tags; it only grows and is never reset, so tags stay
     * distinct across refreshes of this activity instance. Example: two documents and then one
     * video conference get tags 0, 1 and 2.
     */
    private int idCount = 0;
    /**
     * Number of cards added since the last clearFragments; the chain's last step shows the empty
     * placeholder when it is still 0.
     */
    private int fragmentsNumber = 0;
    /**
     * Request type of the last video conference card created, which picks the banner text and the
     * authenticate dialog content; refreshes do not reset it.
     */
    private ScheduledAuthType scheduledAuthType = ScheduledAuthType.NENHUM;
    /**
     * Set when camera and microphone are both granted; the signaling token callback starts the
     * call only while it is true, then clears it.
     */
    private boolean shouldGoToVideoConference = false;
    /**
     * False only until the first onResume, which follows onCreate, so the list is not loaded twice
     * at start.
     */
    private boolean shouldExecuteOnResume;
    /**
     * Marks that the pending permission request came from a biometric card, so that a grant opens
     * that card's capture.
     */
    private boolean intentsToBiometric = false;
    /**
     * Set when a passport card is created right after an identity card request card, or the other
     * way round; it is never cleared and feeds the banner and dialog text.
     */
    private boolean hasBothTypesAuth = false;

    /**
     * Room database holding the single local user record; every read and write of it here runs on
     * a new thread, off the UI thread.
     */
    private BiometricDatabase database;
    SwipeRefreshLayout pullToRefresh;


    /**
     * Sets up views and the database, then does the rest on a worker thread, because Room does not
     * allow queries on the main thread by default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        inAppUpdate = new InAppUpdate(this, findViewById(R.id.main));

        // The alert does not block, so the setup below still runs; the process ends only when OK
        // is pressed.
        if (!isConnectedToNetwork()) {
            sendAlertAndExit();
        }

        shouldExecuteOnResume = false;
        permissionsCallback = () -> {
        };

        loader = findViewById(R.id.main_menu_loader);
        // display the loading at onCreate to indicate that the process is in progress
        loader.setVisibility(View.VISIBLE);

        pullToRefresh = findViewById(R.id.pullToRefresh);

        // MIGRATION_1_2 lets Room open a database that was created at schema version 1.
        database = Room.databaseBuilder(
                getApplicationContext(), BiometricDatabase.class, "biometric_database")
                .addMigrations(Utils.MIGRATION_1_2)
                .build();

        Button logoutBtn = findViewById(R.id.logout_button);
        // Logging out starts clearing the stored login state in the background without waiting for
        // it, then goes back to the sign-in screen and closes this one.
        logoutBtn.setOnClickListener(v -> {
            setLoggedOut();
            Intent intent = new Intent(MainMenuActivity.this, AuthenticationActivity.class);
            startActivity(intent);
            finish();
        });

        // Runs on a worker thread because it reads the database; changes to view visibility inside
        // it are posted with runOnUiThread.
        new Thread(() -> {
            // Expects the local user row to exist; a null result would throw on the next line and
            // end the startup work.
            User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
            userId = user.getUserId();
            isAuthenticated = user.isAuthenticated;

            // employees are always treated as authenticated
            if (user.isEmployee()) isAuthenticated = true;

            // show an error dialog if the polygon call failed
            SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            // The flag is only read here and not cleared, so within this activity the dialog
            // appears on every start while it stays set.
            boolean polygonFailed = sharedPreferences.getBoolean("polygon_failed", false);

            if (polygonFailed) {
                runOnUiThread(() -> new AuthenticateDialog(MainMenuActivity.this, ScheduledAuthType.NENHUM,
                        userId, false, getResources().getString(R.string.error_polygon)).show());
            }

            // Runs after userId is set, because the status request is made for that id.
            checkRemoteAuthentication();

            // If the user is not an employee, hide the logout button
            if(!user.isEmployee()){
                runOnUiThread(() -> logoutBtn.setVisibility(View.INVISIBLE));
            }

            // Clears cards left from an earlier instance before the first load, which also sets
            // fragmentsNumber back to 0.
            clearFragments();

            // Starts the chain of documents, video conferences and biometric data; each step
            // starts the next from its success callback.
            documentsToProcessFetch();

            // A pull hides the banner and the list, shows the loader and reloads everything; the
            // chain's last step or onError shows the list again, and the video conference step or
            // onError stops the spinner.
            pullToRefresh.setOnRefreshListener(() -> {
                findViewById(R.id.non_authenticated_banner_frame).setVisibility(View.GONE);
                pullToRefresh.setVisibility(View.GONE);
                loader.setVisibility(View.VISIBLE);
                pullToRefresh.setRefreshing(true);
                clearFragments();
                documentsToProcessFetch();
                checkRemoteAuthentication();
            });


            scrollVcContainer = findViewById(R.id.containerVideoConferences);

            getSupportFragmentManager().beginTransaction().commitAllowingStateLoss();
        }
        ).start();
    }

    /**
     * Posts its work to the UI thread since callers may be on other threads. A new banner is added
     * only when none is attached or the frame is hidden, as after a pull to refresh or
     * hideUnauthenticatedBanner; otherwise nothing changes.
     */
    private void showUnauthenticatedBanner() {
        runOnUiThread(() -> {
            Fragment b = getSupportFragmentManager().findFragmentById(R.id.non_authenticated_banner_frame);

            if (b == null || findViewById(R.id.non_authenticated_banner_frame).getVisibility() == View.GONE) {
                findViewById(R.id.non_authenticated_banner_frame).setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putString("title", getResources().getString(R.string.title_banner));
                // With no scheduled authentication the banner gets a button label, and its button
                // is handled in onButtonClicked; otherwise it gets body text describing the
                // scheduled request instead.
                if (scheduledAuthType == ScheduledAuthType.NENHUM) {
                    bundle.putString("buttonText", getResources().getString(R.string.banner_button));
                } else {
                    bundle.putString("bodyText", Utils.getStringForScheduledAuthType(scheduledAuthType, hasBothTypesAuth, MainMenuActivity.this));
                }

                PersistentBanner persistentBanner = new PersistentBanner();
                persistentBanner.setArguments(bundle);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                transaction.add(R.id.non_authenticated_banner_frame, persistentBanner, "persistent_banner");
                transaction.commitAllowingStateLoss();
                // Showing the banner also ends the loading state, since it is one of the two ways
                // the chain finishes.
                pullToRefresh.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only hides the frame; the banner fragment stays attached, which is why
     * showUnauthenticatedBanner also checks the frame's visibility.
     */
    private void hideUnauthenticatedBanner() {
        findViewById(R.id.non_authenticated_banner_frame).setVisibility(View.GONE);
    }


    /**
     * Asks the server whether userId is authenticated and acts only on a change from not
     * authenticated to authenticated: the flag is saved in the local user on a worker thread, the
     * banner is hidden and loading ends. A false answer, or a user already authenticated, changes
     * nothing.
     */
    private void checkRemoteAuthentication() {
        AuthenticationService.fetchAuthenticationStatus(this, userId, new AuthenticationCallbacks() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    if (!isAuthenticated && object.getBoolean("authenticated")) {
                        isAuthenticated = true;
                        // Update the database
                        new Thread(() -> {
                            User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
                            user.setAuthenticated(true);
                            database.userDao().updateUser(user);
                            }
                        ).start();
                        // Hide the banner once the user is authenticated
                        hideUnauthenticatedBanner();
                        // The list is shown again here because this answer can arrive while the
                        // loader is still visible.
                        pullToRefresh.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A failed request only shows a message; local authentication state stays as it
                // was.
                Toast.makeText(getApplicationContext(), "Erro ao autenticar, por favor tente mais tarde", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same check as checkRemoteAuthentication, made before acting on a tapped card, but it does
     * not end loading. After a successful answer it always passes the card on, and
     * processFragmentButtonHandler shows the authenticate dialog if the user is still not
     * authenticated; a failed request shows a message and the tap does nothing.
     */
    private void checkRemoteAuthenticationForFragment(ProcessFragment processFragment) {
        AuthenticationService.fetchAuthenticationStatus(this, userId, new AuthenticationCallbacks() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    if (!isAuthenticated && object.getBoolean("authenticated")) {
                        isAuthenticated = true;
                        // Update the database
                        new Thread(() -> {
                            User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
                            user.setAuthenticated(true);
                            database.userDao().updateUser(user);
                            }
                        ).start();
                        hideUnauthenticatedBanner();
                    }

                    processFragmentButtonHandler(processFragment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Erro ao validar autenticação, por favor tente mais tarde", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both camera and microphone are required. If either is missing the permissions alert is shown
     * and the flag is left as it was; otherwise shouldGoToVideoConference is set, even when the
     * caller is a biometric card.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Utils.permissionsAlert(this, this.getPackageName(), permissionsCallback);
        } else {
            shouldGoToVideoConference = true;
        }
    }

    /**
     * Connects to the signaling server, joins the group and opens the call; it expects
     * signalingToken, fullRoom and vcId to have been set by the responses handled in onSuccess.
     */
    private void continueFlowToVideoConference() {
        String mServer;
        try {
            mServer = Utils.getProperty("signaling_server", this);
        } catch (IOException e) {
            // If the property cannot be read, the connection is attempted with an empty server
            // address.
            Log.d(TAG, String.valueOf(e.getMessage()));
            mServer = "";
        }

        SignalingHandler.getInstance().connectToServer(mServer, userId, signalingToken);

        try {
            JSONObject joinObject = new JSONObject()
                    .put("type", "group")
                    .put("data", "internet");

            // The join message goes out before the call screen opens; if building it throws, the
            // call screen is not opened.
            SignalingHandler.getInstance().sendMessageWithUserId(joinObject);
            doGoToVideoConference(fullRoom);
        } catch (JSONException e) {
            Log.e(TAG, "onCreate: ", e);
        }
    }

    /**
     * Clears the login, PIN and fingerprint flags of the local user on a worker thread, because it
     * writes to the database.
     */
    private void setLoggedOut() {
        new Thread(() -> {
            User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
            user.setLoggedIn(false);
            user.setHasPin(false);
            user.setHasFingerprint(false);
            database.userDao().updateUser(user);
        }).start();
    }

    /**
     * Reports whether there is an active network at all, not whether it reaches the internet.
     * Below Android 6.0 (API 23) the network stays null, so the result there is always false.
     */
    private boolean isConnectedToNetwork() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        } else {
            Network network = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                network = connectivityManager.getActiveNetwork();
            }

            return network != null;
        }
    }

    /**
     * Closes this activity and every activity below it in the task, instead of returning to an
     * earlier screen.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    /**
     * The dialog cannot be dismissed without pressing OK, and OK kills the app's process.
     */
    private void sendAlertAndExit() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("You don't have Internet Access, please turn on Wi-fi or Cell data").setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    Process.killProcess(Process.myPid());
                    System.exit(1);
                });

        alertDialogBuilder.create().show();
    }

    /**
     * First step of the loading chain: each returned document becomes a DocumentSign card. A
     * document whose fields fail to parse is skipped while the rest are still added, and after the
     * loop the chain goes on to video conferences; a request failure goes to the activity's
     * onError, which ends the chain.
     */
    private void documentsToProcessFetch() {
        try {
            BiocidRestClient.getArray(this, Utils.getProperty("api_base", this) + "digital-signature/user-documents?userId=" + userId, new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                }

                @Override
                public void onSuccessResponse(JSONArray jsonDocumentsList) {
                    for (int i = 0; i < jsonDocumentsList.length(); i++) {
                        JSONObject jsonObject;

                        try {
                            jsonObject = jsonDocumentsList.getJSONObject(i);
                            ProcessFragment documentFragment = new ProcessFragment();

                            documentFragment.setProcessType(ProcessType.DocumentSign);
                            // The fragment id also serves as the fragment tag below, which
                            // handleButtonClick uses to find the card.
                            documentFragment.setFragmentId(idCount++);
                            documentFragment.setDocumentId(jsonObject.getInt("id"));
                            documentFragment.setProcessId(jsonObject.getLong("processId"));

                            Bundle bundle = new Bundle();
                            bundle.putInt("IMAGE_CODE", R.drawable.border_color_24);
                            bundle.putInt("ID_CODE", jsonObject.getInt("id"));

                            String data = jsonObject.getString("updatedAt");
                            bundle.putString("DATA_CODE", getData(data));

                            bundle.putString("STATE", jsonObject.getString("state"));
                            bundle.putString("STATE_DESCRIPTION", jsonObject.getString("stateDescription"));
                            bundle.putString("REQUESTER", jsonObject.getString("requester"));
                            // Stored as text here, while setProcessId above keeps the same value
                            // as a number.
                            bundle.putString("PROCESS_CODE", jsonObject.getString("processId"));
                            bundle.putString("DOCUMENT_TYPE", jsonObject.getString("type"));
                            // Read back by processFragmentButtonHandler and passed to
                            // DocumentPreview.
                            bundle.putBoolean("SIGNED_BY_USER", jsonObject.getBoolean("signedByUser"));

                            documentFragment.setArguments(bundle);

                            // Counted so that the placeholder check at the chain's end sees
                            // documents too.
                            fragmentsNumber++;

                            getSupportFragmentManager().beginTransaction().add(scrollVcContainer.getId(),
                                    documentFragment, String.valueOf(documentFragment.getFragmentId())).commitAllowingStateLoss();
                        } catch (JSONException e) {
                            Log.e("Choose_Document_Error: ", Arrays.toString(e.getStackTrace()));
                        }
                    }

                    videoConferenceFetch();
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e("Choose_Document_Error: ", "Error on finding user documents", error);
                    MainMenuActivity.this.onError(error);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "Erro ao obter URL");
        }
    }

    /**
     * Reformats a server timestamp with DateUtils; if parsing fails the original text is shown
     * unchanged.
     */
    private String getData(String comeData) {
        String data = "";
        try {
            data = DateUtils.format(DateUtils.parse(comeData));
        } catch (ParseException e) {
            Log.e("Choose_Document_Error: ", Arrays.toString(e.getStackTrace()));
            data = comeData;
        }
        return data;
    }

    /**
     * Second step of the chain: the response goes to this activity's onSuccessResponse, or to
     * onError on failure.
     */
    private void videoConferenceFetch() {
        try {
            BiocidRestClient.getArray(this, Utils.getProperty("api_base", this) + "video-conference?userId=" + userId + "&procMarc=true", this);
        } catch (IOException e) {
            Log.e(TAG, "Erro ao obter URL");
        }
    }

    /**
     * Last step of the chain: turns the records into biometric cards, then ends loading by showing
     * the banner when not authenticated or the list otherwise. The placeholder is shown when no
     * card of any kind was added since the last clear.
     */
    private void biometricDataFetch() {
        try {
            BiocidRestClient.getArray(this, Utils.getProperty("api_base", this) + "biometric-data/user/" + userId, new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject object) {

                }

                @Override
                public void onSuccessResponse(JSONArray object) {
                    biometricDataList = object;
                    mapBiometricDataList();

                    if(!isAuthenticated) {
                        showUnauthenticatedBanner();
                    } else {
                        pullToRefresh.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.GONE);
                    }

                    showEmptyPlaceholder(fragmentsNumber == 0);
                }

                @Override
                public void onError(VolleyError error) {
                    MainMenuActivity.this.onError(error);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "Erro ao obter URL");
        }
    }

    /**
     * Shows or hides the no-processes image and title together.
     */
    private void showEmptyPlaceholder(boolean shouldShow) {
        int visibility = shouldShow ? View.VISIBLE : View.GONE;

        findViewById(R.id.no_processes).setVisibility(visibility);
        findViewById(R.id.no_processes_title).setVisibility(visibility);
    }

    /**
     * Called with the fragment id of the card whose button was pressed, which is also its tag. The
     * leftover files are deleted even when no card matches the id. Without local authentication
     * the server is asked first, so a user authenticated elsewhere can go on without a refresh.
     */
    @Override
    public void handleButtonClick(long id) {
        ProcessFragment processFragment = (ProcessFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
        // Delete files in case the user signed a doc and went back
        // This is a fallback to check if the intermediate files exist in case they shouldn't.
        new File(getFilesDir(), "document.pdf").delete();
        new File(getFilesDir(), "signature_image").delete();
        new File(getFilesDir(), "document-original.pdf").delete();

        // Check if is authenticated
        if (processFragment != null) {
            if (!isAuthenticated) {
                checkRemoteAuthenticationForFragment(processFragment);
            } else {
               processFragmentButtonHandler(processFragment);
            }
        }
    }

    /**
     * The action runs when the user is authenticated, or when the card is a video conference with
     * a request type and marked as an authentication call, so such a call can be joined before
     * authenticating. Otherwise the authenticate dialog is shown, unless the activity is
     * finishing.
     */
    private void processFragmentButtonHandler(ProcessFragment processFragment) {
        if ((processFragment.getProcessType() == ProcessType.VideoConference && processFragment.getTipoPedido() != null && processFragment.isAuthentication())
                || isAuthenticated) {
            switch (processFragment.getProcessType()) {
                case VideoConference:
                    // A video conference whose card shows this waiting-for-scheduling label opens
                    // the booking page in the browser with the card's process id as pedidoId; any
                    // other state fetches the conference details, which arrive in onSuccess.
                    if (processFragment.getState().equals("A aguardar marcação")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            intent.setData(Uri.parse(Utils.getProperty("liferay_server", getApplicationContext()) +
                                    "group/portal-consular/marcacoes?p_p_id=marcacoesportlet_WAR_marcacao" +
                                    "&p_p_lifecycle=0&pedidoId=" + processFragment.getProcessId() + "&isVc=true"));
                            startActivity(intent);
                        } catch (IOException e) {
                            Log.e(TAG, "Erro ao comunicar com serviços externos");
                        }
                    } else {
                        try {
                            BiocidRestClient.get(getApplicationContext(), Utils.getProperty("api_base", this) + "video-conference/?vcId=" + processFragment.getProcessId(), this);
                        } catch (IOException e) {
                            Log.e(TAG, "Erro ao obter URL");
                        }
                    }
                    break;
                case BiometricData:
                    // checkPermissions may show the permissions alert; if permissions are still
                    // missing the card is kept and onRequestPermissionsResult opens it after a
                    // grant, otherwise it opens now.
                    intentsToBiometric = true;
                    checkPermissions();
                    if(Utils.noPermissionsGiven(this)) {
                        biometricFragment = processFragment;
                    } else {
                        intentsToBiometric = false;
                        doGoToBiometric(processFragment);
                    }
                    break;
                case DocumentSign:
                    // Opens the document preview with the document id, the user id and whether the
                    // user has already signed it.
                    Intent intent = new Intent(this, DocumentPreview.class);
                    intent.putExtra("id", processFragment.getDocumentId());
                    intent.putExtra("userId", userId);
                    intent.putExtra("signedByUser", processFragment.getArguments().getBoolean("SIGNED_BY_USER"));
                    startActivity(intent);
                    break;
            }
        } else {
            runOnUiThread(() -> {
                AuthenticateDialog dialog = new AuthenticateDialog(MainMenuActivity.this, scheduledAuthType, userId, hasBothTypesAuth, null);
                if(!isFinishing()){
                    dialog.show();
                }
            });
        }
    }

    /**
     * Opens the first capture screen the card needs, by priority photo, then fingerprint, then
     * signature. Example: a card needing fingerprint and signature starts at FingerprintActivity.
     * All three flags go along with the biometric record id.
     */
    private void doGoToBiometric(ProcessFragment processFragment) {
        Intent intent;

        if (processFragment.isNeedsPhoto()) {
            intent = new Intent(MainMenuActivity.this, PhotoActivity.class);
        } else if (processFragment.isNeedsFingerprint()) {
            intent = new Intent(MainMenuActivity.this, FingerprintActivity.class);
        } else {
            intent = new Intent(MainMenuActivity.this, SignatureActivity.class);
        }

        intent.putExtra("NEEDS_PHOTO", processFragment.isNeedsPhoto());
        intent.putExtra("NEEDS_FINGER", processFragment.isNeedsFingerprint());
        intent.putExtra("NEEDS_SIGNATURE", processFragment.isNeedsSignature());
        intent.putExtra("id", processFragment.getDatabaseId());
        intent.putExtra("FINGER_PROCESS", true);

        startActivity(intent);
    }

    /**
     * Starts the call as a normal, non-authentication video conference with vcId and userId;
     * onActivityResult does not act on its request code.
     */
    private void doGoToVideoConference(String room) {
        Intent intent = new Intent(MainMenuActivity.this, VideoConferenceActivity.class);

        intent.putExtra("from", Constants.MAIN_MENU_ACTIVITY);
        intent.putExtra("type", Constants.NORMAL_VC);
        intent.putExtra("Authentication", false);
        intent.putExtra("vcId", vcId);
        intent.putExtra("userId", userId);
        intent.putExtra("room", room);

        startActivityForResult(intent, Constants.NORMAL_VC);
    }

    /**
     * Receives the video conference details requested by processFragmentButtonHandler. It stores
     * the id, room and user id, then requests a signaling token, and the token callback checks
     * permissions and starts the call once camera and microphone are granted.
     */
    @Override
    public void onSuccess(JSONObject object) {
        try {
            vcId = object.getLong("id");
            fullRoom = object.getString("room");
            // Replaces the local user id with the one in the conference, which later request URLs
            // then use.
            userId = object.getLong("userId");

            new Thread(() -> {
                User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
                try {
                    user.setUserName(object.getString("userName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                }
            ).start();
        } catch (JSONException e) {
            Log.e(TAG, "startNormalVideoConference: ", e);
        }

        try {
            // Reads userId from the response again; if it is missing, the JSONException is caught
            // below and no token is requested.
            BiocidRestClient.get(this, Utils.getProperty("api_base", this) + "video-conference/signaling-token?userId=" + object.getLong("userId"), new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    // checkPermissions sets shouldGoToVideoConference when both permissions are
                    // already held, and the check below reads that flag.
                    MainMenuActivity.this.runOnUiThread(MainMenuActivity.this::checkPermissions);

                    try {
                        signalingToken = object.getString("token");

                        if (shouldGoToVideoConference) {
                            continueFlowToVideoConference();
                            shouldGoToVideoConference = false;
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
                    }
                }

                @Override
                public void onSuccessResponse(JSONArray jsonArray) {

                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        } catch (JSONException | IOException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        Log.e(TAG, "onSuccess: " + object);
    }

    /**
     * Result of the second step: with at least one conference the list is mapped, which then
     * fetches biometric data; an empty list goes straight to the biometric fetch. Either way the
     * refresh spinner stops.
     */
    @Override
    public void onSuccessResponse(JSONArray object) {
        videoConferenceList = object;

        if (object.length() > 0) {
            mapVideoConferenceList();
        } else {
            biometricDataFetch();
            pullToRefresh.setRefreshing(false);
        }
    }

    /**
     * A failed step of the chain (documents, video conferences or biometric data) stops it, so
     * the loading ends here: the list is shown, and can be pulled to try again.
     */
    @Override
    public void onError(VolleyError error) {
        pullToRefresh.setRefreshing(false);
        pullToRefresh.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        Toast.makeText(this, R.string.cant_get_rest, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds a card for each conference entry. fragmentFound is run over the fragments attached when
     * the method started, and compareProcesses may remove an outdated card for the same conference
     * so that it is created again with the new state. An entry that fails to parse is skipped, and
     * afterwards the chain continues with biometric data.
     */
    private void mapVideoConferenceList() {
        boolean foundFragment;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (int i = 0; i < videoConferenceList.length(); i++) {
            try {
                foundFragment = false;
                JSONObject json = videoConferenceList.getJSONObject(i);

                for (Fragment fragment : fragments) {
                    if (fragmentFound(fragment, json)) {
                        foundFragment = true;
                    }
                }

                if (!foundFragment && getState(videoConferenceList, i).equals("SCHEDULED") || getState(videoConferenceList, i).equals("IN_PROCESS") ||
                        getState(videoConferenceList, i).equals("WAITING_FOR_SCHEDULING") || getState(videoConferenceList, i).equals("WAITING_FOR_APPROVAL")) {
                    // A null fragment means the entry's fields failed to parse, and no card is
                    // added.
                    ProcessFragment fragment = createProcessFragment(json);

                    if (fragment != null) {
                        fragmentsNumber++;

                        getSupportFragmentManager().beginTransaction().add(scrollVcContainer.getId(), fragment,
                                String.valueOf(fragment.getFragmentId())).commitAllowingStateLoss();
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "mapVideoConferenceList: ", e);
            }
        }

        biometricDataFetch();
        pullToRefresh.setRefreshing(false);
    }

    /**
     * Only ProcessFragment cards are compared; the banner and any other fragment never match.
     */
    private boolean fragmentFound(Fragment fragment, JSONObject json) {
        boolean result = false;

        if (fragment instanceof ProcessFragment) {
            if (compareProcesses((ProcessFragment) fragment, json)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Makes a card only for records in state Missing files of type Normal, and skips a record when
     * a fragment is already tagged with that record's id. A record that fails to parse is skipped
     * on its own.
     */
    private void mapBiometricDataList() {
        for (int i = 0; i < biometricDataList.length(); i++) {
            try {
                JSONObject json = biometricDataList.getJSONObject(i);

                if (json.getString("state").equals("Missing files") && json.getString("type").equals("Normal") &&
                        getSupportFragmentManager().findFragmentByTag(String.valueOf(biometricDataList.getJSONObject(i).getLong("id"))) == null) {
                    ProcessFragment processFragment = new ProcessFragment();
                    processFragment.setFragmentId(idCount++);
                    processFragment.setDatabaseId(json.getLong("id"));
                    processFragment.setProcessId(json.getLong("processId"));
                    processFragment.setProcessType(ProcessType.BiometricData);
                    processFragment.setNeedsPhoto(json.getBoolean("needsPhoto"));
                    processFragment.setNeedsFingerprint(json.getBoolean("needsFingerprint"));
                    processFragment.setNeedsSignature(json.getBoolean("needsSignature"));

                    Bundle bundle = new Bundle();
                    bundle.putInt("IMAGE_CODE", R.drawable.fingerprint);
                    // endDate is shown as received, without the formatting that getData applies to
                    // documents.
                    bundle.putString("DATA_CODE", json.getString("endDate"));
                    bundle.putLong("PROCESS_CODE", json.getLong("processId"));

                    processFragment.setArguments(bundle);
                    fragmentsNumber++;

                    getSupportFragmentManager().beginTransaction().add(scrollVcContainer.getId(), processFragment,
                            String.valueOf(processFragment.getFragmentId())).commitAllowingStateLoss();
                }
            } catch (JSONException e) {
                Log.e(TAG, "mapBiometricDataList: ", e);
            }
        }
    }

    /**
     * Builds a video conference card from one entry, or returns null when a required field is
     * missing. It also sets scheduledAuthType from the request type, so the last card created
     * decides the banner and dialog text. Example: a Requisição CNI card followed by a Passaporte
     * card leaves PASSAPORTE with hasBothTypesAuth true.
     */
    private ProcessFragment createProcessFragment(JSONObject json) {
        ProcessFragment fragment = null;

        try {
            fragment = new ProcessFragment();
            fragment.setProcessType(ProcessType.VideoConference);
            String tempTipoPedido = json.getString("tipoPedido");
            fragment.setTipoPedido(tempTipoPedido);

            switch (tempTipoPedido) {
                case "Passaporte":
                    if (scheduledAuthType.equals(ScheduledAuthType.CNI)) {
                        hasBothTypesAuth = true;
                    }
                    scheduledAuthType = ScheduledAuthType.PASSAPORTE;
                    break;

                case "Autenticação Biométrica":
                    scheduledAuthType = ScheduledAuthType.AUTENT_BIOMET;
                    break;

                case "Requisição CNI":
                    if (scheduledAuthType.equals(ScheduledAuthType.PASSAPORTE)) {
                        hasBothTypesAuth = true;
                    }
                    scheduledAuthType = ScheduledAuthType.CNI;
                    break;

                // Any other request type sets the type back to NENHUM but leaves hasBothTypesAuth
                // as it was.
                default:
                    scheduledAuthType = ScheduledAuthType.NENHUM;
                    break;
            }

            // get throws when id is absent, so such an entry yields no card; a JSON null id gets
            // through and only skips setProcessId.
            Log.d(TAG, json.get("id").toString());

            if(!json.isNull("id")) {
                fragment.setProcessId(json.getLong("id"));
            }

            fragment.setFragmentId(idCount++);
            // The card counts as an authentication call only when type is exactly Autenticação,
            // which processFragmentButtonHandler uses to allow access before authenticating.
            fragment.setAuthentication(json.getString("type").equals("Autenticação"));
            Bundle bundle = new Bundle();

            String originalDate = json.getString("scheduledDate");
            String state = json.getString("state");

            bundle.putInt("IMAGE_CODE", R.drawable.placeholder_pic);
            bundle.putString("STATE", getFriendlyState(state));
            // Label made of the request type and the request id joined by a space.
            bundle.putString("EMPLOYEE_CODE", json.get("tipoPedido") + " " + json.get("pedidoId"));

            if(!json.isNull("pedidoId")) {
                bundle.putLong("pedidoId", json.getLong("pedidoId"));
            }

            bundle.putString("ROOM", getResources().getString(R.string.videoconference));

            // getString turns a JSON null into the text null, so these checks leave out the date
            // and the slot when the server sends null.
            if (!originalDate.equals("null")) {
                bundle.putString("DATA_CODE", transformDate(originalDate));
            }

            if (!json.getString("scheduledSlot").equals("null")) {
                bundle.putString("HOUR_CODE", json.getString("scheduledSlot"));
            }

            bundle.putString("VC_TYPE", json.getString("type"));

            fragment.setArguments(bundle);
        } catch (JSONException e) {
            Log.e(TAG, "createProcessFragment: ", e);
            return null;
        }

        return fragment;
    }

    /**
     * Keeps a dash-separated date as it is when the default locale's language name contains en, as
     * English does; otherwise it reverses the three parts, so a-b-c becomes c-b-a. Input with
     * fewer than three parts throws ArrayIndexOutOfBoundsException.
     */
    private String transformDate(String originalDate) {
        String date = "";

        if (Locale.getDefault().getDisplayLanguage().contains("en")) {
            date = originalDate;
        } else {
            String[] splitedDate = originalDate.split("-");

            date = splitedDate[2] + "-" + splitedDate[1] + "-" + splitedDate[0];
        }

        return date;
    }

    private String getState(JSONArray processList, int position) throws JSONException {
        return processList.getJSONObject(position).getString("state");
    }

    /**
     * Maps a server state to its display string; any state not listed here gives null.
     */
    private String getFriendlyState(String state) {
        String friendlyState = null;

        switch (state) {
            case "SCHEDULED":
                friendlyState = getString(R.string.scheduled);
                break;

            case "WAITING_FOR_APPROVAL":
                friendlyState = getString(R.string.approval);
                break;

            case "WAITING_FOR_SCHEDULING":
                friendlyState = getString(R.string.waiting_scheduling);
                break;

            case "IN_PROCESS":
                friendlyState = getString(R.string.in_process);
                break;

            case "END_SUCCESS":
                friendlyState = getString(R.string.finished);
                break;

            case "CANCELED":
                friendlyState = getString(R.string.cancelled);
                break;
        }

        return friendlyState;
    }

    /**
     * Decides whether a card for this conference already shows its current state; a card for
     * another type or process gives false. For the same conference the card is removed and false
     * returned when its state differs from the new one, when a scheduled card became END_SUCCESS,
     * or when the new state is one of the four active states, so true comes only for an unchanged
     * finished or cancelled state. A parse failure gives false.
     */
    private boolean compareProcesses(ProcessFragment processFragment, JSONObject json) {
        boolean equals;

        try {
            String newState = json.getString("state");

            if (processFragment.getProcessType().equals(ProcessType.VideoConference) && (processFragment.getProcessId() == json.getLong("id"))) {
                if (!processFragment.getState().equals(getFriendlyState(newState)) || (processFragment.getState().equals(getString(R.string.scheduled)) &&
                        newState.equals("END_SUCCESS")) || newState.equals("SCHEDULED") || newState.equals("IN_PROCESS") ||
                        newState.equals("WAITING_FOR_APPROVAL") || newState.equals("WAITING_FOR_SCHEDULING")) {
                    getSupportFragmentManager().beginTransaction().remove(processFragment).commitAllowingStateLoss();
                    equals = false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "compareProcesses: ", e);
            equals = false;
        }

        return equals;
    }

    /**
     * Removes every fragment, including the banner, not only the process cards, and so sets the
     * card count back to 0.
     */
    private void clearFragments() {
        fragmentsNumber = 0;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * The first resume after onCreate is skipped, since onCreate already loads. Every later
     * resume, such as a return from a capture or preview screen, clears the cards and reloads from
     * the documents step without rechecking authentication or showing the loader.
     */
    @Override
    protected void onResume() {
        super.onResume();
        inAppUpdate.onResume();

        if (shouldExecuteOnResume) {
            clearFragments();
            documentsToProcessFetch();
        } else {
            shouldExecuteOnResume = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        inAppUpdate.onDestroy();
    }

    /**
     * The result code is not read: a return from authentication always calls
     * showUnauthenticatedBanner, which adds a banner only when none is attached or the frame is
     * hidden.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 118: check the permissions again; 102: back from the authentication screen
        if (requestCode == Constants.PERMISSIONS) {
            checkPermissions();
        } else if (requestCode == Constants.AUTHENTICATE_CODE) {
            showUnauthenticatedBanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reads the results at positions 0 and 1 as camera and microphone. An interrupted request
        // returns no results: a cancellation, which changes nothing.
        if (grantResults.length == 0)
            return;
        // Once results are present, positions 0 and 1 must both exist. A grant sets
        // shouldGoToVideoConference and, when a biometric card asked, opens its capture; the
        // request code is not checked.
        if(grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
            Utils.permissionsAlert(this, this.getPackageName(), permissionsCallback);
        } else {
            shouldGoToVideoConference = true;

            if(intentsToBiometric) {
                doGoToBiometric(biometricFragment);
            }
        }
    }

    /**
     * Handles the banner's button: opens the authentication screen for this user, and its return
     * is handled in onActivityResult under AUTHENTICATE_CODE.
     */
    @Override
    public void onButtonClicked() {
        Intent i = new Intent(this, AuthenticationActivity.class);
        i.putExtra("fromAuthenticateDialog", true);
        i.putExtra("userId", userId);
        startActivityForResult(i, Constants.AUTHENTICATE_CODE);
    }
}
