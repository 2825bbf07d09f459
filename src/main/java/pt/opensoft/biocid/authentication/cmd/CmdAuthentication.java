/*
 * Builds an OAuth 2.0/OpenID Connect sign-in flow with the AppAuth library. authorize reads the
 * endpoint URLs, client ID and redirect URI from app properties and returns an Intent that the
 * caller launches to show the provider's login page. Once the redirect brings back an
 * AuthorizationResponse, getAccessToken trades its authorization code for tokens asynchronously
 * and passes the result to the caller's callback.
 */
package pt.opensoft.biocid.authentication.cmd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;

import pt.opensoft.biocid.videoconference.utilities.Utils;

public class CmdAuthentication {

    /**
     * Returns null when any property cannot be read, so callers must check the result before
     * starting it.
     */
    public Intent authorize(Context context) {

        try {
            String authUrl = Utils.getProperty("cmd_auth_authorize_url", context);
            String tokenUrl = Utils.getProperty("cmd_auth_token_url", context);

            AuthorizationServiceConfiguration cmdConfig;
            cmdConfig = new AuthorizationServiceConfiguration(
                    Uri.parse(authUrl),
                    Uri.parse(tokenUrl));

            String clientID = Utils.getProperty("cmd_auth_client_id", context);
            String callBackUrl = Utils.getProperty("cmd_auth_redirect_uri",context);
            Uri redirectURI = Uri.parse(callBackUrl);

            // The "code" response type asks for an authorization code, which getAccessToken later
            // exchanges at the token endpoint.
            AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                    cmdConfig,
                    clientID,
                    "code",
                    redirectURI
            );

            // prompt=login asks the provider to show its login screen even when a session already
            // exists.
            builder.setPrompt("login");
            builder.setScopes("openid", "profile", "phone", "cmd");
            AuthorizationRequest authorizationRequest = builder.build();
            AuthorizationService authorizationService = new AuthorizationService(context);

            return authorizationService.getAuthorizationRequestIntent(authorizationRequest);

        } catch (IOException e) {
            Log.e("CmdAuth", "Error on authorize CMD signature", e);
        }

        return null;
    }

    public void getAccessToken(Context context, AuthorizationResponse authorizationResponse,
                               AuthorizationService.TokenResponseCallback callback) {
        // The exchange request is built from the code and the request details carried inside the
        // response, so no configuration is read again here.
        TokenRequest tokenRequest = authorizationResponse.createTokenExchangeRequest();
        AuthorizationService authService = new AuthorizationService(context);
        // Each exchange has its own service, released once the answer is in.
        authService.performTokenRequest(tokenRequest, (response, ex) -> {
            authService.dispose();
            callback.onTokenRequestCompleted(response, ex);
        });
    }
}
