/*
 * Robolectric tests in which an operator, driven over socket.io by VideoCallTest.Operator, sends
 * requests into a running authentication call and checks how the phone reacts. The phone shows a
 * token, takes face or document photos, opens the signature, fingerprint and photo screens, and
 * reports their results. Each test starts from inACall, with operator 101 already answered in room
 * vc-502. The operator speaks with say or socket.emit, and the test checks what the phone sends
 * back with hears or what SignalingServer recorded. Screens the call opens are built by hand from
 * the captured intent, and their results are handed back to the call with receiveResult.
 */
package pt.opensoft.biocid.videoconference.videoconference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.next;
import static pt.opensoft.biocid.Jobs.signIn;
import static pt.opensoft.biocid.videoconference.videoconference.VideoCallTest.answered;
import static pt.opensoft.biocid.videoconference.videoconference.VideoCallTest.call;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.Screen;
import pt.opensoft.biocid.authentication.VideoConferenceQueueTest.Recorded;
import pt.opensoft.biocid.collection.confirmation.ConfirmationTest;
import pt.opensoft.biocid.collection.fingerprint.FingerprintActivity;
import pt.opensoft.biocid.collection.fingerprint.FingerprintCollectionTest;
import pt.opensoft.biocid.collection.photo.PhotoActivity;
import pt.opensoft.biocid.collection.signature.SignatureVideoActivity;
import pt.opensoft.biocid.videoconference.features.TokenDialogActivity;
import pt.opensoft.biocid.videoconference.videoconference.VideoCallTest.Operator;
import standin.SignalingServer;

@RunWith(RobolectricTestRunner.class)
public class OperatorRequestsTest {

    /**
     * The call under test, built by VideoCallTest.call as a Recorded activity, so tests can read
     * its result at the first finish().
     */
    private VideoConferenceActivity vc;
    /**
     * Operator 101, joined after the phone and already answered, so a video slot is showing.
     */
    private Operator operator;

    @Before
    public void inACall() throws Exception {
        signIn(102);
        // Signaling flags must be cleared before call(), or answered() could see isInitiator left
        // true by an earlier test and stop waiting too soon.
        VideoCallTest.freshSignaling();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // These extras are applied last in VideoCallTest.call, so Authentication true and this
        // USER_DATA_JSON override that method's defaults.
        vc = call(new Intent().putExtra("Authentication", true)
                .putExtra("USER_DATA_JSON", "{\"userId\":102,\"firstName\":\"Ana\",\"lastName\":\"Silva\"}"));
        operator = answered(vc, "vc-502", 101);
    }

    @Test
    public void oneTimeTokenShowsUntilTheOperatorValidatesIt() throws Exception {
        // Filled from any thread by the default handler below. tearDown puts the handler back to
        // null.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // An exception thrown on another thread would not fail the test directly, so it is
        // collected here and checked at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        operator.say("token:4821");
        // next(vc) gives the next activity the call started. Here it must be the token dialog
        // carrying the code 4821 the operator sent.
        Intent shown = next(vc).intent;
        assertEquals(TokenDialogActivity.class.getName(), shown.getComponent().getClassName());
        TokenDialogActivity dialog = Robolectric.buildActivity(TokenDialogActivity.class, shown).setup().get();
        assertTrue(Screen.of(dialog).contains("4821"));
        // Other talk in the room meanwhile: a body that is text, and a msg that is an object.
        operator.socket.emit("message", "MobileHangup");
        operator.say(new JSONObject().put("type", "userData"));
        operator.say("TokenValidated");
        // The dialog must close on TokenValidated even after the two unusual messages just before
        // it.
        await(dialog::isFinishing);
        // "[]" is the string form of an empty list, so no thread crashed while handling the odd
        // messages.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void backAfterTheOperatorConfirmsTheIdentityKeepsTheSuccess() throws Exception {
        operator.say("AUTH_SUCCESS");
        operator.say("userData");
        // The phone answers userData with the name from USER_DATA_JSON, "Ana" plus "Silva".
        operator.hears("Ana Silva");
        ShadowLooper.idleMainLooper();
        // Back is ignored in an authentication call.
        vc.onBackPressed();
        assertFalse(vc.isFinishing());
        operator.say("exit");
        await(vc::isFinishing);
        // The result at the first finish(), the one a device delivers.
        assertEquals(Activity.RESULT_OK, (int) ((Recorded) vc).atFinish);
    }

    @Test
    public void facePhotoTakenWhenTheOperatorAsks() throws Exception {
        operator.say("faceAuth");
        operator.hears("FacePic");
        // faceAuth shows the oval guide before the operator asks for the picture.
        assertEquals(View.VISIBLE, vc.findViewById(R.id.oval_view).getVisibility());
        operator.socket.emit("TakePhoto", "FaceAuth");
        operator.hears("PHOTO_SENT");
        List<JSONObject> photos = SignalingServer.photos();
        assertEquals(1, photos.size());
        // A face upload has no type field, unlike document uploads, and carries its image as a
        // file string longer than 100 characters.
        assertTrue(!photos.get(0).has("type") && photos.get(0).getString("file").length() > 100);
        operator.say("PhotoReceived");
        await(() -> {
            // Each poll moves the main looper clock on by one second, so work the call has delayed
            // can run before the oval is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return vc.findViewById(R.id.oval_view).getVisibility() == View.GONE;
        });
    }

    @After
    public void tearDown() {
        System.clearProperty("camera.image");
        // The crash-collecting handler is process wide, so it is removed here for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void idDocumentFrontAndBackAreUploaded() throws Exception {
        // The camera image is set to a plain red picture, so the front upload can be told apart
        // from the blue back.
        System.setProperty("camera.image", scene(Color.RED));
        operator.say("docAuth");
        operator.hears("ShowedFrontUI");
        assertEquals(View.VISIBLE, vc.findViewById(R.id.rectangle).getVisibility());
        operator.socket.emit("TakePhoto", "ID_DOCUMENT_FRONT");
        operator.hears("PHOTO_SENT");
        // hears returns the first match, so the front side's PHOTO_SENT is cleared to make the
        // next hears wait for the back's.
        operator.heard.clear();
        // The card turned over in front of the streaming camera.
        System.setProperty("camera.image", scene(Color.BLUE));
        operator.say("BackIDInterface");
        operator.hears("ShowedBackUI");
        operator.socket.emit("TakePhoto", "ID_DOCUMENT_BACK");
        operator.hears("PHOTO_SENT");
        List<JSONObject> photos = SignalingServer.photos();
        assertEquals("DOC_FRONT", photos.get(0).getString("type"));
        assertEquals("DOC_BACK", photos.get(1).getString("type"));
        assertEquals("vc-502", photos.get(1).getString("room"));
        // Centre colours prove each upload came from the picture shown at its time: red for the
        // front, blue for the back.
        assertEquals(Color.RED, centre(photos.get(0)));
        assertEquals(Color.BLUE, centre(photos.get(1)));
        operator.say("PhotoValidated");
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // After PhotoValidated, the latest dialog must show the document success text.
        assertEquals(vc.getString(R.string.document_success_text), ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        operator.say("REMOVE_BACK");
        operator.hears("REMOVED_UI");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signatureDrawnInTheCallReachesTheOperator() throws Exception {
        operator.say("signature");
        ShadowActivity.IntentForResult asked = next(vc);
        // The signature pad is opened with startActivityForResult and request code 103.
        assertEquals(103, asked.requestCode);
        SignatureVideoActivity pad = Robolectric.buildActivity(SignatureVideoActivity.class, asked.intent).setup().get();
        View surface = pad.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        // The stroke starts at (20,20). Ten moves follow, 20 ms apart, each 15 px right and 8 px
        // down, so move 10 reaches (170,100) at 200 ms. It ends there at 240 ms.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + 15 * i, 20 + 8 * i, 0));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 170, 100, 0));
        pad.findViewById(R.id.save_button).performClick();
        assertTrue(pad.isFinishing());
        // The pad was built on its own, so its result is passed to the call by hand. Only then
        // does the call send signaturePhoto.
        shadowOf(vc).receiveResult(asked.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertTrue(operator.hears("signaturePhoto").contains("\"value\""));
    }

    @Test
    public void operatorOpensAndClosesTheCaptureScreensAndGetsTheName() throws Exception {
        operator.say("userData");
        assertTrue(operator.hears("userData").contains("Ana Silva"));

        operator.say("leftFinger");
        ShadowActivity.IntentForResult finger = next(vc);
        // For the finger reader, 104 travels as the REQUEST_CODE extra rather than as the request
        // code of the captured intent.
        assertEquals(104, finger.intent.getIntExtra("REQUEST_CODE", 0));
        Activity reader = Robolectric.buildActivity(FingerprintActivity.class, finger.intent).setup().get();
        operator.say("REMOVE_LEFT");
        // The operator's REMOVE_LEFT must close the open reader.
        await(reader::isFinishing);

        operator.say("userPhoto");
        ShadowActivity.IntentForResult photo = next(vc);
        assertEquals(106, photo.requestCode);
        assertTrue(photo.intent.getBooleanExtra("PHOTO_VIDEO", false));
        Activity camera = Robolectric.buildActivity(PhotoActivity.class, photo.intent).setup().get();
        operator.say("REMOVE_PHOTO");
        await(camera::isFinishing);
        // The closed camera returns no data. The call must still show its own camera view again.
        shadowOf(vc).receiveResult(photo.intent, shadowOf(camera).getResultCode(), null);
        assertEquals(View.VISIBLE, vc.findViewById(R.id.local_view).getVisibility());
        // The video is back beside the one audio track: an offer after a network drop names it once.
        VideoCallTest.dropNetwork(vc, operator);
        // Splitting on the msid line gives 2 pieces when the text occurs once, not at the end. For
        // example "x a=msid:102 101 y" gives 2 pieces, and two occurrences give 3.
        assertEquals(2, operator.hears("offer").split("a=msid:102 101").length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scannedFingersAndTheUserPhotoAreReportedToTheOperator() throws Exception {
        // The reader takes its scanned image from this property. It is cleared again after both
        // fingers.
        System.setProperty("fingerprint.image", FingerprintCollectionTest.finger());
        for (String finger : new String[]{"left", "right"}) {
            operator.say(finger + "Finger");
            ShadowActivity.IntentForResult asked = next(vc);
            FingerprintActivity reader = Robolectric.buildActivity(FingerprintActivity.class, asked.intent).setup().get();
            // The reader shows a confirmation named SAVE_LEFT or SAVE_RIGHT, from
            // finger.toUpperCase(), before its save button is pressed.
            await(() -> ConfirmationTest.shown(reader, "SAVE_" + finger.toUpperCase()));
            reader.findViewById(R.id.savePhotoButton).performClick();
            shadowOf(vc).receiveResult(asked.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
            // Each finger's report names the user, userId 102.
            assertTrue(operator.hears(finger + "FingerPhoto").contains("\"userId\":102"));
        }
        System.clearProperty("fingerprint.image");

        operator.say("userPhoto");
        ShadowActivity.IntentForResult asked = next(vc);
        PhotoActivity camera = Robolectric.buildActivity(PhotoActivity.class, asked.intent).setup().get();
        // The photo taken, then accepted in the validation dialog (request 114).
        camera.setImageBitmap(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));
        // This runs the camera's onActivityResult directly, as if the validation dialog had been
        // accepted.
        shadowOf(camera).callOnActivityResult(114, Activity.RESULT_OK, null);
        shadowOf(vc).receiveResult(asked.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertTrue(operator.hears("userPhoto").contains("\"value\""));
    }

    /** A plain scene of one colour, as the camera's image file. */
    private static String scene(int color) throws Exception {
        // A 48 by 64 picture filled with one colour. Its centre pixel is that colour whatever the
        // scale.
        Bitmap image = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        File file = File.createTempFile("scene", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour survives, and the quality value 100 has no effect on
            // it.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The colour at the centre of an uploaded photo. */
    private static int centre(JSONObject upload) throws Exception {
        // The upload's file field is Base64-encoded image bytes. They are decoded and the middle
        // pixel is read, for example (24,32) for a 48 by 64 image.
        byte[] png = Base64.decode(upload.getString("file"), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(png, 0, png.length);
        return photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
    }
}
