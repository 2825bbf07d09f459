/*
 * Robolectric tests of the confirmation screen that ends a capture flow: retaking the signature or
 * one finger, sending after a PIN, a failed upload, and backing out of a retake. collected signs
 * in, stores the photo and the signature in TransferData, passes both finger images as extras, and
 * builds the screen. Screens the confirmation opens are never started for real: each intent is
 * taken from the shadow, built by hand, and its result is fed back.
 */
package pt.opensoft.biocid.collection.confirmation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.http;
import static pt.opensoft.biocid.Jobs.signIn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.collection.fingerprint.FingerprintActivity;
import pt.opensoft.biocid.collection.fingerprint.FingerprintCollectionTest;
import pt.opensoft.biocid.collection.signature.SignatureActivity;
import pt.opensoft.biocid.collection.signature.SignatureCollectionTest;
import pt.opensoft.biocid.mainmenu.MainMenuActivity;
import pt.opensoft.biocid.utils.TransferData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfirmationTest {
    /**
     * Static and set by collected, so the send test can query the server as the same user.
     */
    private static String token;
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void eachItemIsShownAndTheSignatureIsRetakenIntoANewConfirmation() throws Exception {
        // collected sets NEEDS_PHOTO only for record 601, so here all three option groups must be
        // visible.
        ConfirmationActivity confirmation = collected(102, 601);
        for (int id : new int[]{R.id.photo_options, R.id.finger_options, R.id.signature_options}) {
            assertEquals(View.VISIBLE, confirmation.findViewById(id).getVisibility());
        }
        // Kept to show that the retake writes a different signature into TransferData.
        byte[] before = TransferData.get(app, "SIGNATURE_IMAGE");
        confirmation.findViewById(R.id.signature_edit).performClick();
        // Drains what the edit click posted before the rewrite button is looked up and clicked.
        idle();
        confirmation.findViewById(R.id.rewrite_signature).performClick();
        // The retake intent must carry confirmationActivity=true, and saving in the signature
        // screen it opens must start ConfirmationActivity again.
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class,
                assertRetake(confirmation, SignatureActivity.class)).setup().get();
        SignatureCollectionTest.draw(signature.findViewById(R.id.signature_pad));
        signature.findViewById(R.id.save_button).performClick();
        Intent again = shadowOf(signature).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), again.getComponent().getClassName());
        assertFalse(Arrays.equals(before, TransferData.get(app, "SIGNATURE_IMAGE")));
    }

    @Test
    public void aRetakenFingerReplacesOnlyItselfInTheNewConfirmation() throws Exception {
        ConfirmationActivity confirmation = collected(101, 604);
        // Kept to show that a left-finger retake leaves the right finger's bytes untouched.
        byte[] right = confirmation.getIntent().getByteArrayExtra("RIGHT_FINGER");
        FingerprintActivity finger = retakeFinger(confirmation, R.id.retake_left_fingerprint);
        // The reader is plugged in once the screen knows the user.
        Button skip = finger.findViewById(R.id.no_sensor_button);
        await(() -> skip.getText().toString().equals(app.getString(R.string.skip_finger)));
        // From now on scans find an image, so the left-finger review tagged SAVE_LEFT should
        // resume.
        System.setProperty("fingerprint.image", FingerprintCollectionTest.finger());
        await(() -> shown(finger, "SAVE_LEFT"));
        finger.findViewById(R.id.savePhotoButton).performClick();

        // The new confirmation must carry the original RIGHT_FINGER bytes and a different
        // LEFT_FINGER.
        Intent again = shadowOf(finger).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), again.getComponent().getClassName());
        assertArrayEquals(right, again.getByteArrayExtra("RIGHT_FINGER"));
        assertFalse(Arrays.equals(confirmation.getIntent().getByteArrayExtra("LEFT_FINGER"),
                again.getByteArrayExtra("LEFT_FINGER")));
    }

    @Test
    public void theItemsAreSentAfterThePinAndTheScreenTurnsReadOnly() throws Exception {
        ConfirmationActivity confirmation = collected(102, 601);
        // Send asks for the PIN by startActivityForResult, and that request intent is replayed
        // into a hand-built PinActivity.
        confirmation.findViewById(R.id.send_button).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(confirmation).getNextStartedActivityForResult();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, ask.intent).setup().get();
        await(() -> pin.findViewById(R.id.get_pin_textfield) != null);
        ((TextInputLayout) pin.findViewById(R.id.get_pin_textfield)).getEditText().setText("1234");
        pin.findViewById(R.id.get_pin_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // Feeding the PIN's RESULT_OK back makes the confirmation start ConfirmationDialog for
        // result, where the items are sent.
        shadowOf(confirmation).receiveResult(ask.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult send = shadowOf(confirmation).getNextStartedActivityForResult();
        ConfirmationDialog dialog = Robolectric.buildActivity(ConfirmationDialog.class, send.intent).setup().get();
        // The OK button turning visible is taken as the end of the send; after it, the server's
        // biometric data for user 102 must mention Submitted.
        await(() -> dialog.findViewById(R.id.confirmation_dialog_ok).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.sent_data),
                ((TextView) dialog.findViewById(R.id.confirmation_dialog_text)).getText().toString());
        assertTrue("check mark drawn", drawn(dialog.findViewById(R.id.check)));
        assertTrue(http("GET", "biometric-data/user/102", null, token).contains("Submitted"));
        dialog.findViewById(R.id.confirmation_dialog_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        // With the dialog's RESULT_OK fed back, send becomes go back, the status reads sent, and
        // photo editing is hidden.
        shadowOf(confirmation).receiveResult(send.intent, Activity.RESULT_OK, null);
        idle();
        Button goBack = confirmation.findViewById(R.id.send_button);
        assertEquals(app.getString(R.string.go_back), goBack.getText().toString());
        assertEquals(app.getString(R.string.sent_data),
                ((TextView) confirmation.findViewById(R.id.send_text)).getText().toString());
        assertEquals(View.GONE, confirmation.findViewById(R.id.picture_edit).getVisibility());
        goBack.performClick();
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(confirmation).getNextStartedActivity().getComponent().getClassName());
        assertTrue(confirmation.isFinishing());
    }

    @Test
    public void anUploadErrorShowsItsMessage() throws Exception {
        // The dialog is built directly with only the record id, without the PIN step.
        signIn(102);
        // Record 601 needs a face photo, and none was made.
        Intent intent = new Intent(app, ConfirmationDialog.class).putExtra("id", 601L);
        ConfirmationDialog dialog = Robolectric.buildActivity(ConfirmationDialog.class, intent).setup().get();
        // The failure shows as a toast, and the OK button stays invisible.
        await(() -> "Error sending images".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.confirmation_dialog_ok).getVisibility());
        // The dialog closes, and the confirmation screen still offers to send.
        assertTrue(dialog.isFinishing());
        // A fresh confirmation receives the dialog's result code under request code 101, and its
        // send button must not have turned into go back.
        ConfirmationActivity confirmation = collected(102, 601);
        confirmation.onActivityResult(101, shadowOf(dialog).getResultCode(), null);
        assertFalse(app.getString(R.string.go_back).equals(
                ((Button) confirmation.findViewById(R.id.send_button)).getText().toString()));
    }

    @Test
    public void backFromARightFingerRetakeReturnsToTheConfirmation() throws Exception {
        FingerprintActivity finger = retakeFinger(collected(101, 604), R.id.retake_right_fingerprint);
        await(() -> shown(finger, "RIGHT_FINGER"));
        // Back must finish the retake screen once the looper has drained.
        finger.onBackPressed();
        idle();
        assertTrue(finger.isFinishing());
    }

    /** The confirmation screen as the capture screens open it, with all three items made. */
    private ConfirmationActivity collected(long userId, long record) throws Exception {
        // The photo and signature go through TransferData, while both fingers travel as 416 by 416
        // extras.
        token = signIn(userId);
        TransferData.transfer(app, "USER_PHOTO_VIDEO", jpeg(300, 400, Color.GRAY));
        TransferData.transfer(app, "SIGNATURE_IMAGE", jpeg(300, 100, Color.WHITE));
        Intent intent = new Intent(app, ConfirmationActivity.class).putExtra("NEEDS_PHOTO", record == 601)
                .putExtra("NEEDS_FINGER", true).putExtra("NEEDS_SIGNATURE", true).putExtra("id", record)
                .putExtra("LEFT_FINGER", jpeg(416, 416, Color.DKGRAY)).putExtra("RIGHT_FINGER", jpeg(416, 416, Color.GRAY));
        return Robolectric.buildActivity(ConfirmationActivity.class, intent).setup().get();
    }

    /**
     * True only for a resumed fragment with that tag, so one still being added or one already
     * replaced doesn't count.
     */
    public static boolean shown(FragmentActivity activity, String tag) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return shown != null && shown.isResumed();
    }

    /**
     * Checks that the next started intent opens that screen with confirmationActivity=true, and
     * returns it so the test can build that screen.
     */
    private static Intent assertRetake(Activity confirmation, Class<?> screen) {
        Intent intent = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("confirmationActivity", false));
        return intent;
    }

    /** The fingerprint screen that a retake button of the confirmation opens, no reader plugged in. */
    private static FingerprintActivity retakeFinger(ConfirmationActivity confirmation, int button) {
        // What the edit click posted is drained before the retake button is clicked.
        confirmation.findViewById(R.id.fingerprint_edit).performClick();
        idle();
        confirmation.findViewById(button).performClick();
        System.clearProperty("fingerprint.image");
        return Robolectric.buildActivity(FingerprintActivity.class,
                assertRetake(confirmation, FingerprintActivity.class)).setup().get();
    }

    /**
     * A solid-colour JPEG at quality 90, for example jpeg(416, 416, Color.GRAY) for a finger
     * image.
     */
    public static byte[] jpeg(int w, int h, int color) {
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Draws the view into a fresh ARGB bitmap and compares it with a blank one of the same size,
     * so any drawn pixel makes it true; a view of zero width or height makes createBitmap throw.
     */
    private static boolean drawn(View view) {
        Bitmap pixels = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(pixels));
        return !pixels.sameAs(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
