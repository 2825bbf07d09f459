/*
 * Covers the ID-card photo screen. card() writes a PNG of a card to the cache, and its path is put
 * in the "camera.image" system property as the camera's scene; without the property the shot is a
 * blank frame. BiometridAuth must be initialised with credentials from Utils.getProperty before
 * the screen is built. A blank back must give the card_not_validated toast and return to the
 * front. A pair of card shots must finish with RESULT_OK. tearDown clears the property so it does
 * not carry into other tests.
 */
package pt.opensoft.biocid.authentication.polygon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.TextView;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class PolygonCardTest {

    @After
    public void tearDown() {
        System.clearProperty("camera.image");
    }

    @Test
    public void refusedSideBringsTheFrontBackAndAValidatedPairEndsTheScreen() throws Exception {
        StandInServers.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The same file is used for both sides in the accepted attempt.
        String card = card(app).getPath();
        BiometridAuth.getInstance().init(Utils.getProperty("biometrid_auth_credential_key", app),
                Utils.getProperty("biometrid_auth_credential_secret", app),
                Utils.getProperty("biometrid_auth_server_url", app), (success, id, errors) -> { });
        // Initialisation completes asynchronously, so the screen is built only once isInit reports
        // true.
        await(() -> BiometridAuth.getInstance().isInit());

        PolygonCardActivity activity = Robolectric.buildActivity(PolygonCardActivity.class).setup().get();
        // The back is a blank frame: the server cannot read it.
        photograph(activity, card, null);
        // After the refusal the screen asks for the front again: the guide shows the front text
        // and isFront is true.
        await(() -> app.getString(R.string.card_not_validated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.photo_card_front_text), guide(activity).getText().toString());
        assertTrue(activity.isFront());

        photograph(activity, card, card);
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Photographs the front, waits until the screen asks for the back (its shutter is off meanwhile), then the back. */
    private static void photograph(PolygonCardActivity activity, String front, String back) {
        System.setProperty("camera.image", front);
        // Runs pending main-thread work so the screen is ready before the shutter is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.capture_button).performClick();
        // The shutter is off while the front is handled, so the test waits for it to be clickable
        // again, with the back side and back guide text shown.
        await(() -> !activity.isFront() && activity.findViewById(R.id.capture_button).isClickable()
                && guide(activity).getText().toString().equals(activity.getString(R.string.photo_card_back_text)));
        // A null back clears the property, so the second shot is a blank frame.
        if (back == null) {
            System.clearProperty("camera.image");
        } else {
            System.setProperty("camera.image", back);
        }
        activity.findViewById(R.id.capture_button).performClick();
    }

    private static TextView guide(PolygonCardActivity activity) {
        return activity.findViewById(R.id.ovalText);
    }

    /** A light card with a dark photo and text lines, written as the camera's scene. */
    private static File card(Context context) throws Exception {
        Bitmap card = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.rgb(230, 230, 210));
        Canvas canvas = new Canvas(card);
        Paint dark = new Paint();
        dark.setColor(Color.rgb(40, 40, 60));
        // A dark 100 by 140 block on the left and two dark bars on the right give the card a photo
        // and text lines.
        canvas.drawRect(20, 30, 120, 170, dark);
        canvas.drawRect(140, 40, 300, 60, dark);
        canvas.drawRect(140, 90, 260, 110, dark);
        File file = new File(context.getCacheDir(), "card.png");
        // The stream is closed before the path is handed to the camera.
        try (FileOutputStream out = new FileOutputStream(file)) {
            card.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
