/*
 * Drives the video-call identity check. Before each test, an account with a booked call logs in
 * and reaches VideoConferenceQueueActivity. The test then builds the Queue subclass from that
 * intent. Tests play the operator through VideoCallTest.Operator in room auth-501 and relay each
 * result by hand from the call to the queue to the login. Queue and Recorded keep the result code
 * in force at their first finish(), through first(). The login finally shows auth_success or
 * auth_failure in a dialog.
 */
package pt.opensoft.biocid.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.backend;
import static pt.opensoft.biocid.Jobs.next;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.videoconference.videoconference.VideoCallTest;
import pt.opensoft.biocid.videoconference.videoconference.VideoCallTest.Operator;
import pt.opensoft.biocid.videoconference.videoconference.VideoConferenceActivity;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class VideoConferenceQueueTest {

    private AuthenticationActivity login;
    private Intent toQueue;
    private Queue queue;

    @Before
    public void loginAsSofiaReachesTheQueue() {
        StandInServers.start();
        VideoCallTest.freshSignaling();
        // Both camera and microphone are granted here. The last test denies the microphone again
        // to see the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        login = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.email)).getEditText().setText("sofia.martins@biocid.test");
        ((TextInputLayout) login.findViewById(R.id.password)).getEditText().setText("Cidada#6");
        login.findViewById(R.id.loginBtn).performClick();
        ShadowActivity.IntentForResult next = next(login);
        assertEquals(VideoConferenceQueueActivity.class.getName(), next.intent.getComponent().getClassName());
        toQueue = next.intent;
        // The Queue subclass is used instead of the real screen so that its result at the first
        // finish can be read.
        queue = Robolectric.buildActivity(Queue.class, toQueue).setup().get();
    }

    @Test
    public void operatorConfirmsTheIdentityAndTheLoginAsksForThePin() throws Exception {
        String info = ((TextView) queue.findViewById(R.id.marcacao_informacao)).getText().toString();
        // The info text must show the booked date and the half-hour slot taken from the server's
        // data.
        assertTrue(info, info.contains("2030-01-15") && info.contains("10:00 - 10:30"));
        queue.findViewById(R.id.go_to_vc_auth).performClick();
        ShadowActivity.IntentForResult call = next(queue);
        assertEquals(102, call.requestCode);
        assertEquals("auth-501", call.intent.getStringExtra("room"));
        // The call screen gets the call id 501 as vcId, the same id that is in the room name.
        assertEquals(501, call.intent.getLongExtra("vcId", 0));
        VideoConferenceActivity vc = Robolectric.buildActivity(VideoConferenceActivity.class, call.intent).setup().get();

        Operator operator = new Operator("auth-501", 101);
        operator.hears("gotUserMedia");
        // The call's record is set to END_SUCCESS on the server before the operator sends
        // AUTH_SUCCESS and exit.
        backend("PUT", "video-conference/update/", "{\"id\":501,\"state\":\"END_SUCCESS\"}");
        operator.say("AUTH_SUCCESS");
        operator.say("exit");
        await(vc::isFinishing);
        operator.leave();
        assertEquals(Activity.RESULT_OK, shadowOf(vc).getResultCode());

        // The queue passes the call's OK on as its own result.
        shadowOf(queue).receiveResult(call.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(queue).getResultCode());
        // The login gets OK from the queue step, then shows auth_success in a dialog before
        // starting PinActivity.
        shadowOf(login).receiveResult(queueIntent(), Activity.RESULT_OK, null);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText().contains(login.getString(R.string.auth_success)));
        // pin() takes intents off Robolectric's started-activity list while polling, so other
        // intents started meanwhile are dropped.
        await(() -> pin() != null);
    }

    @Test
    public void backInTheQueueCancelsTheCallAndTheLoginShowsTheFailure() throws Exception {
        queue.onBackPressed();
        // Back on the queue finishes it with 500, read from the first finish.
        assertEquals(500, (int) queue.atFinish);
        // The test polls the server until user 106's call record is CANCELED. Checked exceptions
        // from backend are wrapped so the lambda can throw them.
        await(() -> {
            try {
                return backend("GET", "video-conference/get-auth?userId=106", null).getString("state").equals("CANCELED");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Result 500 from the queue makes the login's dialog show auth_failure.
        shadowOf(login).receiveResult(queueIntent(), 500, null);
        await(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains(login.getString(R.string.auth_failure)));
    }

    @Test
    public void operatorCancelEndsTheCallAndTheQueueReturnsTheFailure() throws Exception {
        queue.findViewById(R.id.go_to_vc_auth).performClick();
        ShadowActivity.IntentForResult call = next(queue);
        // Recorded replaces VideoConferenceActivity so that the code in force at its first finish
        // can be read.
        Recorded vc = Robolectric.buildActivity(Recorded.class, call.intent).setup().get();
        Operator operator = new Operator("auth-501", 101);
        operator.hears("gotUserMedia");
        operator.say("hangupCancel");
        await(vc::isFinishing);
        operator.leave();
        assertEquals(500, (int) vc.atFinish);
        // The recorded 500 is relayed to the queue, which returns 500 itself and finishes.
        shadowOf(queue).receiveResult(call.intent, vc.atFinish, null);
        assertEquals(500, shadowOf(queue).getResultCode());
        assertTrue(queue.isFinishing());
    }

    @Test
    public void aMissingMicrophoneIsAskedForAndItsGrantOpensTheQueue() {
        // The microphone is denied after setup granted it, and a second queue screen is built from
        // the same intent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        VideoConferenceQueueActivity asking = Robolectric.buildActivity(VideoConferenceQueueActivity.class, toQueue).setup().get();
        // While the permission is missing, the go_to_vc_auth view is not there.
        assertNull(asking.findViewById(R.id.go_to_vc_auth));
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The results are read with checkSelfPermission after the grant, so every requested
        // permission reports granted, as the system would pass them.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = asking.checkSelfPermission(request.requestedPermissions[i]);
        }
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertNotNull(asking.findViewById(R.id.go_to_vc_auth));
    }

    /** Keeps the result in force at the first finish(), the one a device delivers; Robolectric keeps the last. */
    public static class Recorded extends VideoConferenceActivity {
        /**
         * This stays null until the first finish() and is never overwritten afterwards.
         */
        public Integer atFinish;

        @Override
        public void finish() {
            atFinish = first(atFinish, this);
            super.finish();
        }
    }

    /** The queue screen, keeping its result as Recorded does. */
    public static class Queue extends VideoConferenceQueueActivity {
        Integer atFinish;

        @Override
        public void finish() {
            atFinish = first(atFinish, this);
            super.finish();
        }
    }

    /**
     * A non-null value means a finish already happened, so it is kept. For example,
     * setResult(500), finish, setResult(OK), finish gives 500.
     */
    private static Integer first(Integer atFinish, Activity activity) {
        return atFinish != null ? atFinish : shadowOf(activity).getResultCode();
    }

    private Intent queueIntent() {
        return new Intent(login, VideoConferenceQueueActivity.class);
    }

    private Intent pin() {
        Intent next = shadowOf(login).getNextStartedActivity();
        return next != null && PinActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    /**
     * Collects the latest dialog's AppCompat title and message, one per line. A view that is
     * absent is skipped.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{androidx.appcompat.R.id.alertTitle, android.R.id.message}) {
            TextView view = dialog.findViewById(id);
            if (view != null) {
                text.append(view.getText()).append('\n');
            }
        }
        return text.toString();
    }
}
