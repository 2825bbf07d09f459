/*
 * Drives the CMD sign-in from the login screen through AppAuth without a real browser.
 * startCmdLogin must run first, because it fills both fields: it registers a browsable package,
 * presses the CMD button and rebuilds the AuthorizationRequest from the started intent. signIn
 * then calls that request's URL directly with credentials and returns the 302 redirect. Each test
 * hands the redirect back as the activity result. A successful response must go through a dialog,
 * then the PIN step and then the main menu. An access_denied error must only re-enable the
 * password login.
 */
package pt.opensoft.biocid.authentication.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.next;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.AuthenticationActivity;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.mainmenu.MainMenuActivity;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class CmdLoginTest {
    /**
     * Login screen under test, set by startCmdLogin.
     */
    private AuthenticationActivity activity;
    /**
     * The authorization launch captured by startCmdLogin; results are delivered against its
     * intent.
     */
    private ShadowActivity.IntentForResult authorize;

    @Test
    public void cmdLoginEndsAtThePinAndTheMainMenu() throws Exception {
        AuthorizationRequest request = startCmdLogin();
        Uri redirect = signIn(request, "joao.santos@biocid.test", "Cidadao#3");
        // The response is built from the redirect the same way AppAuth would, then returned as if
        // the authorization activity had finished.
        shadowOf(activity).receiveResult(authorize.intent, Activity.RESULT_OK,
                new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent());

        // The dialog shows up asynchronously, so the test waits until it is an AlertDialog and
        // visible before pressing its positive button.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult pinStep = next(activity);
        assertEquals(PinActivity.class.getName(), pinStep.intent.getComponent().getClassName());
        assertEquals(116, pinStep.requestCode);

        // A PIN result with no data is enough; the menu intent is started without a result.
        shadowOf(activity).receiveResult(pinStep.intent, Activity.RESULT_OK, null);
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
        // The default of 0 makes a missing userId extra fail the check instead of passing
        // silently.
        assertEquals(103L, menu.getLongExtra("userId", 0));
        assertTrue(menu.getBooleanExtra("isAuthenticated", false));
    }

    @Test
    public void refusedCmdLoginGivesTheLoginFormBack() throws Exception {
        AuthorizationRequest request = startCmdLogin();
        // While the CMD authorization is pending the password button is not clickable; the refused
        // flow must give it back.
        assertFalse(activity.findViewById(R.id.loginBtn).isClickable());
        Uri redirect = signIn(request, "maria.ferreira@biocid.test", "Cidada#4"); // has no CMD
        assertEquals("access_denied", redirect.getQueryParameter("error"));
        // The refusal still arrives with RESULT_OK; only the exception carried in the intent tells
        // the screen it failed.
        shadowOf(activity).receiveResult(authorize.intent, Activity.RESULT_OK, AuthorizationException.fromOAuthRedirect(redirect).toIntent());
        // Runs the main-thread work posted by the result so the button state is updated before it
        // is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.loginBtn).isClickable());
        // A refusal must start nothing further for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Installs a browser (AppAuth needs one), presses the CMD button, returns the request. */
    private AuthorizationRequest startCmdLogin() throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        // AppAuth's browser selection reads package signatures, so the fake browser is given one.
        browser.signatures = new Signature[]{new Signature("0102")};
        packages.installPackage(browser);
        ComponentName page = new ComponentName(browser.packageName, browser.packageName + ".Page");
        packages.addActivityIfNotPresent(page);
        // A VIEW filter in the BROWSABLE category for http and https lets the browser query
        // resolve to this activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(page, filter);

        activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        activity.findViewById(R.id.cmdLoginBtn).performClick();
        authorize = next(activity);
        assertEquals(115, authorize.requestCode);
        // The request is rebuilt from the JSON in the "authRequest" extra, so its state and
        // redirect URI match the response built later.
        return AuthorizationRequest.jsonDeserialize(authorize.intent.getStringExtra("authRequest"));
    }

    /** Behind the browser: the user signs in on the CMD page, which redirects to the app. */
    private static Uri signIn(AuthorizationRequest request, String user, String password) throws Exception {
        Uri page = request.toUri().buildUpon().appendQueryParameter("user", user).appendQueryParameter("password", password).build();
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the 302 itself and its Location, the app redirect
        // carrying the code or the error, can be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }
}
