/*
 * Robolectric tests of the two-finger scan flow for user 101's record 604. Setting the
 * fingerprint.image property to a temp JPEG path lets scans succeed, and clearing it makes them
 * fail with the no-USB text. The static controller set by withoutReader lets a test drive the
 * activity's lifecycle by hand.
 */
package pt.opensoft.biocid.collection.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.signIn;
import static pt.opensoft.biocid.collection.confirmation.ConfirmationTest.shown;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.collection.confirmation.ConfirmationTest;
import pt.opensoft.biocid.collection.signature.SignatureActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerprintCollectionTest {
    /**
     * Static so the helper can hand the controller to the test that destroys the activity.
     */
    private static ActivityController<FingerprintActivity> screen;

    @Test
    public void bothFingersAreScannedShownAndSavedThenTheSignatureFollows() throws Exception {
        FingerprintActivity activity = withoutReader();
        System.setProperty("fingerprint.image", finger());
        // The fragment asks the reader again every 2 s; now it finds one.
        await(() -> shown(activity, "SAVE_LEFT"));
        assertNotNull(((ImageView) activity.findViewById(R.id.captured_photo)).getDrawable());
        activity.findViewById(R.id.savePhotoButton).performClick();
        await(() -> shown(activity, "SAVE_RIGHT"));

        // Discard scans the right finger again.
        Object firstScan = activity.getSupportFragmentManager().findFragmentByTag("SAVE_RIGHT");
        activity.findViewById(R.id.discardPhotoButton).performClick();
        await(() -> shown(activity, "SAVE_RIGHT")
                && activity.getSupportFragmentManager().findFragmentByTag("SAVE_RIGHT") != firstScan);
        activity.findViewById(R.id.savePhotoButton).performClick();

        // With both fingers saved, the signature screen starts and carries both images as extras.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getByteArrayExtra("LEFT_FINGER"));
        assertNotNull(next.getByteArrayExtra("RIGHT_FINGER"));
    }

    @Test
    public void aReaderRetryEndsWhenItsFingerScreenIsLeft() throws Exception {
        FingerprintActivity activity = withoutReader();
        System.setProperty("fingerprint.image", finger());
        await(() -> shown(activity, "SAVE_LEFT"));
        // The reader fails on the right finger, and back leaves that screen before the retry.
        System.clearProperty("fingerprint.image");
        activity.findViewById(R.id.savePhotoButton).performClick();
        await(() -> shown(activity, "RIGHT_FINGER")
                && shows(activity, R.id.fingerprint_text_right, R.string.fingerprint_no_usb));
        // Back from the right finger returns to SAVE_LEFT. The image is then restored and 3 s of
        // looper time pass, more than one retry interval, so a retry still pending would have
        // moved the screen on.
        activity.onBackPressed();
        System.setProperty("fingerprint.image", finger());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shown(activity, "SAVE_LEFT"));

        // The same on the left finger, whose screen goes with the activity.
        System.clearProperty("fingerprint.image");
        // Discard goes back to the left-finger scan, which now fails and offers skip.
        activity.findViewById(R.id.discardPhotoButton).performClick();
        await(() -> shows(activity, R.id.fingerprint_text, R.string.fingerprint_no_usb)
                && shows(activity, R.id.no_sensor_button, R.string.skip_finger));
        // Destroying the activity, then giving the retry an image and 3 s, checks that a late
        // retry does not act on a torn-down screen; the test passes if nothing throws.
        screen.pause().stop().destroy();
        System.setProperty("fingerprint.image", finger());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void withNoReaderAnEmployeeSkipsToTheSignature() throws Exception {
        FingerprintActivity activity = withoutReader();
        // Skip with no reader sends the employee to the signature screen flagged SKIPPED_FINGER,
        // and the Employee flag is kept.
        activity.findViewById(R.id.no_sensor_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SKIPPED_FINGER", false));
        assertTrue(next.getBooleanExtra("Employee", false));
    }

    /**
     * Record 604 of the employee needs no photo: the flow starts at the fingerprint, from the main
     * menu's extras. No reader is plugged in: its error shows and the employee may skip.
     */
    private static FingerprintActivity withoutReader() throws Exception {
        signIn(101);
        // Cleared before setup so the first scan fails.
        System.clearProperty("fingerprint.image");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerprintActivity.class)
                .putExtra("NEEDS_PHOTO", false).putExtra("NEEDS_FINGER", true)
                .putExtra("NEEDS_SIGNATURE", true).putExtra("id", 604L).putExtra("FINGER_PROCESS", true);
        // Stored in screen so a test can later pause, stop and destroy this same activity.
        screen = Robolectric.buildActivity(FingerprintActivity.class, intent).setup();
        FingerprintActivity activity = screen.get();
        Button skip = activity.findViewById(R.id.no_sensor_button);
        // The skip label appears once the failing scan finishes, so after this wait the no-USB
        // text is expected.
        await(() -> skip.getText().toString().equals(activity.getString(R.string.skip_finger)));
        assertEquals(activity.getString(R.string.fingerprint_no_usb),
                ((TextView) activity.findViewById(R.id.fingerprint_text)).getText().toString());
        return activity;
    }

    /** A fingerprint image file for the reader. */
    public static String finger() throws Exception {
        // A 256x288 dark grey JPEG in a temp file; its path is the value fingerprint.image takes.
        File file = File.createTempFile("finger", ".jpg");
        Files.write(file.toPath(), ConfirmationTest.jpeg(256, 288, Color.DKGRAY));
        return file.getPath();
    }

    /** Whether the view with that id is on screen showing that text. */
    private static boolean shows(FingerprintActivity activity, int view, int text) {
        TextView shown = activity.findViewById(view);
        // Null-safe: false when the view isn't in the current layout.
        return shown != null && shown.getText().toString().equals(activity.getString(text));
    }
}
