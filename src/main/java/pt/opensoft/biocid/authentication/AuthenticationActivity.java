/*
 * Runs the sign-in screen and decides which identity check a user goes through next. A sign-in
 * comes either from email and password, checked first by a Liferay SignIn session and then by the
 * backend users/login/ endpoint, or from the CMD authorization flow built by CmdAuthentication.
 * Backend answers then route the user to SMS verification, a liveness check against a stored
 * document photo, document-number entry, a video-conference queue or straight to the PIN screen.
 * Every child screen reports back through onActivityResult, which dispatches on request and result
 * codes and writes the outcome to the Room row at Constants.LOCAL_USER_ID and to
 * SharedPreferences. The liveness check needs the BiometridAuth SDK to be initialised first and an
 * SDK user to exist; when the video-conference check asks for liveness before biometridId exists,
 * the request is parked in wantsToAuthenticate and resumed in createUserCallback.
 */
package pt.opensoft.biocid.authentication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.room.Room;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.liferay.mobile.android.auth.SignIn;
import com.liferay.mobile.android.auth.basic.BasicAuthentication;
import com.liferay.mobile.android.callback.typed.JSONObjectCallback;
import com.liferay.mobile.android.service.Session;
import com.liferay.mobile.android.service.SessionImpl;
import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthUser;
import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.http.EnrollStatusResponse;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthInitializationCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.openid.appauth.AuthorizationResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.api.VolleyStringCallback;
import pt.opensoft.biocid.authentication.cmd.CmdAuthentication;
import pt.opensoft.biocid.authentication.message.MessageVerificationActivity;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.authentication.polygon.PolygonAuthenticationActivity;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.database.entity.UserAuthVC;
import pt.opensoft.biocid.interfaces.AuthenticationCallbacks;
import pt.opensoft.biocid.mainmenu.InAppUpdate;
import pt.opensoft.biocid.mainmenu.MainMenuActivity;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

/**
 * Implements the login and register fragment listeners and both BiometridAuth callback interfaces,
 * so the SDK answers arrive here. Most state lives in fields that several asynchronous callbacks
 * read and write.
 */
public class AuthenticationActivity extends AppCompatActivity implements LoginFragment.OnBtnClicker, RegisterFragment.OnRegisterClickedListener, AuthInitializationCallback, AuthUserCallback {
    private ProgressBar progress;
    static final String TAG = AuthenticationActivity.class.getName();
    private LoginFragment loginFragment;
    /**
     * Zero means no user is known yet. It is set from the launching intent, a stored
     * video-conference record, the Liferay sign-in or the CMD login response.
     */
    long userId;
    /**
     * Local copy of the authenticated flag in the User row. It is loaded by createUserIfFirstTime,
     * cleared when a different account signs in, and persisted only through setIsAuthenticated.
     */
    private boolean isAuthenticated;
    private boolean isLoggedIn;
    /**
     * userId stored in the local row, or null when the row was just created. The email login
     * compares it with the signed-in account to spot a change of user.
     */
    private Long storedUserId;
    /**
     * Set once document-number entry has succeeded, so that startAuthenticationActivity goes to
     * the PIN screen instead of opening InsertNicActivity a second time.
     */
    private boolean cameFromSetNic = false;
    /**
     * User JSON handed to the video-conference queue as USER_DATA_JSON and stored in UserAuthVC
     * records. checkVideoConferenceAuthentication calls toString on it, so it must be set before
     * that runs.
     */
    JSONObject user;
    private InAppUpdate inAppUpdate;
    /**
     * True when launched with the fromAuthenticateDialog extra. This mode shows only a loading
     * layout, skips the login form and finishes the activity on several cancel results.
     */
    private boolean cameFromAuthDialog;
    /**
     * SDK user id from createUserCallback. It stays null until the SDK has been initialised and
     * the user created, and it is passed to PolygonAuthenticationActivity.
     */
    private String biometridId;
    /**
     * Set when the video-conference check wanted liveness before biometridId existed.
     * createUserCallback consumes it and clears it.
     */
    private boolean wantsToAuthenticate = false;
    private String serverUrl;
    private String credentialKey;
    private String credentialSecret;
    /**
     * Mirrors BiometridAuth.isInit() after init reports back. startAuthenticationActivity offers
     * liveness only when this is true, and the login button re-runs init while it is false.
     */
    private boolean polygonInitialized;
    String accessToken;
    String refreshToken;
    /**
     * Sent to PinActivity as skipped_auth. It is true in dialog mode and after a liveness result
     * of RESULT_OK_NOT_AUTHENTICATED, and it is cleared once the user ends up authenticated.
     */
    private boolean skippedAuth = false;
    String fullName;
    private BiometricDatabase database;
    /**
     * Derived from the role string funcionario. Employees go straight to the PIN screen, and the
     * value is stored in the User row and copied into the Employee preference.
     */
    boolean isEmployee;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch mode picks the layout. In dialog mode progress stays null, which turns every
        // loaderLogin call into a no-op.
        cameFromAuthDialog = getIntent().getBooleanExtra("fromAuthenticateDialog", false);
        if (cameFromAuthDialog) {
            setContentView(R.layout.title_loading_activity);
            skippedAuth = true;
        } else {
            setContentView(R.layout.activity_authentication);
            // After a recreation the fragment manager already holds the LoginFragment, so it is
            // reused rather than added twice over the same container.
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_content);
            if (loginFragment == null) {
                loginFragment = new LoginFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, loginFragment).commitAllowingStateLoss();
            }
            progress = findViewById(R.id.confirmation_dialog_progress);
        }

        // SDK endpoint and credentials come from the app properties. If reading them fails, the
        // fields stay null and the init calls below receive nulls.
        try {
            serverUrl = Utils.getProperty("biometrid_auth_server_url", this);
            credentialKey = Utils.getProperty("biometrid_auth_credential_key", this);
            credentialSecret = Utils.getProperty("biometrid_auth_credential_secret", this);
        } catch (IOException e) {
            Log.e("Liveness", "Erro a ir buscar valores de liveness", e);
        }
        // One Room instance serves the whole activity and is closed in onDestroy. All queries on
        // it run on worker threads.
        database = Room.databaseBuilder(getApplicationContext(), BiometricDatabase.class, "biometric_database").addMigrations(Utils.MIGRATION_1_2).build();
        // Init is skipped when offline. In that case loginButtonClicked retries it, since
        // polygonInitialized is still false, and the result always arrives in authInitCallback.
        if (isConnectedToNetwork())
            BiometridAuth.getInstance().init(credentialKey, credentialSecret, serverUrl, this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                Log.d("Permissions", "Permission Denied");
            } else {
                ActivityCompat.requestPermissions(this, Constants.REQUIRED_PERMISSIONS,
                        Constants.REQUEST_CODE_PERMISSIONS);
            }
        }
        // InAppUpdate is forwarded onResume and onDestroy below.
        inAppUpdate = new InAppUpdate(this, findViewById(R.id.fragment_content));
        // Loads or creates the local User row, but only on the normal login screen. Dialog mode
        // relies on the intent userId instead.
        if (!cameFromAuthDialog)
            createUserIfFirstTime();

        // A non-zero userId extra, for example from the main menu, starts the video-conference
        // check at once without showing the login form.
        long userIdIntent = getIntent().getLongExtra("userId", 0L);
        if (userIdIntent != 0L) {
            userId = userIdIntent;
            cameFromSetNic = false;
        }

        if (userId != 0L)
            checkAuth();
    }

    /**
     * Runs the database read on a worker thread and joins it, so the UI thread waits until userId
     * and user are filled. A stored UserAuthVC record takes priority over the intent userId, and
     * the check then starts with tryAgain false.
     */
    private void checkAuth() {
        Thread thread = new Thread(() -> {
            UserAuthVC userAuthVC = database.userAuthVC().getUserAuth();
            if (userAuthVC != null) {
                userId = userAuthVC.getUserId();
                try {
                    user = new JSONObject(userAuthVC.getUserData());
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing user JSON");
                }
            } else if (user == null) {
                // Opened from the main menu with no stored record: a minimal user JSON, as for the
                // 102 result, so that a record can be stored and handed to the queue.
                user = new JSONObject(Collections.singletonMap("userId", userId));
            }
            checkVideoConferenceAuthentication(false);
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Runs asynchronously and does not block onCreate. A missing row is inserted with uid 0 and
     * all flags unset. An existing row restores isAuthenticated, isLoggedIn and storedUserId, and
     * either flag being set sends the user straight to the PIN screen, without the login form.
     */
    private void createUserIfFirstTime() {
        new Thread(() -> {
            User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
                if(user == null){
                    user = new User();
                    user.setUid(0);
                    database.userDao().insert(user);
                    isAuthenticated = false;
                    isLoggedIn = false;
                    storedUserId = null;
                } else {
                    isAuthenticated = user.isAuthenticated;
                    isLoggedIn = user.isLoggedIn;
                    storedUserId = user.userId;
                }
                if (isAuthenticated || isLoggedIn)
                    askForPin();
        }).start();

    }


    /**
     * Starts the CMD authorization intent built by CmdAuthentication. The answer comes back in
     * onActivityResult under CMD_AUTH_CODE, where the authorization response is swapped for
     * tokens.
     */
    @Override
    public void cmdLoginButtonClicked() {
        loaderLogin(true);
        CmdAuthentication cmdAuthentication = new CmdAuthentication();
        startActivityForResult(cmdAuthentication.authorize(AuthenticationActivity.this), Constants.CMD_AUTH_CODE);
    }

    /**
     * Chains four network steps: Liferay sign-in with basic credentials, the backend login for
     * tokens, a user lookup, and then routing to PIN, SMS verification or the role check. Each
     * step starts only inside the success callback of the one before it.
     */
    @Override
    public void loginButtonClicked() throws IOException {
        if (!isConnectedToNetwork()) {
            Toast.makeText(this, "Ligue-se à internet", Toast.LENGTH_SHORT).show();
            return;
        }
        // Retries SDK init when it did not complete at startup, for example when the device was
        // offline.
        if (!polygonInitialized)
            BiometridAuth.getInstance().init(credentialKey, credentialSecret, serverUrl, this);
        if (isAuthenticationValid()) {
            TextInputLayout email = loginFragment.getEmail();
            TextInputLayout password = loginFragment.getPassword();
            String emailString = Objects.requireNonNull(email.getEditText()).getText().toString();
            String passwordString = Objects.requireNonNull(password.getEditText()).getText().toString();
            // The Liferay session only proves the email and password. The JSON it returns supplies
            // userId, firstName and lastName.
            Session session = new SessionImpl(Utils.getProperty("liferay_server", this), new BasicAuthentication(emailString, passwordString));
            SignIn.signIn(session, new JSONObjectCallback() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "Erro a efetuar login", e);
                    Toast.makeText(AuthenticationActivity.this, getResources().getString(R.string.failed_authentication), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(JSONObject userJSON) {
                    user = userJSON;
                    loaderLogin(true);
                    try {
                        // userId may arrive as a number or as a string, so it is read through
                        // String.valueOf before parsing. Missing fields log the error and hide the
                        // loader, but the flow still goes on.
                        userId = Long.parseLong(String.valueOf(userJSON.get("userId")));
                        fullName = userJSON.getString("firstName") + " " + userJSON.getString("lastName");
                    } catch (JSONException e) {
                        Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                        loaderLogin(false);
                    }
                    // With no stored account, this account is bound to the device row. A different
                    // account than the stored one drops the local authenticated flag, so the old
                    // user's verification does not carry over to the new one.
                    if (storedUserId == null)
                        setUserId();
                    else if (storedUserId.longValue() != userId)
                        isAuthenticated = false;

                    try {
                        JSONObject loginData = new JSONObject();
                        loginData.put("username", emailString);
                        loginData.put("password", passwordString);

                        // The same credentials are posted again to the backend login endpoint,
                        // which answers with access and refresh tokens.
                        String loginUrl = Utils.getProperty("api_base", AuthenticationActivity.this)+"users/login/";

                        BiocidRestClient.postWithResponse(AuthenticationActivity.this, loginUrl, loginData, new VolleyCallback() {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        try {
                                            accessToken = response.getString("access_token");
                                            refreshToken = response.getString("refresh_token");

                                            // Called after the tokens are set, so that setUserId
                                            // writes them to SharedPreferences together with
                                            // userId and fullName.
                                            setUserId();
                                            String apiUrl = Utils.getProperty("api_base", AuthenticationActivity.this);

                                            String userUrl = apiUrl + "users/"+userId;

                                            BiocidRestClient.get(AuthenticationActivity.this, userUrl,
                                                    new VolleyCallback() {
                                                        @Override
                                                        public void onSuccess(JSONObject response) {
                                                            try {
                                                                // A true null field in the user lookup means the
                                                                // backend has no such user. It is registered as
                                                                // Unverified, and the flow carries on to the role
                                                                // check without waiting for that post.
                                                                if (response.getBoolean("null")) // User doesn't exist in API Database
                                                                    addUserToDatabase();
                                                                else {
                                                                    // skipOTP lets this user bypass SMS verification:
                                                                    // the row is marked authenticated but not logged in,
                                                                    // and the PIN screen opens.
                                                                    if (response.has("skipOTP") && response.getBoolean("skipOTP")) {
                                                                        setIsAuthenticated(true,false);
                                                                        askForPin();
                                                                        return;
                                                                    }
                                                                    else if (response.getBoolean("authenticated") && !isAuthenticated) {
                                                                        setUserId();
                                                                        askForPhone();
                                                                        return;
                                                                    }
                                                                }
                                                                // Reached for new users and for users who are not
                                                                // yet authenticated. The role decides between PIN
                                                                // and the video-conference route.
                                                                getRoleAndAuthenticate(userId);
                                                            } catch (JSONException e) {
                                                                Toast.makeText(AuthenticationActivity.this, getString(R.string.error_login), Toast.LENGTH_LONG).show();
                                                                loaderLogin(false);
                                                            }

                                                        }

                                                        @Override
                                                        public void onSuccessResponse(JSONArray response) {
                                                        }

                                                        @Override
                                                        public void onError(VolleyError error) {
                                                            Toast.makeText(AuthenticationActivity.this, getString(R.string.error_login), Toast.LENGTH_LONG).show();
                                                            loaderLogin(false);
                                                        }
                                                    });
                                        } catch (IOException | JSONException e) {
                                            Log.e(MessageVerificationActivity.class.getName(), "Erro ao ler propriedade");
                                        }
                                    }

                                    @Override
                                    public void onSuccessResponse(JSONArray response) {

                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        Toast.makeText(AuthenticationActivity.this, getString(R.string.error_login), Toast.LENGTH_LONG).show();
                                        loaderLogin(false);
                                    }
                                });
                    } catch (IOException | JSONException e) {
                        Log.e(MessageVerificationActivity.class.getName(), "Erro ao ler propriedade");
                    }
                }
            });
        }
    }

    /**
     * Shows or hides the progress bar and locks or unlocks the login controls. It runs on the UI
     * thread because it is called from network callbacks and worker threads. It does nothing in
     * dialog mode or before the fragment has inflated its views.
     */
    final void loaderLogin(boolean loading) {
        if (progress != null && loginFragment != null && loginFragment.hasLayoutElements())
            runOnUiThread(() -> {
                progress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
                loginFragment.getLoginButton().setClickable(!loading);
                loginFragment.getRegisterBtn().setClickable(!loading);
                loginFragment.getEmail().setEnabled(!loading);
                loginFragment.getPassword().setEnabled(!loading);
            });
    }

    /**
     * The role endpoint answers with a plain string, and only funcionario counts as an employee.
     * isEmployee is set before setUserId so that the row stores it. An authenticated user or an
     * employee goes to the PIN screen; anyone else goes through checkVideoConferenceAuthentication
     * with tryAgain false.
     */
    private void getRoleAndAuthenticate(long userId) {
        try {
            BiocidRestClient.getString(this, Utils.getProperty("api_base", this)+"users/check-role?userId="+userId, new VolleyStringCallback() {
                @Override
                public void onSuccessString(String response) {
                    if (response.equals("funcionario")) {
                        isEmployee = true;
                    } else {
                        isEmployee = false;
                    }
                    setUserId();
                    if (isAuthenticated || isEmployee)
                        askForPin();
                    else
                        checkVideoConferenceAuthentication(false);

                }

                @Override
                public void onError(VolleyError error) {
                    Toast.makeText(AuthenticationActivity.this, getString(R.string.error_login), Toast.LENGTH_LONG).show();
                    loaderLogin(false);
                }
            });
        } catch (IOException e) {
            Log.e(MessageVerificationActivity.class.getName(), "Erro ao ler propriedade");
        }
    }

    /**
     * putString with a null value would remove the key, so a missing token keeps the one stored
     * before. The row update assumes row 0 exists, and is joined like setIsAuthenticated's: both
     * rewrite the whole row, so one running beside the other would undo its fields.
     */
    final void setUserId() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (accessToken != null) editor.putString("access_token", accessToken);
        if (refreshToken != null) editor.putString("refresh_token", refreshToken);
        editor.apply();
        // The first read of the User row inside a thread rather than on the caller's thread, since
        // Room does not allow queries on the main thread.
        Thread updateThread = new Thread(() -> {
            User storedUser = database.userDao().getUserById(Constants.LOCAL_USER_ID);
            storedUser.setUserId(userId);
            storedUser.setEmployee(isEmployee);
            storedUser.setUserName(fullName);
            database.userDao().updateUser(storedUser);
        });
        updateThread.start();
        try {
            updateThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Returns true only when some network is active. On API levels below 23 it always returns
     * false, because getActiveNetwork is not available there.
     */
    private boolean isConnectedToNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (connectivityManager != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isConnected = connectivityManager.getActiveNetwork() != null;
            }
        }
        return isConnected;
    }

    /**
     * Asks the backend for the user's document photo. With hasCni true and the SDK ready, liveness
     * runs against that base64 image. Otherwise the first pass opens document-number entry, and
     * the pass after a successful entry goes to the PIN screen. For example, hasCni false with
     * cameFromSetNic false opens InsertNicActivity; its RESULT_OK sets cameFromSetNic and calls
     * this again, and if the photo is still missing the user reaches the PIN screen.
     */
    private void startAuthenticationActivity() {
        try {
            BiocidRestClient.get(this, Utils.getProperty("api_base", this)+"users/photo/" + userId, new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (response.getBoolean("hasCni") && polygonInitialized) {
                            String imagePath = response.getString("base64");
                            Intent intent = new Intent(getBaseContext(), PolygonAuthenticationActivity.class);
                            intent.putExtra("biometridId", biometridId);
                            intent.putExtra("imagePath", imagePath);

                            startActivityForResult(intent, Constants.POLYGON_AUTH_CODE);
                        } else if (!cameFromSetNic) {
                            Intent intent = new Intent(getBaseContext(), InsertNicActivity.class);
                            intent.putExtra("userId", userId);
                            startActivityForResult(intent, Constants.INSERT_NIC_CODE);
                        } else {
                            askForPin();
                        }
                    } catch (JSONException e) {
                        Log.e("jsonError", Objects.requireNonNull(e.getMessage()));
                        loaderLogin(false);
                    }
                }

                @Override
                public void onSuccessResponse(JSONArray response) {
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, "onError: ", error);
                    loaderLogin(false);
                    Toast.makeText(getApplicationContext(), "Ocorreu um erro ao efetuar login", Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException e) {
            Log.e(MessageVerificationActivity.class.getName(), "Erro ao ler propriedade");
        }
    }

    /**
     * Routes by the state of the user's video-conference request. WAITING_FOR_SCHEDULING stores
     * the record and shows the redirect page. END_SUCCESS and CANCELED go to the document and
     * liveness route. Any other state with a type set stores the record; the first call queries
     * again with tryAgain true, and that second call opens the queue. For example, state SCHEDULED
     * seen twice ends in goToAuthVideoConference.
     */
    private void checkVideoConferenceAuthentication(boolean tryAgain) {
        try {
            BiocidRestClient.get(this, Utils.getProperty("api_base", this)+"video-conference/get-auth?userId=" + userId, new VolleyCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Reads the row and sets the user name on it from the response, on a worker
                    // thread because Room forbids queries on the main thread.
                    new Thread(() -> {
                        User storedUser = database.userDao().getUserById(Constants.LOCAL_USER_ID);
                        try {
                            storedUser.setUserName(response.getString("userName"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }).start();
                    try {
                        if (response.getString("state").equals("WAITING_FOR_SCHEDULING")) {
                            addAuthToDatabase(userId, user.toString(), response.toString(), response.getString("room"));
                            goToRedirectPage(response.getLong("pedidoId"), getString(R.string.has_auth_not_scheduled));
                        } else {
                            if (response.getString("state").equals("END_SUCCESS") || response.getString("state").equals("CANCELED")) {
                                startAuthenticationActivity();
                            } else {
                                // A JSON null type reads back as the text null, which this
                                // comparison detects, so the branch means a type was assigned.
                                if (!JSONObject.NULL.toString().equals(response.getString("type"))) {
                                    addAuthToDatabase(userId, user.toString(), response.toString(), response.getString("room"));
                                    if (tryAgain) {
                                        goToAuthVideoConference(user.toString(), response.toString(), response.getString("room"));
                                    } else {
                                        checkVideoConferenceAuthentication(true);
                                    }
                                } else {
                                    // With no type, the retry pass only shows the redirect page.
                                    // The first pass tries liveness, and waits for
                                    // createUserCallback if the SDK user does not exist yet.
                                    if (tryAgain) {
                                        goToRedirectPage(null, getString(R.string.will_be_redirected));
                                    } else {
                                        if (biometridId == null)
                                            wantsToAuthenticate = true;
                                        else
                                            startAuthenticationActivity();
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Erro no parse do JSON");
                    }
                }

                @Override
                public void onSuccessResponse(JSONArray response) {
                }

                @Override
                public void onError(VolleyError error) {
                    Toast.makeText(AuthenticationActivity.this, "Não foi possivel validar autenticação - Falha de Serviços", Toast.LENGTH_LONG).show();
                    loaderLogin(false);
                }
            });
        } catch (IOException e) {
            Log.e(MessageVerificationActivity.class.getName(), "Erro ao ler propriedade");
        }
    }

    /**
     * The result returns under AUTHENTICATE_CODE, and onActivityResult then fetches the request
     * state again. pedidoId is added only when the caller has one.
     */
    private void goToRedirectPage(Long pedidoId, String message) {
        Intent videoConferenceRedirectIntent = new Intent(this, VCRedirectActivity.class);
        if (pedidoId != null) {
            videoConferenceRedirectIntent.putExtra("pedidoId", pedidoId);
        }
        videoConferenceRedirectIntent.putExtra("message", message);
        startActivityForResult(videoConferenceRedirectIntent, Constants.AUTHENTICATE_CODE);
    }

    /**
     * Opens the queue for the given room. Its outcome returns under AUTHENTICATION_QUEUE, where
     * RESULT_OK, the cancel code and AUTH_HANGUP are each handled.
     */
    private void goToAuthVideoConference(String userData, String videoConference, String room) {
        Intent intent = new Intent(this, VideoConferenceQueueActivity.class);
        intent.putExtra("type", Constants.AUTHENTICATE_CODE);
        intent.putExtra("USER_DATA_JSON", userData);
        intent.putExtra("VIDEO_CONFERENCE", videoConference);
        intent.putExtra("room", room);
        startActivityForResult(intent, Constants.AUTHENTICATION_QUEUE);
    }

    /**
     * Inserts a record only when none exists for this userId, so a record already stored is never
     * overwritten by later states. It runs unjoined, and callers go on at once.
     */
    private void addAuthToDatabase(long userId, String user, String authData, String room) {
        new Thread(() -> {
            UserAuthVC userAuthLocal = database.userAuthVC().getUserAuthVCById(userId);
            if (userAuthLocal == null) {
                UserAuthVC userAuthVC = new UserAuthVC();
                userAuthVC.setUserId(userId);
                userAuthVC.setUserData(user);
                userAuthVC.setVideoConference(authData);
                userAuthVC.setRoom(room);
                database.userAuthVC().insert(userAuthVC);
            }
        }).start();
    }

    /**
     * Registers the user with the backend as Unverified. The post returns no result to this class,
     * and a property read failure only logs.
     */
    private void addUserToDatabase() {
        JSONObject user = new JSONObject();
        try {
            user.put("userId", userId);
            user.put("state", "Unverified");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Unexpected error", e);
        }
        try {
            BiocidRestClient.post(this, Utils.getProperty("api_base", this)+"users/", "POST", user);
        } catch (IOException e) {
            Log.e(MessageVerificationActivity.class.getName(), "Erro ao ler propriedade");
        }
    }

    /**
     * Marks every invalid field at once instead of stopping at the first. For example, an empty
     * email with password x sets empty_email on the email field, clears the password error and
     * returns false. With no fragment it returns false; when either input is missing it returns
     * true.
     */
    private boolean isAuthenticationValid() {
        Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
        if (loginFragment == null)
            return false;
        TextInputLayout email = loginFragment.getEmail();
        TextInputLayout password = loginFragment.getPassword();
        if (email == null || password == null || email.getEditText() == null || password.getEditText() == null)
            return true;
        String emailValue = Objects.requireNonNull(email.getEditText()).getText().toString();
        String passwordValue = Objects.requireNonNull(password.getEditText()).getText().toString();
        boolean valid = true;
        if (TextUtils.isEmpty(emailValue)) {
            email.setError(getString(R.string.empty_email));
            valid = false;
        } else {
            if (!EMAIL_ADDRESS_PATTERN.matcher(emailValue).matches()) {
                email.setError(getString(R.string.wrong_email));
                valid = false;
            } else email.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(passwordValue)) {
            password.setError(getString(R.string.empty_password));
            valid = false;
        } else {
            password.setErrorEnabled(false);
        }

        return valid;
    }

    @Override
    public void registerButtonClicked(View v) {
        RegisterRedirectDialog registerRedirectDialog = new RegisterRedirectDialog();
        registerRedirectDialog.show(getSupportFragmentManager(), "RedirectDialog");
    }

    @Override
    public void onRegisterBtnClicked(View v) {
        startActivity(new Intent(this, MainMenuActivity.class));
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        if (!cameFromAuthDialog && !skippedAuth) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else
            intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
    }

    /**
     * Same PIN screen, but under its own request code and always with skipped_auth false, because
     * a CMD login counts as authenticated.
     */
    private void askForPinCmd() {
        Intent intent = new Intent(this, PinActivity.class);
        intent.putExtra("skipped_auth", false);
        startActivityForResult(intent, Constants.PIN_ACTIVITY_CODE_CMD);
    }

    private void askForPin() {
        Intent intent = new Intent(this, PinActivity.class);
        intent.putExtra("skipped_auth", skippedAuth);
        startActivityForResult(intent, Constants.PIN_ACTIVITY_CODE);
    }

    /**
     * Opens SMS verification for userId. A RESULT_OK marks the user authenticated and moves on to
     * the PIN screen.
     */
    private void askForPhone() {
        Intent intent = new Intent(this, MessageVerificationActivity.class);
        intent.putExtra("userId", userId);
        startActivityForResult(intent, Constants.MESSAGING_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.AUTHENTICATE_CODE) {
            if (resultCode == Constants.REQUEST_CODE_AUTHENTICATION_CANCELED || resultCode == RESULT_CANCELED) {
                if (cameFromAuthDialog)
                    finish();
            }

            // The queue needs user data, so a minimal JSON holding only userId is made when no
            // user is known.
            if (user == null) {
                user = new JSONObject();
                try {
                    user.put("userId", userId);
                } catch (JSONException e) {
                    Log.e(TAG, "Error forming user object");
                }
            }
            try {
                BiocidRestClient.get(this, Utils.getProperty("api_base", this)+"video-conference/get-auth?userId=" + userId, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response == null)
                            return;
                        try {
                            // Only a request with a type that is SCHEDULED or IN_PROCESS reopens
                            // the queue. Waiting requests return to the redirect page, and any
                            // other state just shows a toast.
                            if (!JSONObject.NULL.toString().equals(response.getString("type")) && (response.getString("state").equals("SCHEDULED") || response.getString("state").equals("IN_PROCESS"))) {
                                Intent intent = new Intent(AuthenticationActivity.this, VideoConferenceQueueActivity.class);
                                intent.putExtra("type", Constants.AUTHENTICATE_CODE);
                                intent.putExtra("USER_DATA_JSON", user.toString());
                                intent.putExtra("room", response.getString("room"));
                                intent.putExtra("VIDEO_CONFERENCE", response.toString());
                                startActivityForResult(intent, Constants.AUTHENTICATION_QUEUE);
                            } else if (response.getString("state").equals("WAITING_FOR_SCHEDULING")) {
                                addAuthToDatabase(userId, user.toString(), response.toString(), response.getString("room"));
                                goToRedirectPage(response.getLong("pedidoId"), getString(R.string.has_auth_not_scheduled));

                            } else {
                                Toast.makeText(AuthenticationActivity.this, "O processo por videoconferência não foi agendado", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Erro no parse do JSON");
                            loaderLogin(false);
                        }
                    }

                    @Override
                    public void onSuccessResponse(JSONArray jsonArray) {
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Toast.makeText(AuthenticationActivity.this, "Não foi possivel agendar o processo por videoconferência (Falha de Serviços)", Toast.LENGTH_LONG).show();
                        loaderLogin(false);
                    }
                });
            } catch (IOException e) {
                Log.e(MessageVerificationActivity.class.getName(), "Erro ao ler propriedade");
            }
        } else if (requestCode == Constants.CMD_AUTH_CODE) {
            // fromIntent yields null when no authorization response came back, such as when the
            // user cancelled, and then the loader is just switched off.
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
            if (resp != null) {
                CmdAuthentication cmdAuthentication = new CmdAuthentication();
                cmdAuthentication.getAccessToken(AuthenticationActivity.this, resp, (response, ex) -> {
                    try {
                        // The backend's CMD login takes the app API key plus the CMD access token
                        // and ID token as headers, with an empty JSON body.
                        Map<String, String> headers = new HashMap<>();
                        headers.put("token", Utils.getProperty("api_key", AuthenticationActivity.this));
                        headers.put("tokenCmd", response.accessToken);
                        headers.put("idToken", response.idToken);
                        BiocidRestClient.postWithResponse(AuthenticationActivity.this, Utils.getProperty("api_base", AuthenticationActivity.this)+"users/login/cmd", new JSONObject(), new VolleyCallback() {
                                    @Override
                                    public void onSuccess(JSONObject userJSON) {
                                        user = userJSON;
                                        try {
                                            userId = Long.parseLong(String.valueOf(userJSON.get("userId")));
                                            fullName = userJSON.getString("firstName") + " " + userJSON.getString("lastName");
                                            isEmployee = userJSON.getString("role").equals("funcionario");
                                            accessToken = userJSON.getString("access_token");
                                            refreshToken =  userJSON.getString("refresh_token");
                                            // setUserId runs first so that the row holds
                                            // isEmployee before setIsAuthenticated copies it into
                                            // the Employee preference. The success dialog then
                                            // leads to askForPinCmd, and any stored
                                            // video-conference record is dropped.
                                            setUserId();
                                            createDialogAuthSuccess(true);
                                            deleteAuthentication();
                                            setIsAuthenticated(true,false);
                                        } catch (JSONException e) {
                                            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                                            loaderLogin(false);
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        loaderLogin(false);
                                        Toast.makeText(AuthenticationActivity.this, getResources().getString(R.string.auth_failure), Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onSuccessResponse(JSONArray response) {
                                    }
                                },
                                headers);

                    } catch (IOException e) {
                        Log.e("CmdAuth", "Error on get access token CMD", e);
                    }
                });
            } else {
                loaderLogin(false);
            }
        }
        // After successful document-number entry the SDK is initialised again and the photo lookup
        // repeats. This time cameFromSetNic keeps the user from being sent back to the entry
        // screen.
        if (requestCode == Constants.INSERT_NIC_CODE && resultCode == RESULT_OK) {
            loaderLogin(true);
            cameFromSetNic = true;
            BiometridAuth.getInstance().init(credentialKey, credentialSecret, serverUrl, this);
            startAuthenticationActivity();
        }
        // The other document-entry outcomes: GO_TO_VC goes to the video-conference route on its
        // retry pass, a cancel closes this screen, and RESULT_NO_NIC goes to the PIN screen.
        if (requestCode == Constants.INSERT_NIC_CODE && resultCode == Constants.GO_TO_VC)
            checkVideoConferenceAuthentication(true);
        if (requestCode == Constants.INSERT_NIC_CODE && resultCode == RESULT_CANCELED) {
            finish();
        }

        if (requestCode == Constants.INSERT_NIC_CODE && resultCode == Constants.RESULT_NO_NIC) {
            askForPin();
        }

        // The queue ended well, so the backend status is fetched and stored. The logged-in flag is
        // set only in dialog mode, and the PIN screen follows.
        if (requestCode == Constants.AUTHENTICATION_QUEUE && resultCode == RESULT_OK) {
            createDialogAuthSuccess(false);
            AuthenticationService.fetchAuthenticationStatus(this, userId, new AuthenticationCallbacks() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        setIsAuthenticated(response.getBoolean("authenticated"), cameFromAuthDialog);
                        askForPin();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Toast.makeText(getApplicationContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (requestCode == Constants.AUTHENTICATION_QUEUE && resultCode == Constants.REQUEST_CODE_AUTHENTICATION_CANCELED) {
            createDialogAuthFailure();
            deleteAuthentication();
        } else if (requestCode == Constants.PIN_ACTIVITY_CODE && resultCode == RESULT_OK) {
            if (isAuthenticated)
                skippedAuth = false;
            setIsAuthenticated(isAuthenticated,true);

            Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
            mainMenuIntent.putExtra("userId", userId);
            mainMenuIntent.putExtra("isAuthenticated", isAuthenticated);
            startActivity(mainMenuIntent);
        } else if (requestCode == Constants.PIN_ACTIVITY_CODE_CMD && resultCode == RESULT_OK) {
            if (isAuthenticated)
                skippedAuth = false;
            setIsAuthenticated(isAuthenticated,true);

            Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
            mainMenuIntent.putExtra("userId", userId);
            mainMenuIntent.putExtra("isAuthenticated", isAuthenticated);
            startActivity(mainMenuIntent);
        } else if (requestCode == Constants.MESSAGING_CODE && resultCode == RESULT_OK) {
            setIsAuthenticated(true,false);
            askForPin();
        } else if (requestCode == Constants.POLYGON_AUTH_CODE && resultCode == RESULT_OK) {
            skippedAuth = false;
            setIsAuthenticated(true,false);
            try {
                setUserAuthenticated();
            } catch (IOException e) {
                Log.e("erro", "Erro a autenticar na bd");
            }
            askForPin();
        } else if (requestCode == Constants.POLYGON_AUTH_CODE && resultCode == PolygonAuthenticationActivity.RESULT_BACKPRESS) {
            if (cameFromAuthDialog)
                finish();
        } else if (requestCode == Constants.POLYGON_AUTH_CODE && resultCode == RESULT_CANCELED) {
            checkVideoConferenceAuthentication(true);
        } else if (requestCode == Constants.AUTHENTICATION_QUEUE && resultCode == Constants.AUTH_HANGUP) {
            loaderLogin(false);
        } else if (requestCode == Constants.POLYGON_AUTH_CODE && resultCode == Constants.RESULT_OK_NOT_AUTHENTICATED) {
            setIsAuthenticated(false,true);
            skippedAuth = true;
            askForPin();
        } else if (requestCode == Constants.PIN_ACTIVITY_CODE && resultCode == Constants.RESULT_OK_NOT_AUTHENTICATED) {
            setIsAuthenticated(false,true);
            Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
            mainMenuIntent.putExtra("userId", userId);
            startActivity(mainMenuIntent);
        }
        loaderLogin(false);
    }

    /**
     * Removes whichever record getUserAuth returns, if there is one. It runs unjoined on a worker
     * thread.
     */
    final void deleteAuthentication() {
        new Thread(() -> {
            UserAuthVC userAuthLocal = database.userAuthVC().getUserAuth();
            if (userAuthLocal != null)
                database.userAuthVC().deleteAuth(userAuthLocal);
        }).start();
    }

    /**
     * Sets the field at once, then joins a worker that stores userId and the row's employee flag
     * in SharedPreferences and writes both flags to the row. Because of the join, callers that
     * read the row next see the new values. The row at LOCAL_USER_ID must already exist.
     */
    final void setIsAuthenticated(boolean authResult, boolean loggedIn) {
        try {
            isAuthenticated = authResult;
            Thread checkThread = new Thread(() -> {
                User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong("userId", userId);
                editor.putBoolean("Employee", user.isEmployee());
                editor.apply();
                user.setAuthenticated(authResult);
                user.setLoggedIn(loggedIn);
                database.userDao().updateUser(user);
            });
            checkThread.start();
            checkThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

    }

    /**
     * Sends an empty PUT that marks the user authenticated on the backend. The IOException can
     * come only from reading the api_base property.
     */
    private void setUserAuthenticated() throws IOException {
        JSONObject jsonObject = new JSONObject();
        String putString = Utils.getProperty("api_base", this)+"users/auth/" + userId;
        BiocidRestClient.put(this, putString, jsonObject);
    }

    /**
     * Posted to the UI thread because onActivityResult branches and network callbacks may call it.
     */
    private void createDialogAuthFailure() {
        runOnUiThread(() ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.auth_failure)
                        .setMessage(R.string.auth_failure_msg)

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> dialog.dismiss())
                        .show()
        );
    }

    /**
     * Not cancelable, so the only way on is the button. A CMD login continues to the PIN screen;
     * any other path continues to SMS verification through startPinOrPhoneActivity.
     */
    final void createDialogAuthSuccess(boolean isCMD) {
        runOnUiThread(() ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.auth_success)
                        .setMessage(R.string.auth_success_msg)

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                            if (isCMD) {
                                askForPinCmd();
                            } else {
                                startPinOrPhoneActivity(false);
                            }
                        })
                        .setCancelable(false)
                        .show()
        );
    }

    /**
     * false opens SMS verification and true opens the PIN screen.
     */
    private void startPinOrPhoneActivity(boolean enrolled) {
        if (!enrolled)
            askForPhone();
        else
            askForPin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        inAppUpdate.onDestroy();
        database.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        inAppUpdate.onResume();
    }

    @Override
    public void authInitCallback(boolean success, String message, Errors errors) {
        if (errors != null) {
            Toast.makeText(this, "Erro ao iniciar serviço de autenticação por vivacidade", Toast.LENGTH_LONG).show();
            loaderLogin(false);
        } else {
            polygonInitialized = BiometridAuth.getInstance().isInit();
            if(polygonInitialized)
                BiometridAuthUser.getInstance().createUser("referenceID", this);
        }
    }

    @Override
    public void createUserCallback(boolean success, String biometridId, JSONObject jsonObject, Errors errors) {
        if(success){
            this.biometridId = biometridId;
            if (wantsToAuthenticate) {
                startAuthenticationActivity();
                wantsToAuthenticate = false;
            }
        }
        else
            Log.i("errors", errors.getMessage());
    }

    /**
     * The remaining AuthUserCallback methods are required by the interface; their results are
     * ignored here.
     */
    @Override
    public void refreshTokenCallback(boolean success, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void availableLanguagesCallback(boolean success, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void restartSessionCallback(boolean success, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void userStatusCallback(boolean success, EnrollStatusResponse enrollStatusResponse, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void deleteUserCallback(boolean success, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void authFlowCallback(boolean success, Engine engine, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void deleteEngineCallback(boolean success, JSONObject jsonObject, Errors errors) {

    }
}
