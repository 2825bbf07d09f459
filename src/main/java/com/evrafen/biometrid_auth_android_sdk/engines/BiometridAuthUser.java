/*
 * Manages users on the REST service: creating them, refreshing tokens, reading enrolment status,
 * the authentication flow and the available voice languages, and deleting users or one engine's
 * enrolment. Every method has the same shape. A blocking ping decides connectivity, then an http
 * task starts with BiometridAuth's base URL and a user-specific path, or the callback's failure
 * method is called at once with NO_INTERNET. getInstance refuses to hand out the instance until
 * BiometridAuth reports a successful init.
 */
package com.evrafen.biometrid_auth_android_sdk.engines;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.Language;
import com.evrafen.biometrid_auth_android_sdk.http.AuthenticationFlow;
import com.evrafen.biometrid_auth_android_sdk.http.AvailableLanguages;
import com.evrafen.biometrid_auth_android_sdk.http.CreateUser;
import com.evrafen.biometrid_auth_android_sdk.http.DeleteEngine;
import com.evrafen.biometrid_auth_android_sdk.http.DeleteUser;
import com.evrafen.biometrid_auth_android_sdk.http.RefreshAppToken;
import com.evrafen.biometrid_auth_android_sdk.http.UserStatus;
import com.evrafen.biometrid_auth_android_sdk.http.UserTokenRefresh;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;

import java.io.IOException;

public class BiometridAuthUser {

    private static BiometridAuthUser sInstance;

    private final static String UNINITIALISED_EXCEPTION_MESSAGE =
            "ERROR: BiometridLibrary Not Initialized";

    /**
     * The init check runs on every call, so an instance created earlier is still withheld after a
     * later init failure.
     */
    public static synchronized BiometridAuthUser getInstance() {
        if (!BiometridAuth.getInstance().isInit()) {
            throw new IllegalStateException(UNINITIALISED_EXCEPTION_MESSAGE);
        }
        if (sInstance == null) {
            sInstance = new BiometridAuthUser();
        }
        return sInstance;
    }


    /**
     * Both overloads use the users path; the second also passes a token to CreateUser.
     */
    public void createUser(String id, final AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            new CreateUser(BiometridAuth.getInstance().getRestApiURL(), "users", id, callback).execute();
        } else {
            callback.createUserCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    public void createUser(String id, String token, final AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            new CreateUser(BiometridAuth.getInstance().getRestApiURL(), "users", id, token, callback).execute();
        } else {
            callback.createUserCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * Shares the users/<id>/app-token/update path with refreshAppToken but uses UserTokenRefresh
     * and reports offline through createUserCallback, not refreshTokenCallback.
     */
    public void refreshToken(String id, String token, final AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            String urlSuffix = "users/" + id + "/app-token/update";
            new UserTokenRefresh(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, token, callback).execute();
        } else {
            callback.createUserCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    public void getUserStatus(String id, final AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            // For id u1 this is users/u1/enroll/status.
            String urlSuffix = "users/" + id + "/enroll/status";
            new UserStatus(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, callback).execute();
        } else {
            callback.userStatusCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    public void getAuthenticationFlow(String id, AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            String urlSuffix = "users/" + id + "/custom/process/flow";
            new AuthenticationFlow(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, callback).execute();
        } else {
            callback.authFlowCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    public void getAvailableLanguages(String id, final AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            String urlSuffix = "users/" + id + "/voice/available-languages";
            new AvailableLanguages(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, callback).execute();
        } else {
            callback.availableLanguagesCallback(false, null, Errors.NO_INTERNET);
        }
    }

    public void deleteUser(String id, final AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            // The suffix is just the user path, e.g. users/u1.
            String urlSuffix = "users/" + id;
            new DeleteUser(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, callback).execute();
        } else {
            callback.deleteUserCallback(false, null, Errors.NO_INTERNET);
        }
    }

    /**
     * accountToken goes to RefreshAppToken, and offline is reported through refreshTokenCallback.
     */
    public void refreshAppToken(String id, String accountToken, final AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            String urlSuffix = "users/" + id + "/app-token/update";
            new RefreshAppToken(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, accountToken, callback).execute();
        } else {
            callback.refreshTokenCallback(false, null, Errors.NO_INTERNET);
        }
    }

    public void deleteEngineEnroll(String id, Engine engineType,final AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            // The engine name forms the middle segment, e.g. id u1 gives users/u1/<engine
            // name>/delete; the Language overload uses the same path and only adds the language to
            // DeleteEngine.
            String urlSuffix = "users/" + id + "/" + engineType.getName() + "/delete";
            new DeleteEngine(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, callback).execute();
        } else {
            callback.deleteEngineCallback(false, null, Errors.NO_INTERNET);
        }
    }

    public void deleteEngineEnroll(String id, Engine engineType, Language language, final AuthUserCallback callback) {
        if (this.isInternetAvailable()) {
            String urlSuffix = "users/" + id + "/" + engineType.getName() + "/delete";
            new DeleteEngine(BiometridAuth.getInstance().getRestApiURL(), urlSuffix, language, callback).execute();
        } else {
            callback.deleteEngineCallback(false, null, Errors.NO_INTERNET);
        }
    }


    /**
     * ------------------------------
     * Internet
     * ------------------------------
     */

    private boolean isInternetAvailable() {
        // One ping that blocks until it exits; exit status 0 is online, and an interrupt or a
        // process that cannot start counts as offline.
        try {
            Process process = Runtime.getRuntime()
                    .exec("ping -c 1 google.com");
            return (process.waitFor() == 0);
        }
        catch (InterruptedException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
