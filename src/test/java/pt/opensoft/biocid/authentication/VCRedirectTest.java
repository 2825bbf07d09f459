/*
 * Follows an account whose video call awaits scheduling. Login starts VCRedirectActivity with
 * request code 102. Its button sends a VIEW intent carrying pedidoId=9004 and relabels itself
 * schedule. The browser's return closes the page. The cancelled result, relayed to the login,
 * makes it ask the backend again and reopen the same page.
 */
package pt.opensoft.biocid.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.next;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.Screen;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class VCRedirectTest {

    @Test
    public void aCallWaitingForSchedulingOpensItsSchedulingPageAndIsAskedForAgainOnReturn() {
        StandInServers.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ((TextInputLayout) auth.findViewById(R.id.email)).getEditText().setText("tiago.pereira@biocid.test");
        ((TextInputLayout) auth.findViewById(R.id.password)).getEditText().setText("Cidadao#7");
        auth.findViewById(R.id.loginBtn).performClick();
        IntentForResult toRedirect = next(auth);
        assertEquals(102, toRedirect.requestCode);

        VCRedirectActivity redirect = Robolectric.buildActivity(VCRedirectActivity.class, toRedirect.intent).setup().get();
        // The page's message is found through Screen.of, so it must be in a visible TextView.
        assertTrue(Screen.of(redirect).contains(redirect.getString(R.string.has_auth_not_scheduled)));
        Button button = redirect.findViewById(R.id.redirect);
        button.performClick();
        IntentForResult toBrowser = next(redirect);
        assertEquals(Intent.ACTION_VIEW, toBrowser.intent.getAction());
        // The trailing & makes sure the whole id matches, so an id such as 90041 would not pass.
        assertTrue(toBrowser.intent.getDataString(), toBrowser.intent.getDataString().contains("pedidoId=9004&"));
        // After the click, the button's label changes to schedule.
        assertEquals(redirect.getString(R.string.schedule), button.getText().toString());

        // The browser comes back: the page closes and the app asks the backend again.
        shadowOf(redirect).receiveResult(toBrowser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(redirect.isFinishing());
        // The page's cancel is relayed to the login by hand, because each activity was built
        // separately under Robolectric.
        shadowOf(auth).receiveResult(toRedirect.intent, Activity.RESULT_CANCELED, null);
        IntentForResult again = next(auth);
        assertEquals(VCRedirectActivity.class.getName(), again.intent.getComponent().getClassName());
        // Asking again gives the same pedidoId, so the reopened page is for the same call.
        assertEquals(9004L, again.intent.getLongExtra("pedidoId", 0));
    }
}
