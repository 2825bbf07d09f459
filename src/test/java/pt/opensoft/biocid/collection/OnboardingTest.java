/*
 * Robolectric checks of the two onboarding screens. Each must show its own instruction string
 * somewhere on screen and must begin finishing when its confirm button is clicked. Only the
 * signature screen is also checked for a RESULT_OK result code.
 */
package pt.opensoft.biocid.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.Screen;
import pt.opensoft.biocid.collection.fingerprint.FingerprintOnboardingActivity;
import pt.opensoft.biocid.collection.signature.SignatureOnboardingActivity;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void fingerprintOnboardingShowsItsInstructionsAndCloses() {
        // setup() runs create, start and resume, so the layout is inflated before the view lookups
        // below.
        Activity onboarding = Robolectric.buildActivity(FingerprintOnboardingActivity.class).setup().get();
        assertTrue(Screen.of(onboarding).contains(onboarding.getString(R.string.fingerprint_onboarding_text)));
        onboarding.findViewById(R.id.got_it_button_fingerprint).performClick();
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void signatureOnboardingShowsItsInstructionsAndClosesWithOk() {
        Activity onboarding = Robolectric.buildActivity(SignatureOnboardingActivity.class).setup().get();
        assertTrue(Screen.of(onboarding).contains(onboarding.getString(R.string.signature_onboarding_text)));
        onboarding.findViewById(R.id.got_it_button_signature).performClick();
        assertTrue(onboarding.isFinishing());
        // The result code is read from the shadow because Activity exposes no getter for it.
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
    }
}
