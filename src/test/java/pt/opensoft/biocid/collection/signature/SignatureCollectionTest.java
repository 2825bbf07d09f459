/*
 * Robolectric tests of the signature pad for record 603, which needs only a signature. A drawn
 * stroke enables save and clear disables it again. Saving writes the image to TransferData under
 * SIGNATURE_IMAGE before starting the confirmation, while an employee with an empty pad skips
 * instead with an empty image. draw is shared with the confirmation tests for retakes.
 */
package pt.opensoft.biocid.collection.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.collection.confirmation.ConfirmationActivity;
import pt.opensoft.biocid.utils.TransferData;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureCollectionTest {

    @Test
    public void theDrawnSignatureIsClearedRedrawnAndSavedForTheConfirmation() throws Exception {
        SignatureActivity activity = start(false);
        Button save = activity.findViewById(R.id.save_button);
        View pad = activity.findViewById(R.id.signature_pad);
        draw(pad);
        // One stroke is enough to enable save and give it the save label.
        assertTrue(save.isEnabled());
        assertEquals(activity.getString(R.string.save_signature), save.getText().toString());

        activity.findViewById(R.id.clear_button).performClick();
        assertFalse(save.isEnabled());
        draw(pad);
        save.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), next.getComponent().getClassName());
        // The stored bytes must decode as a bitmap, not just be present.
        byte[] signature = TransferData.get(activity, "SIGNATURE_IMAGE");
        assertNotNull(BitmapFactory.decodeByteArray(signature, 0, signature.length));
        // No photo was needed, so none is handed on.
        assertNull(TransferData.get(activity, "USER_PHOTO_VIDEO"));
    }

    @Test
    public void anEmployeeWithAnEmptyPadSkipsTheSignature() throws Exception {
        SignatureActivity activity = start(true);
        Button save = activity.findViewById(R.id.save_button);
        // With nothing drawn, an employee's save button carries the skip label instead.
        assertEquals(activity.getString(R.string.skip_signature), save.getText().toString());
        save.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SKIPPED_SIGNATURE", false));
        // The skip stores a zero-length image rather than none.
        assertEquals(0, TransferData.get(activity, "SIGNATURE_IMAGE").length);
    }

    /** A record needing only the signature, opened with the main menu's extras. */
    private static SignatureActivity start(boolean employee) {
        StandInServers.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class)
                .putExtra("NEEDS_PHOTO", false).putExtra("NEEDS_FINGER", false)
                .putExtra("NEEDS_SIGNATURE", true).putExtra("id", 603L).putExtra("FINGER_PROCESS", true)
                .putExtra("Employee", employee);
        return Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
    }

    /** One pen stroke across the pad. */
    public static void draw(View pad) {
        // All events share the down time: moves are 20 ms apart and the up comes at 200 ms.
        long down = SystemClock.uptimeMillis();
        // Coordinates are fractions of the pad's laid-out size, so the pad must already be
        // measured.
        int w = pad.getWidth(), h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w * .1f, h * .5f, 0));
        for (int i = 1; i <= 8; i++) {
            // Eight moves step x from 0.2 to 0.9 of the width while y zigzags 0.2 above and below
            // the middle: i = 1 gives (0.2w, 0.3h), and i = 2 gives (0.3w, 0.7h).
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    w * (.1f + i * .1f), h * (.5f + (i % 2 == 0 ? .2f : -.2f)), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, w * .9f, h * .5f, 0));
        // Runs what the touches posted on the main looper before the caller checks the buttons.
        ShadowLooper.idleMainLooper();
    }
}
