/*
 * Tests the Cmd signing activity under Robolectric, from its authorize step to the PIN and the
 * mark stamped into the PDF. Each test signs in a seeded user, then reaches Cmd through the
 * document view's method dialog or through startCmd. loginPage plays the login page by hand: it
 * clicks authorize, reads the AppAuth request from the intent the activity started, sends the
 * credentials to that request's URI and turns the redirect into an AuthorizationResponse.
 * authorize hands that response back as the activity result, and sign types a PIN and presses the
 * sign button. installBrowser must run before the authorize click, since AppAuth needs an app that
 * resolves browsable http intents.
 */
package pt.opensoft.biocid.digitalsignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.signIn;
import static pt.opensoft.biocid.digitalsignature.DocumentViewTest.launch;
import static pt.opensoft.biocid.digitalsignature.DocumentViewTest.openForSigning;
import static pt.opensoft.biocid.digitalsignature.DocumentViewTest.returnResult;
import static pt.opensoft.biocid.digitalsignature.DocumentViewTest.started;
import static pt.opensoft.biocid.digitalsignature.DocumentViewTest.submitSigned;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import pt.opensoft.biocid.R;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class CmdSignatureTest {

    @Test
    public void cmdStampsItsMarkAndTheSigningGoesOn() throws Exception {
        // The token is kept for submitSigned, which reads document 301 back from the backend with
        // it.
        String token = signIn(102);
        DocumentView view = openForSigning(301, 102);
        view.findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Cmd cmd = (Cmd) launch(view, Cmd.class);

        authorize(cmd, "ana.silva@biocid.test", "Cidada#2");
        sign(cmd, "1234");
        // returnResult asserts that the child is finishing, so the result is handed back only
        // after Cmd has closed itself.
        await(cmd::isFinishing);
        returnResult(view, cmd);

        byte[] signed = Files.readAllBytes(new File(view.getFilesDir(), "signature_image").toPath());
        // The mark is read back as a PDF, and page 1's content stream is decoded as ISO-8859-1 so
        // that each byte maps to one char before the text search.
        assertTrue(new String(new PdfReader(signed).getPageContent(1), "ISO-8859-1").contains("Assinado com Chave Movel Digital"));
        submitSigned(view, token);
    }

    @Test
    public void aWrongCmdPinShowsTheErrorAndAsksAgain() throws Exception {
        signIn(102);
        Cmd cmd = startCmd();
        authorize(cmd, "ana.silva@biocid.test", "Cidada#2");
        // Same user and login as the first test, but with 9999 in place of 1234 as the PIN.
        sign(cmd, "9999");
        // The failure shows only as a toast, so the test waits on the toast text and not on the
        // activity finishing.
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(cmd.getString(R.string.cmd_sign_error), ShadowToast.getTextOfLatestToast());
        // Cmd stays open with the PIN field and the sign button still shown, so the user can try
        // again.
        assertFalse(cmd.isFinishing());
        assertEquals(View.VISIBLE, cmd.findViewById(R.id.pinCMD).getVisibility());
        assertEquals(View.VISIBLE, cmd.findViewById(R.id.sign_by_cmd).getVisibility());
    }

    @Test
    public void aUserWithoutCmdSignatureIsToldAndSentBack() throws Exception {
        // User 103 goes through the same login and PIN steps but ends with a toast and a cancelled
        // result.
        signIn(103);
        Cmd cmd = startCmd();
        authorize(cmd, "joao.santos@biocid.test", "Cidadao#3");
        sign(cmd, "4321");
        await(cmd::isFinishing);

        assertEquals(cmd.getString(R.string.cmd_digital_signature_not_active_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cmd).getResultCode());
    }

    @Test
    public void aTokenExchangeTheServerRefusesGoesBackToTheAuthorizeStep() throws Exception {
        signIn(102);
        Cmd cmd = startCmd();
        // loginPage only fetches the redirect; the response reaches Cmd after the restart below.
        Intent[] login = loginPage(cmd, "ana.silva@biocid.test", "Cidada#2");
        // The code expires before the app trades it (the CMD service restarts and forgets it).
        StandInServers.start();
        shadowOf(cmd).receiveResult(login[0], Activity.RESULT_OK, login[1]);
        // When the token exchange fails, the authorize button comes back and the sign button stays
        // hidden.
        await(() -> cmd.findViewById(R.id.auth_cmd).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, cmd.findViewById(R.id.sign_by_cmd).getVisibility());
    }

    /** Cmd as the signing screen starts it, over a one-page document. */
    private static Cmd startCmd() throws Exception {
        // The seed's declaracao entry is a data URL; DocumentViewTest.pdf strips its prefix and
        // decodes the Base64 body into document.pdf in the app's files dir.
        String pdf = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"))
                .getJSONObject("files").getString("declaracao");
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "document.pdf").toPath(),
                DocumentViewTest.pdf(pdf));
        // The extras give the float pair in Position, page 1 and document id 301.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Cmd.class)
                .putExtra("Position", new float[]{100, 100}).putExtra("Page", 1).putExtra("id", 301L);
        // setup runs the activity through create, start and resume; visible attaches its window so
        // that clicks on its views work.
        return Robolectric.buildActivity(Cmd.class, intent).setup().visible().get();
    }

    /**
     * Authorize opens the CMD login page (request 115). The run starts behind that page: the user's
     * credentials go to the stand-in's authorize endpoint, and its redirect is the page's answer.
     */
    private static void authorize(Cmd cmd, String email, String password) throws Exception {
        Intent[] login = loginPage(cmd, email, password);
        shadowOf(cmd).receiveResult(login[0], Activity.RESULT_OK, login[1]);
        // The sign button turning visible is the sign that the code was exchanged, so sign can run
        // next.
        await(() -> cmd.findViewById(R.id.sign_by_cmd).getVisibility() == View.VISIBLE);
    }

    /** The login page the app opens, and its answer. */
    private static Intent[] loginPage(Cmd cmd, String email, String password) throws Exception {
        installBrowser();
        cmd.findViewById(R.id.auth_cmd).performClick();
        // started discards any other activities Cmd started until it finds
        // AuthorizationManagementActivity; its authRequest extra holds the serialized request.
        Intent login = started(cmd, net.openid.appauth.AuthorizationManagementActivity.class);
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(login.getStringExtra("authRequest"));
        // The credentials ride as user and password query parameters on the request's own URI.
        HttpURLConnection page = (HttpURLConnection) new URL(request.toUri().buildUpon()
                .appendQueryParameter("user", email).appendQueryParameter("password", password).build().toString()).openConnection();
        // Redirects are not followed, so the Location header, the redirect URI with the
        // authorization answer, can be read; getHeaderField sends the request.
        page.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        // The response is built against the same request the app made, so it carries that
        // request's data back.
        AuthorizationResponse response = new AuthorizationResponse.Builder(request).fromUri(redirect).build();
        // Index 0 is the intent the app started for its result, index 1 the result data;
        // receiveResult needs both.
        return new Intent[]{login, response.toIntent()};
    }

    private static void sign(Cmd cmd, String pin) {
        ((TextInputLayout) cmd.findViewById(R.id.pinCMD)).getEditText().setText(pin);
        cmd.findViewById(R.id.sign_by_cmd).performClick();
    }

    /** A browser on the device, so that AppAuth can open the CMD login page. */
    private static void installBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        // PackageInfo is given a signatures array so the installed package has one signature
        // entry.
        browser.signatures = new Signature[]{new Signature("00")};
        pm.installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "Browser";
        // The filter takes browsable VIEW intents for http and https.
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        // The resolve info is registered for a browsable VIEW intent on an http URI with an empty
        // host.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null))
                .addCategory(Intent.CATEGORY_BROWSABLE), info);
    }
}
