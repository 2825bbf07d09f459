/*
 * Robolectric tests of the face photo flow for user 102's record 601. Each test writes a PNG scene
 * the size of the display, with dark ovals at given screen fractions, and points the camera.image
 * property at it. Accelerometer and magnetometer readings are fed through the shadow
 * SensorManager, and the tests poll while drawing the window and advancing the looper so analysis
 * can run. They cover review and retake, the text for each face rule, overlay updates, a single
 * capture from many frames, the orientation hold, and rejection of a too-small photo.
 */
package pt.opensoft.biocid.collection.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.signIn;
import static pt.opensoft.biocid.collection.confirmation.ConfirmationTest.shown;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.collection.confirmation.ConfirmationTest;
import pt.opensoft.biocid.collection.fingerprint.FingerprintActivity;
import pt.opensoft.biocid.utils.TransferData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCollectionTest {
    /** Face boxes as fractions of the screen: left, top, right, bottom. */
    private static final float[] INSIDE = {.35f, .35f, .65f, .55f};
    /**
     * A box near the top-left corner, well away from INSIDE.
     */
    private static final float[] OUTSIDE = {.02f, .02f, .2f, .15f};
    /**
     * Two boxes side by side, four values each, for the multiple-people rule.
     */
    private static final float[] TWO = {.2f, .35f, .4f, .55f, .6f, .35f, .8f, .55f};

    private final Context app = RuntimeEnvironment.getApplication();
    private SensorManager sensors;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Kept so a test can pause and resume the running PhotoActivity.
     */
    private ActivityController<PhotoActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Signs in and grants CAMERA before each test, and both sensors are registered with the
        // shadow manager before any screen is built.
        signIn(102);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
    }

    @After
    public void tearDown() {
        // System properties outlive a test in the same JVM, so this one is cleared after each
        // test.
        System.clearProperty("camera.image");
    }

    @Test
    public void photoIsTakenReviewedValidatedAndTheFlowGoesOnToTheFingerprints() throws Exception {
        System.setProperty("camera.image", scene(INSIDE));
        PhotoActivity photo = start();
        // With the face inside the oval and the phone upright, the camera captures by itself and
        // the SAVE_PHOTO review appears.
        poll(photo, () -> shown(photo, "SAVE_PHOTO"));

        // Discard goes back to the camera, which takes the photo again.
        photo.findViewById(R.id.discardPhotoButton).performClick();
        poll(photo, () -> shown(photo, "TAKE_PHOTO"));
        // The orientation readings are sent again after the camera returns.
        upright();
        poll(photo, () -> shown(photo, "SAVE_PHOTO"));
        photo.findViewById(R.id.savePhotoButton).performClick();

        // Save asks for validation through startActivityForResult. The dialog is built from that
        // intent and its OK result handed back, after which the flow moves to the fingerprints
        // with the photo in TransferData.
        ShadowActivity.IntentForResult validation = shadowOf(photo).getNextStartedActivityForResult();
        ValidatePhotoDialog dialog = Robolectric.buildActivity(ValidatePhotoDialog.class, validation.intent).setup().get();
        poll(dialog, () -> dialog.findViewById(R.id.valid_button).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.valid_photo), text(dialog, R.id.validation_dialog_text));
        dialog.findViewById(R.id.valid_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        shadowOf(photo).receiveResult(validation.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(photo).getNextStartedActivity();
        assertEquals(FingerprintActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FINGER_PROCESS", false));
        assertNotNull(TransferData.get(app, "USER_PHOTO_VIDEO"));
    }

    @Test
    public void eachFaceRuleShowsItsText() throws Exception {
        // Each rule is reached by swapping the image under a running camera: two faces, none, one
        // inside, one outside. No face and a face outside share the oval text.
        System.setProperty("camera.image", scene(TWO));
        PhotoActivity photo = start();
        shows(photo, R.string.multiple_people_text);
        System.setProperty("camera.image", scene());
        shows(photo, R.string.photo_oval_text);
        System.setProperty("camera.image", scene(INSIDE));
        shows(photo, R.string.correct_photo_text);
        System.setProperty("camera.image", scene(OUTSIDE));
        shows(photo, R.string.photo_oval_text);
    }

    @Test
    public void theOverlayTakesDetectionsBeforeAndAfterItIsDrawn() throws Exception {
        System.setProperty("camera.image", scene(TWO));
        PhotoActivity photo = start();
        String two = app.getString(R.string.multiple_people_text);
        // No frame has been drawn when the first faces are found.
        await(() -> text(photo, R.id.ovalText).equals(two));
        // Once drawn, the border asks to be drawn again for each detection.
        View overlay = photo.findViewById(R.id.overlay);
        // Clearing first means only an invalidation after this point counts.
        shadowOf(overlay).clearWasInvalidated();
        poll(photo, () -> shadowOf(overlay).wasInvalidated());
        // The landscape overlay, not drawn yet, takes the next one.
        photo.findViewById(R.id.rotate_camera_button).performClick();
        await(() -> !text(photo, R.id.ovalTextHorizontal).isEmpty());
    }

    @Test
    public void framesThatPassTogetherTakeOnePicture() throws Exception {
        System.setProperty("camera.image", scene(INSIDE));
        PhotoActivity photo = start();
        // Counts SavePhotoFragment attachments, in a one-element array so the callback can write
        // to it.
        int[] saved = {0};
        photo.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
                saved[0] += f instanceof SavePhotoFragment ? 1 : 0;
            }
        }, false);
        // Frames analysed while the display lags each post a capture check; the checks come due together.
        for (int i = 0; i < 4; i++) {
            // Each round advances looper time by only 100 ms while 600 ms of real time passes, so
            // analysis runs ahead of the display.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(600);
        }
        // After the queue is drained, exactly one review fragment may have been attached, however
        // many checks passed.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        Thread.sleep(1000);
        poll(photo, () -> shown(photo, "SAVE_PHOTO"));
        assertEquals(1, saved[0]);
    }

    @Test
    public void phoneLaidFlatHoldsTheShotUntilItIsUprightAgain() throws Exception {
        System.setProperty("camera.image", scene(INSIDE));
        PhotoActivity photo = start();
        // After a pause (a dialog over the screen, say) the orientation is still watched.
        screen.pause().resume();
        shows(photo, R.string.correct_photo_text);
        // Laid flat before the 1.2 s pass, with the face inside the oval (the sensor is read once a second).
        Thread.sleep(1000);
        // Gravity along z means lying flat, and the text switches to the orientation warning at
        // once.
        sensor(accelerometer, 0, 0, 9.8f);
        assertEquals(app.getString(R.string.wrong_orientation), text(photo, R.id.ovalText));
        // This gives 3 s of looper time in 100 ms steps, and the camera must still be showing,
        // with no shot taken.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(shown(photo, "TAKE_PHOTO"));
        Thread.sleep(1000);
        // Upright again after a sensor read interval, so the held shot goes ahead.
        sensor(accelerometer, 0, 9.8f, 0);
        poll(photo, () -> shown(photo, "SAVE_PHOTO"));
    }

    @Test
    public void aPhotoTooSmallIsRejectedAndTheCameraComesBack() throws Exception {
        // A 60x80 photo with attempt 1, which the validator must reject with the cut error.
        TransferData.transfer(app, "USER_PHOTO_VIDEO", ConfirmationTest.jpeg(60, 80, Color.GRAY));
        Intent intent = new Intent(app, ValidatePhotoDialog.class).putExtra("attemptNumber", 1);
        ValidatePhotoDialog dialog = Robolectric.buildActivity(ValidatePhotoDialog.class, intent).setup().get();
        poll(dialog, () -> dialog.findViewById(R.id.invalid_button_primary).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.invalid_photo), text(dialog, R.id.validation_dialog_text));
        assertEquals(app.getString(R.string.cut_error), text(dialog, R.id.error_dialog_text));
        // The primary button after a rejection closes the dialog with RESULT_CANCELED.
        dialog.findViewById(R.id.invalid_button_primary).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }

    /** Record 601 needs all three items: the main menu opens the photo with these extras. */
    private PhotoActivity start() {
        Intent intent = new Intent(app, PhotoActivity.class).putExtra("NEEDS_PHOTO", true).putExtra("NEEDS_FINGER", true)
                .putExtra("NEEDS_SIGNATURE", true).putExtra("id", 601L).putExtra("FINGER_PROCESS", true);
        screen = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        PhotoActivity photo = screen.get();
        // Orientation is sent only after setup, once the screen exists to receive the readings.
        upright();
        return photo;
    }

    /** The phone held upright in portrait: gravity along the screen's y axis. */
    private void upright() {
        sensor(magnetometer, 0, 20, -40);
        sensor(accelerometer, 0, 9.8f, 0);
    }

    private void sensor(Sensor sensor, float... values) {
        // Delivers the reading to every listener registered for that sensor on the shadow manager.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /** A light scene the size of the screen with a darker face in each box. */
    private static String scene(float... boxes) throws Exception {
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // Box fractions scale to pixels: on a 400x800 display, INSIDE spans x 140 to 260 and y 280
        // to 440.
        int w = screen.widthPixels, h = screen.heightPixels;
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(200, 200, 200));
        Paint face = new Paint();
        face.setColor(Color.rgb(120, 90, 70));
        // Four values per face; with no arguments the loop draws nothing, which gives an empty
        // scene.
        for (int i = 0; i < boxes.length; i += 4) {
            canvas.drawOval(boxes[i] * w, boxes[i + 1] * h, boxes[i + 2] * w, boxes[i + 3] * h, face);
        }
        File file = File.createTempFile("scene", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100, which PNG ignores because it is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private void shows(PhotoActivity photo, int text) throws InterruptedException {
        poll(photo, () -> text(photo, R.id.ovalText).equals(app.getString(text)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Looper time lags real time, which paces analysis; the screen is drawn, as a display does. */
    private static void poll(Activity activity, BooleanSupplier done) throws InterruptedException {
        View screen = activity.getWindow().getDecorView();
        // Up to 200 rounds, each drawing the decor view into a throwaway bitmap, advancing 50 ms
        // of looper time and sleeping 100 ms of real time, so about 20 s of real time at most.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(100);
        }
        // Fails with "timed out" if the condition never held.
        assertTrue("timed out", done.getAsBoolean());
    }
}
