/*
 * Robolectric tests of the video call's signaling, slots, full room, network loss and failed
 * token, plus helpers that OperatorRequestsTest reuses. call connects the SignalingHandler
 * singleton with a token from the backend, then builds the call activity with default extras.
 * answered adds an operator, a separate socket.io client, and completes the offer and answer
 * exchange until one more remote slot is visible. Operator records every event it hears as "event
 * payload" text, and hears polls that list. The singleton keeps its flags across tests in the same
 * JVM, so freshSignaling must run before each call.
 */
package pt.opensoft.biocid.videoconference.videoconference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.backend;
import static pt.opensoft.biocid.Jobs.prop;
import static pt.opensoft.biocid.Jobs.save;
import static pt.opensoft.biocid.Jobs.signIn;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.authentication.VideoConferenceQueueTest.Recorded;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.mainmenu.MainMenuActivity;
import pt.opensoft.biocid.mainmenu.ProcessFragment;
import pt.opensoft.biocid.videoconference.handlers.SignalingHandler;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    /**
     * A minimal SDP with one video line, sendrecv and msid op. The operator uses it both as its
     * answer and as its own offer.
     */
    private static final String OPERATOR_SDP = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendrecv\r\na=msid:op op-video\r\n";

    @Before
    public void setUp() {
        // StandInServers.start() runs before every test here, ahead of any backend or signaling
        // traffic.
        StandInServers.start();
        freshSignaling();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void scheduledCallStartsFromItsCardInTheMainMenu() throws Exception {
        signIn("ana.silva@biocid.test", "Cidada#2");
        User user = new User();
        user.setUserId(102);
        user.setAuthenticated(true);
        user.setLoggedIn(true);
        // save returns something that must be closed. It is closed straight after storing user 102
        // as authenticated and logged in.
        save(user).close();

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ProcessFragment[] card = new ProcessFragment[1];
        await(() -> {
            for (Fragment f : menu.getSupportFragmentManager().getFragments()) {
                // Only a card for pedidoId 9002 whose view exists can be clicked. If several
                // match, the last one found wins.
                if (f instanceof ProcessFragment && f.getArguments() != null && f.getArguments().getLong("pedidoId") == 9002 && f.getView() != null) {
                    card[0] = (ProcessFragment) f;
                }
            }
            return card[0] != null;
        });
        card[0].getView().findViewById(R.id.start_process_button).performClick();
        Intent[] call = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait.
        await(() -> (call[0] = shadowOf(menu).getNextStartedActivity()) != null);
        assertEquals(VideoConferenceActivity.class.getName(), call[0].getComponent().getClassName());
        assertEquals("vc-502", call[0].getStringExtra("room"));
        assertEquals(502, call[0].getLongExtra("vcId", 0));
        Robolectric.buildActivity(VideoConferenceActivity.class, call[0]).setup();
        Operator operator = new Operator("vc-502", 101);
        // Reaching gotUserMedia from user 102 shows the activity built from the menu's intent
        // joined the room.
        assertTrue(operator.hears("gotUserMedia").contains("\"who\":102"));
        operator.leave();
    }

    @Test
    public void callNegotiatesFillsSlotsClosesThemAndHangsUp() throws Exception {
        VideoConferenceActivity vc = call();
        Operator operator = answered(vc, "vc-502", 101);
        operator.hears("candidate");
        operator.sendTo(102, new JSONObject().put("type", "candidate").put("id", "0").put("label", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));
        // Three more operators fill slots up to four. Each leave then hides one, counted by
        // visibleSlots.
        Operator second = answered(vc, "vc-502", 201);
        Operator third = answered(vc, "vc-502", 202);
        Operator fourth = answered(vc, "vc-502", 203);
        fourth.leave();
        await(() -> visibleSlots(vc) == 3);
        third.leave();
        await(() -> visibleSlots(vc) == 2);
        // Taken before second leaves. The second slot must then hide while the first operator
        // stays in the grid slot.
        View slot2 = vc.findViewById(R.id.remote_view2);
        second.leave();
        await(() -> slot2.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, vc.findViewById(R.id.remote_view1Grid).getVisibility());

        vc.findViewById(R.id.end_call).performClick();
        operator.hears("MobileHangup");
        // The trailing space matches the exit event itself, not text where exit is followed by a
        // quote, such as a message whose msg is exit.
        assertTrue(operator.hears("exit ").contains("502"));
        assertTrue(vc.isFinishing());
        assertEquals(MainMenuActivity.class.getName(), shadowOf(vc).getNextStartedActivity().getComponent().getClassName());
        operator.leave();
    }

    @Test
    public void fullRoomTellsTheUserAndClosesTheCall() throws Exception {
        Operator[] five = new Operator[5];
        for (int i = 0; i < 5; i++) {
            five[i] = new Operator("vc-502", 201 + i);
        }
        // The phone only calls once an operator has heard a peer count of 5.
        await(() -> java.util.Arrays.stream(five).anyMatch(o -> o.heard.contains("nPeers 5")));
        VideoConferenceActivity vc = call();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With five peers present, the phone's join shows the full_room text.
        assertEquals(vc.getString(R.string.full_room), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(vc.isFinishing());
        for (Operator o : five) {
            o.leave();
        }
    }

    @Test
    public void networkLossShowsTheDialogAndReconnectionOffersAgain() throws Exception {
        VideoConferenceActivity vc = call();
        Operator operator = answered(vc, "vc-502", 101);
        AlertDialog dialog = dropNetwork(vc, operator);
        assertTrue(operator.hears("offer").contains("\"who\":102"));
        await(() -> !dialog.isShowing());
        operator.leave();
    }

    /** The network drops (its dialog shows) and comes back; what the operator heard before is forgotten. */
    static AlertDialog dropNetwork(VideoConferenceActivity vc, Operator operator) {
        // The network in use is kept so it can be restored after the loss.
        ConnectivityManager cm = (ConnectivityManager) vc.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A first change is broadcast while still online, and the looper is idled so the receiver
        // runs before the loss.
        vc.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        // With no active network, the next broadcast must show the loss dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        vc.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // hears returns the first match, so earlier offers are cleared and the caller's
        // hears("offer") finds only the one sent after reconnection.
        operator.heard.clear();
        shadowOf(cm).setActiveNetworkInfo(online);
        // The main looper is not idled here. Callers wait for the new offer or for the dialog to
        // close.
        vc.sendBroadcast(change);
        return dialog;
    }

    @Test
    public void operatorOffersFirstAndThePhoneAnswers() throws Exception {
        Operator operator = new Operator("vc-502", 101);
        // Here the operator creates the room, so the phone joins second and must answer the
        // operator's offer instead of offering.
        operator.hears("created");
        VideoConferenceActivity vc = call();
        operator.hears("gotUserMedia");
        operator.sendTo(102, new JSONObject().put("type", "offer").put("sdp", OPERATOR_SDP));
        assertTrue(operator.hears("answer").contains("a=sendrecv"));
        await(() -> visibleSlots(vc) == 1);
        operator.leave();
    }

    @Test
    public void refusedSignalingTokenTellsTheUserTheServerIsDown() throws Exception {
        // A token the server refuses must end in the server_down toast.
        VideoConferenceActivity vc = call(new Intent(), "not-a-token");
        await(() -> vc.getString(R.string.server_down).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** The call as the main menu opens it (card of call 502, user 102), its socket connected. */
    static VideoConferenceActivity call() throws Exception {
        return call(new Intent());
    }

    static VideoConferenceActivity call(Intent extras) throws Exception {
        // A fresh signaling token for user 102 is fetched from the backend before each call.
        return call(extras, backend("GET", "video-conference/signaling-token?userId=102", null).getString("token"));
    }

    private static VideoConferenceActivity call(Intent extras, String token) throws Exception {
        // The singleton connects before the activity is built, and the activity then uses that
        // connection.
        SignalingHandler.getInstance().connectToServer(prop("signaling_server"), 102, token);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoConferenceActivity.class)
                .putExtra("from", 109).putExtra("type", 108).putExtra("Authentication", false)
                .putExtra("vcId", 502L).putExtra("userId", 102L).putExtra("room", "vc-502").putExtras(extras);
        return Robolectric.buildActivity(Recorded.class, intent).setup().get();
    }

    /** An operator joins, answers the phone's offer with its own stream, and is seen in a slot. */
    static Operator answered(VideoConferenceActivity vc, String room, long userId) throws Exception {
        // The phone offers as the room's creator, so it must be in the room before the operator.
        await(() -> SignalingHandler.getInstance().isInitiator);
        Operator operator = new Operator(room, userId);
        // The operator waits for the phone's gotUserMedia and replies with its own. The phone must
        // then send an offer from user 102.
        operator.hears("gotUserMedia");
        operator.say("gotUserMedia");
        assertTrue(operator.hears("offer").contains("\"who\":102"));
        // The count is taken before the answer, so the wait below needs exactly one new visible
        // slot.
        int before = visibleSlots(vc);
        operator.sendTo(102, new JSONObject().put("type", "answer").put("sdp", OPERATOR_SDP));
        await(() -> visibleSlots(vc) == before + 1);
        return operator;
    }

    private static int visibleSlots(VideoConferenceActivity vc) {
        int n = 0;
        // Only these four views are counted, so the result is from 0 to 4.
        for (int id : new int[]{R.id.remote_view1Grid, R.id.remote_view2, R.id.remote_view3, R.id.remote_view4}) {
            n += vc.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    /** Resets what the signaling singleton keeps from an earlier call in this JVM. */
    public static void freshSignaling() {
        // With isInitiator false, answered waits until this call has created the room again.
        SignalingHandler.getInstance().isInitiator = false;
        SignalingHandler.getInstance().hasStarted = false;
        SignalingHandler.getInstance().isChannelReady = false;
    }

    /** An operator: a second socket.io client in the room, with 101's signaling token. */
    public static final class Operator {
        /**
         * A socket of its own, since forceNew stops several operators from sharing one connection.
         */
        final Socket socket;
        /** Every event heard, as "event payload". */
        final List<String> heard = new CopyOnWriteArrayList<>();

        /**
         * The id sent with createOrJoin, say and sendTo. The token is always 101's, whatever this
         * id is.
         */
        final long userId;

        public Operator(String room, long userId) throws Exception {
            this.userId = userId;
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.query = "token=" + backend("GET", "video-conference/signaling-token?userId=101", null).getString("token");
            socket = IO.socket(prop("signaling_server"), options);
            // Listeners go on before connect, so events arriving early are also recorded. An event
            // with no arguments is stored with an empty payload.
            for (String event : new String[]{"message", "join", "joined", "created", "full", "PeerExited", "exit", "nPeers"}) {
                socket.on(event, args -> heard.add(event + " " + (args.length > 0 ? args[0] : "")));
            }
            socket.connect();
            // The operator joins the room as userId. The server replies through the join, joined,
            // created or full events recorded above.
            socket.emit("createOrJoin", new JSONObject().put("userId", userId).put("room", room));
        }

        public void say(Object msg) throws Exception {
            // Every say goes out as a message event wrapping the sender's userId and msg, whether
            // msg is text or JSON.
            socket.emit("message", new JSONObject().put("userId", userId).put("msg", msg));
        }

        public void sendTo(long who, JSONObject message) throws Exception {
            // message_to addresses one peer by who, here the phone's 102, with the sender's id.
            socket.emit("message_to", new JSONObject().put("sender", userId).put("who", who).put("message", message));
        }

        /** Waits until the operator has heard something containing the text. */
        public String hears(String text) {
            await(() -> heard.stream().anyMatch(h -> h.contains(text)));
            // The first matching entry is returned, even if a newer one also matches. That is why
            // tests clear heard before waiting for a repeated event.
            return heard.stream().filter(h -> h.contains(text)).findFirst().get();
        }

        public void leave() {
            socket.disconnect();
        }
    }
}
