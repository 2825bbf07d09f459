package pt.opensoft.biocid.authentication.polygon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.TextView;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class PolygonCardTest {

    /** The card screen, with the answer its no-op callback would drop kept for the test. */
    public static class Recording extends PolygonCardActivity {
        volatile JSONObject answer;

        @Override
        public void validateDocCallback(boolean b, JSONObject jsonObject, Errors errors) {
            answer = jsonObject;
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("camera.image");
    }

    @Test
    public void bothSidesArePhotographedAndValidated() throws Exception {
        StandInServers.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.setProperty("camera.image", card(app).getPath());
        BiometridAuth.getInstance().init(Utils.getProperty("biometrid_auth_credential_key", app),
                Utils.getProperty("biometrid_auth_credential_secret", app),
                Utils.getProperty("biometrid_auth_server_url", app), (success, id, errors) -> { });
        await(() -> BiometridAuth.getInstance().isInit());

        Recording activity = Robolectric.buildActivity(Recording.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView guide = activity.findViewById(R.id.ovalText);
        activity.findViewById(R.id.capture_button).performClick();
        // While the front is handled the shutter is off; then it asks for the back.
        await(() -> !activity.isFront());
        await(() -> guide.getText().toString().equals(activity.getString(R.string.photo_card_back_text)));
        assertTrue(activity.findViewById(R.id.capture_button).isClickable());

        activity.findViewById(R.id.capture_button).performClick();
        await(() -> activity.answer != null);
        assertEquals("DOCUMENT_VALIDATED", activity.answer.getJSONObject("data").getString("message"));
        assertEquals(2, activity.answer.getJSONObject("data").getInt("sides"));
        assertTrue(activity.isFront());
        assertEquals(2, activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }

    /** A light card with a dark photo and text lines, written as the camera's scene. */
    private static File card(Context context) throws Exception {
        Bitmap card = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.rgb(230, 230, 210));
        Canvas canvas = new Canvas(card);
        Paint dark = new Paint();
        dark.setColor(Color.rgb(40, 40, 60));
        canvas.drawRect(20, 30, 120, 170, dark);
        canvas.drawRect(140, 40, 300, 60, dark);
        canvas.drawRect(140, 90, 260, 110, dark);
        File file = new File(context.getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            card.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
