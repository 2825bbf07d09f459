/*
 * Runs a WebRTC video call between this device and up to four remote peers, and carries out
 * biometric capture steps during the call when SignalingHandler callbacks ask for them. onCreate
 * sets up the UI and connects to signaling, sometimes after fetching a token over REST. It then
 * builds one PeerConnectionFactory, a camera capturer and the local audio and video tracks.
 * attemptToStart, doCall, sendAnswer and the answer and ICE handlers create and negotiate one
 * PeerConnection per peer slot; that slot index ties together peerConnections, remoteVideoTracks
 * and the remotes renderers. Capture requests either start signature, fingerprint or photo
 * activities, whose results return through onActivityResult, or switch cameras and grab a frame
 * from remote renderer 0. handleUserPhoto, restartVideo and switchScreens tear down and rebuild
 * mediaStream, localVideoTrack and videoSource, so these fields are replaced during a call and
 * must be re-added to each open connection.
 */
package pt.opensoft.biocid.videoconference.videoconference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.room.Room;

import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionDependencies;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.collection.fingerprint.FingerprintActivity;
import pt.opensoft.biocid.collection.photo.PhotoActivity;
import pt.opensoft.biocid.collection.signature.SignatureVideoActivity;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.mainmenu.MainMenuActivity;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.utils.TransferData;
import pt.opensoft.biocid.videoconference.features.PhotoFeedbackFragment;
import pt.opensoft.biocid.videoconference.features.ProgressFragment;
import pt.opensoft.biocid.videoconference.features.TokenDialogActivity;
import pt.opensoft.biocid.videoconference.handlers.SignalingHandler;
import pt.opensoft.biocid.videoconference.observers.MyPeerConnectionObserver;
import pt.opensoft.biocid.videoconference.observers.MySdpObserver;
import pt.opensoft.biocid.videoconference.utilities.CameraUtils;
import pt.opensoft.biocid.videoconference.utilities.NetworkChangeReceiver;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import pt.opensoft.biocid.widgets.OvalView;
import pt.opensoft.biocid.widgets.RectangleView;

public class VideoConferenceActivity extends AppCompatActivity implements View.OnClickListener, SignalingHandler.SignalingInterface, NetworkChangeReceiver.NetworkChange {

    /**
     * Receiver that moves call audio between the speakerphone and a plugged headset; its logic is
     * in SoundIntentReceiver at the end of the class.
     */
    private SoundIntentReceiver soundIntentReciever;
    private static final String TAG = VideoConferenceActivity.class.getName();
    private FloatingActionButton end;
    private SurfaceViewRenderer localView;
    private OvalView ovalView;
    private RectangleView rectangleView;
    private String signalingServer;
    private String roomName;
    /**
     * isAuthentication comes from the "Authentication" extra and controls whether userJson is
     * parsed, whether the back button works and whether a hangup returns to MainMenuActivity.
     * iDisconnected is set by disconnected().
     */
    private boolean isAuthentication, iDisconnected;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper textureHelper;
    private MediaStream mediaStream;
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Replaced in onCreate by a fixed-size list of four nulls. Index = peer slot pos, the same
     * index used by remotes and remoteVideoTracks; set() works on it, but add() or remove() would
     * throw UnsupportedOperationException.
     */
    private List<PeerConnection> peerConnections = new ArrayList<>(4);
    private List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
    /**
     * Replaced by a second EglBase.create() in onCreate; every renderer, codec factory and texture
     * helper uses the context of that second instance.
     */
    private EglBase rootEglBase = EglBase.create();
    /**
     * Origin code from the "from" extra, compared against Constants.MAIN_MENU_ACTIVITY and
     * Constants.AUTHENTICATION_QUEUE; it is 0 when the extra is missing.
     */
    private int fromActivity;
    private AudioSource audioSource;
    private AlertDialog dialog, employeeDisconnected;
    private VideoSource videoSource;
    /**
     * Remote video track per slot, filled by receivedRemoteStream. prepareInterface and
     * switchScreens read it to move tracks between renderers.
     */
    private List<VideoTrack> remoteVideoTracks = new ArrayList<>(4);
    private long userId; //user id para api
    private long vcId; //vc id para api
    private JSONObject userJson;
    private BiometricDatabase database;

    private MediaConstraints audioConstraints;
    /**
     * Set only on the UI thread by authSuccess; cleared by cancelAuthenticationProcess and
     * onBackPressed. hangupHandler reads it to choose the result code.
     */
    private boolean authSuccessful = false;
    /**
     * Room size and this device's position, both delivered by signaling through setNumberPeers and
     * setPos. attemptToStart uses them to decide who sends the offer, and peerExited uses them to
     * map a departing peer to a slot.
     */
    private int numPeers, myPos;
    private TextView instructions;
    /**
     * One of "FaceAuth", "ID_DOCUMENT_FRONT" or "ID_DOCUMENT_BACK". It picks the ProgressFragment
     * variant and the overlay in displayInterface, and decides which overlay removeInterface
     * hides.
     */
    private String currentFeature;
    private long employeeId;
    /**
     * Counts ID-document UI launches. Both the front and back handlers raise it, and
     * backIdInterface switches cameras only once it has reached 2.
     */
    private int docCounter;
    private boolean finished = false;
    /**
     * Slot indexes freed by peerExited. When the same slot is filled again, attemptToStart may
     * send an offer for it even from positions that normally only answer.
     */
    private List<Integer> reconnected = new ArrayList<>();
    /**
     * Renderers in slot order: index 0 is remote_view1Grid and indexes 1 to 3 are remote_view2 to
     * remote_view4. The list is set to null in onDestroy.
     */
    private List<SurfaceViewRenderer> remotes = new ArrayList<>(4);
    /**
     * True only when the end-call button started the hangup; it stops hangupHandler from setting
     * REQUEST_CODE_AUTHENTICATION_CANCELED.
     */
    private boolean selfHangup = false;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Set by setReconn. Once true, it turns off the attemptToStart clause that lets middle
     * positions send offers to higher slots.
     */
    private boolean reconn = false;
    private boolean hangup;

    private int cameraFps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Permite ao user ouvir o audio em um headset
        soundIntentReciever = new SoundIntentReceiver();
        registerReceiver(soundIntentReciever, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // Registered for connectivity broadcasts with this activity as its NetworkChange callback;
        // onDestroy unregisters it.
        networkChangeReceiver = new NetworkChangeReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);


        // Lets the call screen appear over the lock screen, wake the display and keep it on for
        // the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_videocall);

        //Verifica se é esta activity vem de uma autenticação
        isAuthentication = getIntent().getBooleanExtra("Authentication", false);
        // Missing extras fall back to 0, so vcId and userId are 0 when the caller does not send
        // them.
        fromActivity = getIntent().getIntExtra("from", 0);
        vcId = getIntent().getLongExtra("vcId", 0);
        //Verifica o id do utilizador
        userId = getIntent().getLongExtra("userId", 0);

        //Vai buscar o servidor da room ao ficheiro asset
        try {
            // If the asset property cannot be read, the exception is only logged and
            // signalingServer stays null for the later connectToServer call.
            signalingServer = Utils.getProperty("signaling_server", this);
        } catch (IOException e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }

        roomName = getIntent().getStringExtra("room");


        //Inicializa os varios componentes de interface
        end = findViewById(R.id.end_call);
        localView = findViewById(R.id.local_view);
        ovalView = findViewById(R.id.oval_view);
        rectangleView = findViewById(R.id.rectangle);

        // Fixed four-entry lists, matching the four renderers added to remotes just below and the
        // pos <= 3 check in createPeerConnection.
        peerConnections = Arrays.asList(null, null, null, null);
        remoteVideoTracks = Arrays.asList(null, null, null, null);

        //Seta visibilidade e listener
        end.setEnabled(true);
        end.setOnClickListener(this);

        // Order matters: renderer i displays the remote track of peerConnections slot i.
        remotes.add(findViewById(R.id.remote_view1Grid));
        remotes.add(findViewById(R.id.remote_view2));
        remotes.add(findViewById(R.id.remote_view3));
        remotes.add(findViewById(R.id.remote_view4));

        //Seta as margens do video
        setVideoMargin(findViewById(R.id.remote_view2));
        setVideoMargin(findViewById(R.id.remote_view3));
        setVideoMargin(findViewById(R.id.remote_view4));


        //Conecta-se ao servidor de signaciling
        try {
            // A signaling token is fetched here only for callers other than the main menu and the
            // authentication queue; for those two, onCreate skips both the token request and
            // connectToServer.
            if (fromActivity != Constants.MAIN_MENU_ACTIVITY && fromActivity != Constants.AUTHENTICATION_QUEUE) {
                // This local variable shadows the field but reads the same extra, so the value the
                // request and the callback capture matches the field.
                long userId = getIntent().getLongExtra("userId", 0);
                BiocidRestClient.get(this, Utils.getProperty("api_base", this) + "video-conference/signaling-token?userId=" + userId, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            String token = result.getString("token");
                            // The connection starts only after the REST response supplies the
                            // token; the "group"/"internet" message is emitted right after on the
                            // same handler.
                            SignalingHandler.getInstance().connectToServer(signalingServer, userId, token);
                            try {
                                SignalingHandler.getInstance().emit("message", new
                                        JSONObject().put("type", "group").put("data", "internet"));
                            } catch (JSONException e) {
                                Log.e(TAG, "onCreate: ", e);
                            }

                        } catch (JSONException e) {
                            Log.w(TAG, Objects.requireNonNull(e.getLocalizedMessage()));

                        }
                    }

                    @Override
                    public void onSuccessResponse(JSONArray result) {

                    }

                    @Override
                    public void onError(VolleyError error) {
                        Toast.makeText(VideoConferenceActivity.this, "Erro no serviço externo BIOCID", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (IOException e) {
            Log.e(TAG, "Erro ao ler propriedade");
        }


        // The Volley request above is asynchronous and its callback runs later. For the token
        // path, this check therefore only reflects a connection made before onCreate, and the
        // toast is shown but onCreate carries on.
        if (!SignalingHandler.getInstance().isSignalingInitialized()) {
            Toast.makeText(this, "Erro ao ligar ao servidor de videoconferência, por favor tente novamente mais tarde", Toast.LENGTH_LONG).show();
        }

        // Passes this activity, the room, the user id and the application context to the
        // SignalingHandler singleton.
        SignalingHandler.getInstance().initializeHandler(this, roomName, userId, this.getApplicationContext());
        if (isAuthentication) {
            String temp = getIntent().getStringExtra("USER_DATA_JSON");
            if (temp != null) {
                try {
                    userJson = new JSONObject(temp);
                } catch (JSONException e) {
                    Log.e(TAG, "onCreate: ", e);
                }
            }
        }

        //Cria a EGLBase que contem do EGL Context para o video
        rootEglBase = EglBase.create();
        //Inicia ambas as views
        localView.init(rootEglBase.getEglBaseContext(), null);
        // The local renderer is placed on top of the remote renderers (media overlay); the remote
        // ones are set without the overlay in the loop below. The local view is mirrored and uses
        // the hardware scaler.
        localView.setZOrderMediaOverlay(true);
        localView.setEnableHardwareScaler(true);
        localView.setMirror(true);
        for (SurfaceViewRenderer remote : remotes) {
            remote.init(rootEglBase.getEglBaseContext(), null);
            remote.setZOrderMediaOverlay(false);
            remote.setEnableHardwareScaler(true);
            remote.setMirror(true);
        }

        //Cria "fabrica" para criar PeerConnections
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(this).
                        setFieldTrials("WebRTC-H264HighProfile/Enabled/").
                        createInitializationOptions());
        // The static initialize call above enables H.264 High Profile through a field trial; the
        // factory built below uses default options.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // The boolean arguments turn off the Intel VP8 encoder and turn on H.264 High Profile. The
        // encoder and decoder factories share rootEglBase's context so that they can work on
        // texture frames.
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                rootEglBase.getEglBaseContext(), false,
                true);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());

        peerConnectionFactory = PeerConnectionFactory.builder().
                setOptions(options).
                setVideoEncoderFactory(encoderFactory).
                setVideoDecoderFactory(decoderFactory).
                createPeerConnectionFactory();


        // cameraFps is used for every startCapture in this class, at 480x858 here and in
        // restartVideo and at 720x1280 in switchScreens.
        cameraFps = 30;
        // Camera2 is used when the device supports it, otherwise Camera1 with capture-to-texture
        // on. The true argument selects the front camera, as in createVideoCapturer.
        if (CameraUtils.supportsCamera2(this)) {
            videoCapturer = CameraUtils.createCameraCapturer(new Camera2Enumerator(this), true);
        } else {
            videoCapturer = CameraUtils.createCameraCapturer(new Camera1Enumerator(true), true);
        }

        // Capture starts only when a capturer was found; without one, videoSource and
        // textureHelper keep their null defaults.
        if (videoCapturer != null) {
            videoSource = peerConnectionFactory.createVideoSource(false);
            textureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), rootEglBase.getEglBaseContext());
            videoCapturer.initialize(textureHelper, this, videoSource.getCapturerObserver());
            videoCapturer.startCapture(480, 858, cameraFps);
        }

        //Cria track de video associada à fonte de video criada acima
        localVideoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
        // Track ids "100" (video) and "101" (audio) and stream id "102" are used again each time
        // these objects are rebuilt, so peers always see the same ids.
        localVideoTrack.setEnabled(true);

        //Cria track de audio
        audioConstraints = new MediaConstraints();
        // Kept in a field because handleUserPhoto builds a new AudioSource from the same
        // constraints. The goog* options here are off, while the WebRtcAudioUtils calls below turn
        // on the WebRTC-based echo canceller, noise suppressor and gain control.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("channelCount", "2"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("latency", "0"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("sampleRate", "48000"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("sampleSize", "16"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("volume", "1.0"));

        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
        localAudioTrack.setEnabled(true);
        // Mostrar video local
        localView.setVisibility(View.VISIBLE);
        // The local preview starts as soon as the track exists, before any peer connects.
        localVideoTrack.addSink(localView);

        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);

        // The spinner stays up until receivedRemoteStream hides it when the first remote stream
        // arrives.
        findViewById(R.id.vcProgressBar).setVisibility(View.VISIBLE);

    }

    /**
     * Adds the same audio-related keys to SDP constraints. doCall and reconnected use it so that
     * normal offers and ICE-restart offers carry identical options.
     */
    private void addConstraints(MediaConstraints sdpMediaConstraints) {
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googLeakyBucket", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("channelCount", "2"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("latency", "0"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("sampleRate", "48000"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("sampleSize", "16"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("volume", "1.0"));
    }


    /**
     * Listener que faz com o que o botao de terminar chamada funcione
     *
     * @param view botao
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.end_call) {
            // Setting the flag before the hangup means hangupHandler does not set the
            // authentication-cancelled result for a user-initiated end.
            selfHangup = true;
            hangupHandler("Mobile");
        }
    }

    /**
     * Define as margins do video
     *
     * @param video video a definir as margens
     */
    public void setVideoMargin(SurfaceViewRenderer video) {
        ViewGroup.MarginLayoutParams remoteParams = (ViewGroup.MarginLayoutParams) video.getLayoutParams();
        float density = this.
                getApplicationContext().
                getResources().
                getDisplayMetrics().
                density;
        // Converts 20 dp to pixels; for example, density 2.0 gives Math.round(40.0) = 40 px on
        // each side. The view's existing params object is changed directly.
        int margin = Math.round(20.0f * density);
        remoteParams.setMargins(margin, margin, margin, margin);
    }

    /**
     * Zero margins let a remote renderer fill its area; switchScreens uses this when it moves to
     * the rear camera.
     */
    public void remoteVideoMargins(SurfaceViewRenderer video) {
        ViewGroup.MarginLayoutParams remoteParams = (ViewGroup.MarginLayoutParams) video.getLayoutParams();
        remoteParams.setMargins(0, 0, 0, 0);
    }

    /**
     * Handler que recebe interação do utilizador para desligar a chamada
     *
     * @param messageType mensagem do geral
     */
    private void hangupHandler(String messageType) {
        // Marks the hangup; no code shown in this class reads the flag.
        hangup = true;


        // "PluginHangup" means the other side ended the call, so nothing is sent back. Any other
        // type tells the peers "MobileHangup" and emits "exit" with vcId.
        if (!messageType.equals("PluginHangup")) {
            /*Se o cliente/utilizador for quem saiu da videoconferência é enviada a mesma mensagem de desconexão para o funcionário*/
            SignalingHandler.getInstance().sendMessage("MobileHangup");
            SignalingHandler.getInstance().emit("exit", vcId);
            // Only a non-authentication call started from the main menu opens MainMenuActivity
            // again before finishing.
            if (!isAuthentication) {
                if (fromActivity == Constants.MAIN_MENU_ACTIVITY) {
                    startActivity(new Intent(this, MainMenuActivity.class));
                }
            }
        }
        // Without an authentication success, a hangup not started by the end button finishes with
        // REQUEST_CODE_AUTHENTICATION_CANCELED.
        if (!authSuccessful) {
            if (!selfHangup) {
                setResult(Constants.REQUEST_CODE_AUTHENTICATION_CANCELED);
            }
            finish();
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Signaling may call this off the main thread, so the hangup is posted to the UI thread and
     * tagged as remote-initiated.
     */
    @Override
    public void hangup() {
        runOnUiThread(() -> hangupHandler("PluginHangup"));
    }


    /**
     * Seta a autenticação do user, aumenta o nivel de segurança do user
     */
    private void setUserAuthentication() {
        // Opens the Room database with the 1-to-2 migration. The field keeps it so that onDestroy
        // can close it.
        database = Room.databaseBuilder(getApplicationContext(),
                BiometricDatabase.class, "biometric_database").addMigrations(Utils.MIGRATION_1_2).build();
        // The read-modify-write of the local user runs on a background thread because Room refuses
        // main-thread queries by default. RESULT_OK is set without waiting for it to finish.
        new Thread(() -> {
            User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
            user.setAuthenticated(true);
            database.userDao().updateUser(user);
        }).start();
        setResult(RESULT_OK);
    }

    /**
     * Atualiza as views de video, consoante o tipo de video
     *
     * @param multiConference true para reduzir a vista local, false para a repor
     */
    private void updateVideoViews(boolean multiConference) {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        runOnUiThread(() -> {

            ViewGroup.LayoutParams params = localView.getLayoutParams();
            if (multiConference) {
                // Converts 125 units at 160 dpi into pixels using horizontal dpi; for example,
                // xdpi 320 gives 320 / 160 * 125 = 250 px, used for both width and height.
                params.height = Math.round(displayMetrics.xdpi / 160 * 125);
                params.width = Math.round(displayMetrics.xdpi / 160 * 125);
            } else {
                // Restoring uses brand-new wrap-content FrameLayout params, so any margins or
                // gravity the view had from the layout are not carried over.
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            localView.setLayoutParams(params);
        });
    }

    /**
     * Handler recebe oferta de ligação
     *
     * @param message mensagem tipo offer
     */
    @Override
    public void onOfferReceivedHandler(String socketId, int pos, JSONObject message) {
        runOnUiThread(() -> {
            // A receiving side that has not started, or a pos outside the list, first creates the
            // slot's connection. runOnUiThread runs at once because this code is already on the UI
            // thread, so the slot is filled before get(pos) below.
            if ((!SignalingHandler.getInstance().isInitiator && !SignalingHandler.getInstance().hasStarted) || pos >= peerConnections.size()) {
                attemptToStart(socketId, pos);
            }
            try {
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.OFFER, message.getString("sdp"));
                PeerConnection conn = peerConnections.get(pos);
                conn.setRemoteDescription(new MySdpObserver(), sdp);

                // Setting the remote offer first is what allows createAnswer to succeed on this
                // connection.
                sendAnswer(pos);
                updateVideoViews(true);
            } catch (JSONException e) {
                Log.e(TAG, "onOfferReceivedHandler: ", e);
            }

        });
    }

    /**
     * Creates the SDP answer for slot ligacao, sets it as local description and sends it to that
     * slot's peer through "message_to".
     */
    private void sendAnswer(int ligacao) {
        //Mandar resposta
        peerConnections.get(ligacao).createAnswer(new MySdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                peerConnections.get(ligacao).setLocalDescription(new MySdpObserver(), sessionDescription);
                // A peer id made only of digits is sent as a JSON number, and any other id as a
                // string; for example "42" becomes 42L and "web-1" stays "web-1". doCall applies
                // the same rule.
                String who = peerConnections.get(ligacao).getUserIdInterveniente();
                Object destination = who;
                Long destinationLong = null;
                try {
                    destinationLong = Long.parseLong(who);
                } catch (NumberFormatException ignored) {

                }
                JSONObject message = new JSONObject();
                try {
                    message.put("sender", userId);
                    message.put("who", destinationLong != null ? destinationLong : destination);
                    JSONObject sdp = new JSONObject();
                    sdp.put("type", sessionDescription.type.canonicalForm());
                    sdp.put("sdp", sessionDescription.description);
                    message.put("message", sdp);

                } catch (JSONException e) {
                    Log.e(TAG, "Error sending answer");
                }
                SignalingHandler.getInstance().emit("message_to", message);
            }
        }, new MediaConstraints());
    }

    /**
     * Handler separa infromação do handleMessage relativo a informação sobre respostas
     *
     * @param message mensagem tipo resposta
     */
    @Override
    public void onAnswerReceivedHandler(int pos, JSONObject message) {
        // Completes the offer that doCall made for this slot. The local view is then reduced to
        // the small multi-party size.
        try {
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.ANSWER, message.getString("sdp"));
            PeerConnection conn = peerConnections.get(pos);
            conn.setRemoteDescription(new MySdpObserver(), sdp);
            updateVideoViews(true);

        } catch (JSONException e) {
            Log.e(TAG, "onAnswerReceivedHandler: ", e);
        }

    }

    /**
     * Handler separa infromação do handleMessage relativo a informção sobre IceCandidates
     *
     * @param message message IceCandidate
     */
    @Override
    public void onIceCandidateHandler(int pos, JSONObject message) {
        // Candidates that arrive for an empty slot, such as one cleared by peerExited, are
        // dropped.
        if (peerConnections.get(pos) != null) {
            try {
                // Maps signaling fields to the WebRTC constructor: "id" is sdpMid, "label" is
                // sdpMLineIndex and "candidate" is the SDP line.
                IceCandidate ice = new IceCandidate(
                        message.getString("id"), message.getInt("label"),
                        message.getString("candidate"));
                peerConnections.get(pos).addIceCandidate(ice);
            } catch (JSONException e) {
                Log.e(TAG, "onIceCandidateHandler: ", e);
            }

        }
    }

    /**
     * Se todas as condições estiverem criadas inicia a chamada
     */
    @Override
    public void attemptToStart(String who, int pos) {
        runOnUiThread(() -> {
            // Acts only when the slot has no connection yet, so calling this again for a filled
            // slot does nothing.
            if (peerConnections.size() == 0 || pos >= peerConnections.size() || peerConnections.get(pos) == null) {
                PeerConnection peerConnection;
                try {
                    peerConnection = createPeerConnection(who, pos);
                    if (peerConnection == null) {
                        Log.e(TAG, "peer conn null");
                        return;
                    }
                    Log.e(TAG, "criada peerconnection " + pos + " na pos: " + peerConnection.getPos() + " com o user interveniente: " + peerConnection.getUserIdInterveniente());
                    // Each new connection gets a fresh local stream built around the shared audio
                    // and video tracks. mediaStream then points at this newest stream.
                    mediaStream = peerConnectionFactory.createLocalMediaStream("102");
                    mediaStream.addTrack(localAudioTrack);
                    mediaStream.addTrack(localVideoTrack);
                    peerConnection.addStream(mediaStream);
                    // hasStarted is set just before the test, so the hasStarted terms below always
                    // hold.
                    if (localVideoTrack != null && localAudioTrack != null && SignalingHandler.getInstance().isChannelReady) {
                        SignalingHandler.getInstance().hasStarted = true;
                        // Offers are sent by the initiator, or in a room of more than two.
                        // Example: numPeers 3, myPos 1, pos 1, reconn false satisfies the second
                        // clause, so doCall runs. With myPos 2 the same clause fails, because
                        // myPos must be below numPeers - 1, and this side waits for an offer
                        // unless pos is in reconnected.
                        if (SignalingHandler.getInstance().isInitiator || (pos > 0 && myPos >= 1 && SignalingHandler.getInstance().hasStarted && numPeers > 2 && myPos < numPeers - 1 && !reconn)
                                || (pos == 0 && myPos >= 1 && SignalingHandler.getInstance().hasStarted && numPeers > 2 && myPos <= numPeers - 1 && reconnected.contains(pos)) ||
                                (pos > 0 && myPos >= 0 && SignalingHandler.getInstance().hasStarted && numPeers > 2 && reconnected.contains(pos))) {
                            doCall(pos);
                        }
                    }


                } catch (IOException e) {
                    Log.d(TAG, String.valueOf(e.getMessage()));
                }
            }
        });
    }


    /**
     * Handler que lida com o token para a autenticação
     *
     * @param token token da autenticação
     */
    @Override
    public void tokenHandler(String token) {
        // Shows the authentication token received from signaling in its own dialog activity.
        Intent i = new Intent(this, TokenDialogActivity.class);
        i.putExtra("Token", token);
        startActivity(i);
    }

    /**
     * Handler único para que seja possivel enviar a imagem responsável pela assinatura, visualizado pelo comercial
     */
    @Override
    public void handleSignature() {
        // The result comes back in onActivityResult under Constants.SIGNATURE_VIDEO, where the
        // image is read from TransferData.
        Intent intent = new Intent(this, SignatureVideoActivity.class);
        startActivityForResult(intent, Constants.SIGNATURE_VIDEO);
    }

    /**
     * Handler responsável por pedir para tirar a foto do dedo esquerdo
     */
    @Override
    public void handleLeftFinger() {
        Intent intent = new Intent(this, FingerprintActivity.class);
        // The request code goes both as an extra and as the result code, so FingerprintActivity
        // knows which hand to capture.
        intent.putExtra("REQUEST_CODE", Constants.LEFT_FINGER_VIDEO);
        startActivityForResult(intent, Constants.LEFT_FINGER_VIDEO);
    }

    /**
     * Handler responsável por pedir para tirar a foto do dedo direito
     */
    @Override
    public void handleRightFinger() {
        Intent intent = new Intent(this, FingerprintActivity.class);
        intent.putExtra("REQUEST_CODE", Constants.RIGHT_FINGER_VIDEO);
        startActivityForResult(intent, Constants.RIGHT_FINGER_VIDEO);
    }

    /**
     * Handler responsável por pedir para tirar a foto do user
     */
    @Override
    public void handleUserPhoto() throws InterruptedException {
        // Removes the current stream from every open connection and then disposes it, along with
        // the video source.
        for (PeerConnection p : peerConnections) {
            if (p != null) {
                p.removeStream(mediaStream);
            }
        }
        mediaStream.removeTrack(localVideoTrack);
        mediaStream.dispose();
        localVideoTrack.removeSink(localView);
        videoSource.dispose();
        // Builds a new audio-only stream from a new audio source so that peers keep hearing the
        // user while there is no video. restartVideo later adds a video track to this stream.
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        mediaStream = peerConnectionFactory.createLocalMediaStream("102");
        localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
        localAudioTrack.setEnabled(true);
        mediaStream.addTrack(localAudioTrack);
        for (PeerConnection p : peerConnections) {
            if (p != null) {
                p.addStream(mediaStream);
            }
        }
        // Capture stops and localView is released before PhotoActivity starts; restartVideo sets
        // both up again when the result returns.
        videoCapturer.stopCapture();
        localView.release();
        rootEglBase.detachCurrent();
        Intent intent = new Intent(this, PhotoActivity.class);
        intent.putExtra("PHOTO_VIDEO", true);
        startActivityForResult(intent, Constants.VIDEO_USER_PHOTO);
    }

    /**
     * Handler responsável por enviar os dados do user para o web app
     */
    @Override
    public void handleUserData() {
        JSONObject message = new JSONObject();
        try {
            String value;
            // In authentication mode the name comes from the USER_DATA_JSON extra parsed in
            // onCreate; otherwise the literal "Default" is sent.
            if (isAuthentication) {
                value = userJson.getString("firstName") + " " + userJson.getString("lastName");
            } else {
                value = "Default";
            }
            message.put("type", "userData");
            message.put("value", value);

        } catch (JSONException e) {
            Log.e(TAG, "handleUserData: ", e);
        }
        SignalingHandler.getInstance().sendMessageWithUserId(message);
    }

    /**
     * Handler responsável por tratar do erro de ligação ao servidor de signaling
     */
    @Override
    public void connectionFailed() {
        runOnUiThread(() -> Toast.makeText(this, R.string.server_down, Toast.LENGTH_LONG).show());
    }

    /**
     * args[0] must be an Integer, because the cast unboxes it and any other type throws
     * ClassCastException. The same holds for setPos.
     */
    @Override
    public void setNumberPeers(Object[] args) {
        this.numPeers = (int) args[0];
    }

    @Override
    public void setPos(Object[] args) {
        this.myPos = (int) args[0];
    }

    @Override
    public void peerExited(int pos) {
        // Maps the departing peer's room position to a local slot, unless this device is last
        // (myPos == numPeers - 1). For example, myPos 1, numPeers 3, pos 2 goes to slot 1, while
        // myPos 0, numPeers 3, pos 1 goes to slot 0.
        if (myPos != numPeers - 1) {
            if (!(pos > 1 || myPos < pos) || pos == 0) {
                pos = 0;
            } else {
                pos--;
            }
        }

        // Recording the slot lets attemptToStart send a new offer for it when that peer rejoins.
        reconnected.add(pos);
        if (peerConnections != null && peerConnections.get(pos) != null) {
            peerConnections.get(pos).close();
            peerConnections.set(pos, null);
        }
        // remotes becomes null in onDestroy, so this check covers exits reported after the
        // activity is gone.
        if (remotes != null) {
            SurfaceViewRenderer renderer = remotes.get(pos);
            runOnUiThread(() -> renderer.setVisibility(View.GONE));
        }
    }

    /**
     * Tells the web side through signaling that the photo upload finished.
     */
    @Override
    public void handlePhotoSent() {
        runOnUiThread(() -> SignalingHandler.getInstance().sendMessageWithUserId("PHOTO_SENT"));
    }

    /**
     * The flag is written on the UI thread, the same thread on which hangupHandler reads it.
     */
    @Override
    public void authSuccess() {
        runOnUiThread(() -> {
            Log.w(TAG, "auth success");
            authSuccessful = true;
        });
    }

    @Override
    public void removeInterface() {
        runOnUiThread(() -> {
            // Ends the current capture step: the progress fragment is scheduled for removal, the
            // front camera is restored and the web side is told with "REMOVED_UI".
            ProgressFragment progressFragment = (ProgressFragment) getSupportFragmentManager().findFragmentByTag("progressFrag");
            if (progressFragment != null) {
                removeInterface(progressFragment);
            }
            try {
                switchScreens(true);
            } catch (InterruptedException e) {
                Log.e(TAG, "Error removing interface");
            }
            SignalingHandler.getInstance().sendMessageWithUserId("REMOVED_UI");
        });
    }

    /**
     * Marca que a chamada está a ser reconectada
     */
    @Override
    public void setReconn() {
        reconn = true;
    }

    @Override
    public void setEmployee(long employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * Handler para quando a sala está cheia
     */
    @Override
    public void fullRoom() {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be dismissed without its button, and OK only finishes the
            // activity; no hangup or "exit" message is sent.
            builder.setMessage(R.string.full_room).setCancelable(false).setPositiveButton("Ok", (dialog, id) -> finish());
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    /**
     * Metodo responsável por tratart do resultado das varias interfaces lancadas, como assinatura, fingerprints, foto e outros para conseguir criar as string
     * necessárias de base64
     *
     * @param requestCode código de pedido para identificar a interface
     * @param resultCode  resultado da interface
     * @param data        dados Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The four success branches run only when a result Intent was returned. A cancelled user
        // photo is handled below whether or not data is present.
        if (data != null) {
            if (requestCode == Constants.SIGNATURE_VIDEO && resultCode == RESULT_OK) {
                JSONObject message = new JSONObject();
                try {
                    // The signature image travels through TransferData under "SIGNATURE_IMAGE" and
                    // is sent as Base64 with line breaks (DEFAULT flag).
                    byte[] signature = TransferData.get(this, "SIGNATURE_IMAGE");
                    String base64Signature = Base64.encodeToString(signature, Base64.DEFAULT);
                    message.put("userId", userId);
                    message.put("type", "signaturePhoto");
                    message.put("value", base64Signature);

                } catch (JSONException | IOException e) {
                    Log.e(TAG, "onActivityResult: ", e);
                }
                SignalingHandler.getInstance().sendMessageWithUserId(message);
            } else if (requestCode == Constants.LEFT_FINGER_VIDEO && resultCode == RESULT_OK) {
                // The fingerprint branches send only userId and a type marker, with no image
                // value.
                JSONObject message = new JSONObject();
                try {
                    message.put("userId", userId);
                    message.put("type", "leftFingerPhoto");
                } catch (JSONException e) {
                    Log.e(TAG, "onActivityResult: ", e);
                }
                SignalingHandler.getInstance().sendMessageWithUserId(message);

            } else if (requestCode == Constants.RIGHT_FINGER_VIDEO && resultCode == RESULT_OK) {
                JSONObject message = new JSONObject();
                try {
                    message.put("userId", userId);
                    message.put("type", "rightFingerPhoto");
                } catch (JSONException e) {
                    Log.e(TAG, "onActivityResult: ", e);
                }
                SignalingHandler.getInstance().sendMessageWithUserId(message);

            } else if (requestCode == Constants.VIDEO_USER_PHOTO && resultCode == RESULT_OK) {

                try {
                    // Video is rebuilt before the photo bytes are read, so a failure to read or
                    // encode the photo still leaves the call with video.
                    restartVideo();
                    byte[] fileBytes = TransferData.get(this, "USER_PHOTO_VIDEO");
                    String encodedFile = Base64.encodeToString(fileBytes, Base64.DEFAULT);
                    JSONObject message = new JSONObject();
                    message.put("userId", userId);
                    message.put("type", "userPhoto");
                    message.put("value", encodedFile);
                    SignalingHandler.getInstance().sendMessageWithUserId(message);
                } catch (JSONException | IOException e) {
                    Log.e(TAG, "onActivityResult: ", e);
                }
            }
        }
        // A cancelled photo capture must also rebuild the video that handleUserPhoto tore down.
        if (requestCode == Constants.VIDEO_USER_PHOTO && resultCode == RESULT_CANCELED) {
            restartVideo();
        }
    }

    /**
     * Metodo que faz com que o video da chamada seja válido novamente, depois da chamada ter sido pausado aquando a utilização de outra interface (foto)
     */
    private void restartVideo() {
        // Rebuilds what handleUserPhoto tore down. videoCapturer was only stopped, so it is initialised again
        // with a new texture helper. localView needs init again because it was released.
        videoSource = peerConnectionFactory.createVideoSource(false);
        textureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), rootEglBase.getEglBaseContext());

        videoCapturer.initialize(textureHelper, this, videoSource.getCapturerObserver());
        videoCapturer.startCapture(480, 858, cameraFps);

        // Needed because handleUserPhoto called release() on localView; a released renderer must
        // be initialised again before it can draw.
        localView.init(rootEglBase.getEglBaseContext(), null);

        localVideoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
        localVideoTrack.setEnabled(true);
        // The stream that handleUserPhoto put on the peers still carries its audio track, so only
        // the video track joins it.
        mediaStream.addTrack(localVideoTrack);
        localVideoTrack.addSink(localView);
    }

    /**
     * Handler para iniciar a interface para validar a face do utilizador
     */
    @Override
    public void faceValidationHandler() {
        runOnUiThread(() -> {
            // currentFeature must be set first: initializeInterface passes it to
            // ProgressFragment.newInstance, and displayInterface switches on it.
            currentFeature = "FaceAuth";
            initializeInterface();
            prepareInterface();
            ProgressFragment progressFragment = (ProgressFragment) getSupportFragmentManager().findFragmentByTag("progressFrag");
            if (progressFragment != null) {
                displayInterface(progressFragment, instructions);
            }

        });
    }

    /**
     * Método que inicializa a interface de ecrã, dependendo da funcionalidade, haverá uma interface diferente
     */
    private void initializeInterface() {
        ProgressFragment progressFragment = ProgressFragment.newInstance(currentFeature);
        instructions = findViewById(R.id.instructions);
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().add(R.id.progress_container, progressFragment, "progressFrag").commitAllowingStateLoss();
        // Runs the add transaction at once so that callers can find "progressFrag" by tag right
        // after this returns.
        manager.executePendingTransactions();
    }

    /**
     * Método que troca as vistas: o video remoto passa para a vista local e o video local para as vistas remotas
     */
    private void prepareInterface() {
        // Routes the local camera to every renderer that holds a remote track, so renderer 0,
        // where takePhoto listens, shows this device's video.
        localVideoTrack.removeSink(localView);
        for (int i = 0; i < remotes.size(); i++) {
            if (remotes.get(i) != null && remoteVideoTracks.get(i) != null) {
                remoteVideoTracks.get(i).addSink(localView);
                remoteVideoTracks.get(i).removeSink(remotes.get(i));
                localVideoTrack.addSink(remotes.get(i));
            }
        }


        // localView is only hidden; its renderer stays initialised for switchScreens to use later.
        localView.setVisibility(View.INVISIBLE);
    }

    /**
     * Método que mostra a interface de ecrã consoante a fase de autenticação
     */
    private void displayInterface(ProgressFragment progressFragment, TextView instructions) {
        // Each case shows the matching overlay (oval for the face, rectangle for the document),
        // instructions and status; only FaceAuth also sends "FacePic" to the web side.
        switch (currentFeature) {
            case "FaceAuth":
                ovalView.setVisibility(View.VISIBLE);
                setInstructionsAndProgress(progressFragment, instructions, R.string.photo_oval_text, R.string.finding_face);
                SignalingHandler.getInstance().sendMessageWithUserId("FacePic");
                break;
            case "ID_DOCUMENT_FRONT":
                rectangleView.setVisibility(View.VISIBLE);
                progressFragment.setStatus(R.string.getting_face);
                setInstructionsAndProgress(progressFragment, instructions, R.string.align_id_front, R.string.waiting_id);

                break;
            case "ID_DOCUMENT_BACK":
                rectangleView.setVisibility(View.VISIBLE);
                setInstructionsAndProgress(progressFragment, instructions, R.string.align_id_back, R.string.waiting_id);

                break;
            default:
                Log.e(TAG, "displayInterface: Not supposed to enter this");
                break;
        }
    }

    /**
     * método que mostra as instruções e o progress bar do fragmento
     *
     * @param fragment      progress bar
     * @param textView      instruções
     * @param instructions  instruções vindos da string.xml
     * @param progressState progresso da operação
     */
    private void setInstructionsAndProgress(ProgressFragment fragment, TextView textView, int instructions, int progressState) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(instructions);
        // Instructions use 20 sp and elevation 10.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setElevation(10);
        fragment.setStatus(progressState);
    }

    /**
     * Método que manda a foto para o web app
     *
     * @param validationType tipo de validação a ser enviada (faceauth or id document)
     */
    @Override
    public void handlePhoto(String validationType) {
        runOnUiThread(() -> {
            ProgressFragment progressFragment = (ProgressFragment) getSupportFragmentManager().findFragmentByTag("progressFrag");
            if (progressFragment != null) {
                Log.d(TAG, "Type of validation: " + validationType);
                // takePhoto only registers a frame listener and sets statuses; the send_photo
                // status set next is what stays visible until a frame is captured.
                takePhoto(progressFragment, validationType);
                progressFragment.addProgress();
                progressFragment.setStatus(R.string.send_photo);
            }
        });
    }

    /**
     * Resposta da interação do comercial para quando é mandada uma foto do tipo documentos de identificação
     */
    @Override
    public void handlePhotoResponse() {
        runOnUiThread(() -> {
            // Only document steps show the confirmation dialog and go back to the front camera; a
            // face photo response is ignored here.
            if (!currentFeature.equals("FaceAuth")) {
                try {
                    displayAlertConfirmation();
                    switchScreens(true);

                } catch (InterruptedException e) {
                    Log.d(TAG, "Exception handlePhotoResponse: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Simple dialog confirming a document capture; OK just dismisses it.
     */
    private void displayAlertConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.document_success_title))
                .setMessage(getString(R.string.document_success_text))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Handler responsável por remover a interface depois de foto enviada e mostrar o status da interação para o utilizador
     */
    @Override
    public void photoSent() {
        runOnUiThread(() -> {
            ProgressFragment fragment = (ProgressFragment) getSupportFragmentManager().findFragmentByTag("progressFrag");
            if (fragment != null) {
                Log.d(TAG, "Photo was sent to the server");
                fragment.addProgress();
                fragment.setStatus(R.string.photo_sent);
            }
            // Called even when no fragment is found; removeInterface checks for null itself.
            removeInterface(fragment);
        });
    }


    /**
     * Remover a interface de ecrã depois de mostrar um status bar durante um tempo específico.
     * Método usado para mostrar ao utilizador que uma interação teve sucesso
     *
     * @param fragment fragmento que representa uma progress bar
     */
    private void removeInterface(ProgressFragment fragment) {
        // new Handler() uses the current thread's looper, which is the main thread for the callers
        // shown here. After 1 s the overlays are hidden and the progress fragment is replaced by
        // PhotoFeedbackFragment.
        new Handler().postDelayed(() -> {
            if (fragment != null) {
                instructions.setVisibility(View.INVISIBLE);
                if (currentFeature.equals("FaceAuth")) {
                    ovalView.setVisibility(View.GONE);
                } else {
                    rectangleView.setVisibility(View.GONE);
                }
                // Uses commitAllowingStateLoss because the delayed run may happen after the
                // activity state has been saved.
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                PhotoFeedbackFragment photoFeedbackFragment = new PhotoFeedbackFragment();
                getSupportFragmentManager().beginTransaction().add(photoFeedbackFragment, "FeedbackFrag").commitAllowingStateLoss();
                photoFeedbackFragment = (PhotoFeedbackFragment) getSupportFragmentManager().findFragmentByTag("FeedbackFrag");
                if (photoFeedbackFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(photoFeedbackFragment);
                }
            }
        }, 1000);

    }

    /**
     * Método que faz o Web App Plugin tirar uma foto à video stream do telemóvel.
     *
     * @param fragment       progress bar
     * @param typeValidation (ID_DOCUMENT_FRONT, ID_DOCUMENT_BACK, FaceAuth)
     */
    private void takePhoto(ProgressFragment fragment, String typeValidation) {
        if (typeValidation.equals("FaceAuth")) {
            fragment.setStatus(R.string.take_photo_face);
        } else {
            fragment.setStatus(R.string.photo_id);

        }
        // Scale 1 delivers a full-size bitmap of the next frame drawn on renderer 0, the view that
        // prepareInterface or switchScreens filled with local video.
        remotes.get(0).addFrameListener(new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                runOnUiThread(() -> {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    String encodedFile = Base64.encodeToString(byteArray, Base64.DEFAULT);

                    JSONObject message = new JSONObject();
                    try {
                        // Only document photos get a "type"; for FaceAuth the upload carries just
                        // "room" and "file".
                        if (typeValidation.equals("ID_DOCUMENT_FRONT")) {
                            message.put("type", "DOC_FRONT");
                        } else if (typeValidation.equals("ID_DOCUMENT_BACK")) {
                            message.put("type", "DOC_BACK");
                        }

                        message.put("room", roomName);
                        message.put("file", encodedFile);

                        SignalingHandler.getInstance().emit("PHOTO_UPLOAD", message);

                    } catch (JSONException e) {
                        Log.e(TAG, "onFrame: ", e);
                    }
                    // Removing the listener from inside the callback limits each takePhoto call to
                    // a single uploaded frame.
                    remotes.get(0).removeFrameListener(this);

                });

            }

        }, 1);
        // This status is set right away, before the frame is captured, and handlePhoto overwrites
        // it with send_photo.
        fragment.setStatus(R.string.photo_sent);
    }

    /**
     * Método para trocar entre a camera frontal e a camera traseira
     *
     * @param useFrontCamera true para usar a camera frontal, false para usar a camera traseira
     * @throws InterruptedException waiting for any changes
     */
    private void switchScreens(boolean useFrontCamera) throws InterruptedException {

        // Moving to the rear camera hides the local view and detaches remote tracks. Renderer 0
        // keeps its slot and is made full-size, while renderers 1 to 3 are hidden.
        if (!useFrontCamera) {
            localView.setVisibility(View.INVISIBLE);
            localVideoTrack.removeSink(localView);
            localView.clearImage();
            for (int i = 0; i < remotes.size(); i++) {
                if (remotes.get(i) != null && remotes.get(i).getVisibility() == View.VISIBLE && remoteVideoTracks.get(i) != null) {
                    remoteVideoTracks.get(i).removeSink(remotes.get(i));
                    remoteVideoMargins(remotes.get(i));
                    remotes.get(i).clearImage();
                    // Renderer 0 stays visible so that the rear-camera feed can be shown on it and
                    // captured by takePhoto.
                    if (i > 0) {
                        remotes.get(i).setVisibility(View.GONE);
                    }
                }
            }
        }
        // In both directions the stream, video source and capture are rebuilt, because
        // createVideoCapturer below replaces videoCapturer.
        for (PeerConnection p : peerConnections) {
            if (p != null) {
                p.removeStream(mediaStream);
            }
        }
        mediaStream.removeTrack(localVideoTrack);
        mediaStream.dispose();
        for (SurfaceViewRenderer r : remotes) {
            if (r != null && r.getVisibility() == View.VISIBLE) {
                localVideoTrack.removeSink(r);
                r.clearImage();
            }
        }
        // The old source and capture are stopped before createVideoCapturer replaces
        // videoCapturer, because the old capturer object is no longer reachable after that.
        videoSource.dispose();
        videoCapturer.stopCapture();
        textureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), rootEglBase.getEglBaseContext());
        // If no matching camera is found, videoCapturer is null. The block below is then skipped, and the
        // peers are left without a local stream.
        createVideoCapturer(useFrontCamera);
        for (SurfaceViewRenderer r : remotes) {
            if (r != null && r.getVisibility() == View.VISIBLE) {
                r.setEnableHardwareScaler(true);
                if (!useFrontCamera) {
                    r.setMirror(false);
                }
            }
        }
        if (useFrontCamera) {
            localView.setMirror(true);
        }
        if (videoCapturer != null) {
            videoSource = peerConnectionFactory.createVideoSource(false);
            textureHelper = SurfaceTextureHelper.create(Thread.currentThread().getName(), rootEglBase.getEglBaseContext());
            mediaStream = peerConnectionFactory.createLocalMediaStream("102");
            videoCapturer.initialize(textureHelper, this, videoSource.getCapturerObserver());
            // The rebuilt capture uses 720x1280, larger than the 480x858 of onCreate and
            // restartVideo, for both cameras.
            videoCapturer.startCapture(720, 1280, cameraFps);
            localVideoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
            localVideoTrack.setEnabled(true);
            // The audio track is recreated on the existing audioSource so that the new stream
            // carries both tracks again.
            localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
            localAudioTrack.setEnabled(true);
            mediaStream.addTrack(localVideoTrack);
            mediaStream.addTrack(localAudioTrack);

            for (PeerConnection p : peerConnections) {
                if (p != null) {
                    p.addStream(mediaStream);
                }
            }
            // Going back to the front camera returns each remote track to its renderer and the
            // local track to localView; rooms of two or more peers get the 20 dp margins again.
            if (useFrontCamera) {
                for (int i = 0; i < remotes.size(); i++) {
                    if (remotes.get(i) != null && remoteVideoTracks.get(i) != null) {
                        remoteVideoTracks.get(i).addSink(remotes.get(i));
                        remotes.get(i).setVisibility(View.VISIBLE);
                        if (numPeers >= 2) {
                            setVideoMargin(remotes.get(i));
                        }
                    }
                }
                localVideoTrack.addSink(localView);
                localView.setVisibility(View.VISIBLE);
            } else {
                // For the rear camera, the new local track is drawn on the renderers still
                // visible, which after the first block is at most renderer 0.
                for (SurfaceViewRenderer r : remotes) {
                    if (r != null && r.getVisibility() == View.VISIBLE) {
                        r.setVisibility(View.VISIBLE);
                        localVideoTrack.addSink(r);
                    }
                }
            }


        }
    }

    /**
     * Método que inicializa a interface de ecrã dos documentos de identificação. No caso o documento que o utilizador possui, não é importante, mas sim o tipo de documento
     */
    @Override
    public void idDocumentValidationHandler() {
        runOnUiThread(() -> {
            try {
                // Each front-document request counts toward docCounter and always switches to the
                // rear camera before showing the front UI.
                docCounter++;
                switchScreens(false);
                initializeIdInterface("ID_DOCUMENT_FRONT");
                SignalingHandler.getInstance().sendMessageWithUserId("ShowedFrontUI");

            } catch (InterruptedException e) {
                Log.d(TAG, "Exception idDocumentValidationHandler: " + e.getMessage());
            }


        });
    }

    /**
     * Método semelhante ao método idDocumentValidationHandler, no entanto este é para lançar a interface do doc de identificação back (lado de trás)
     */
    @Override
    public void backIdInterface() {
        runOnUiThread(() -> {
            try {
                // Example: after the first front request docCounter is 1, so this call does not
                // switch cameras and raises it to 2; the next front and back pair sees 3 and
                // switches.
                if (docCounter >= 2) {
                    switchScreens(false);
                }
                docCounter++;
                initializeIdInterface("ID_DOCUMENT_BACK");
                SignalingHandler.getInstance().sendMessageWithUserId("ShowedBackUI");


            } catch (InterruptedException e) {
                Log.d(TAG, "Exception idDocumentValidationHandler: " + e.getMessage());
            }

        });
    }

    /**
     * Método para habilitar a interface nova para tipos específicos
     *
     * @param typeInterface tipo de interface a ser lançada
     */
    private void initializeIdInterface(String typeInterface) {
        // Stores the document side so that displayInterface and removeInterface pick the rectangle
        // overlay and the matching text.
        currentFeature = typeInterface;
        initializeInterface();
        ProgressFragment progressFragment = (ProgressFragment) getSupportFragmentManager().findFragmentByTag("progressFrag");
        if (progressFragment != null) {
            displayInterface(progressFragment, instructions);
        }
    }

    /**
     * Método responsável por criar uma VideoCapturer object
     *
     * @param cameraChoice true para a camera frontal e falso para camera virada para trás
     */
    private void createVideoCapturer(boolean cameraChoice) {
        if (CameraUtils.supportsCamera2(this)) {
            videoCapturer = CameraUtils.createCameraCapturer(new Camera2Enumerator(this), cameraChoice);
        } else {
            // Camera1 here has capture-to-texture off, unlike the Camera1Enumerator(true) used in
            // onCreate.
            videoCapturer = CameraUtils.createCameraCapturer(new Camera1Enumerator(false), cameraChoice);
        }

    }

    /**
     * Cria uma oferta e envia-a ao utilizador da ligação indicada, com as configurações necessárias da ligação
     */
    private void doCall(int pos) {

        // The offer asks to receive audio and video and carries the addConstraints options; the
        // result is sent to the slot's peer through "message_to".
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        addConstraints(sdpMediaConstraints);


        peerConnections.get(pos).createOffer(new MySdpObserver() {

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                // The offer becomes the local description before it is sent; the answer later
                // arrives through onAnswerReceivedHandler for the same pos.
                peerConnections.get(pos).setLocalDescription(new MySdpObserver(), sessionDescription);
                JSONObject message = new JSONObject();
                try {
                    message.put("sender", userId);
                    try {
                        // Same rule as sendAnswer: a numeric id is sent as a number, otherwise the
                        // first put fails and the raw string is sent.
                        message.put("who", Long.parseLong(peerConnections.get(pos).getUserIdInterveniente()));
                    } catch (NumberFormatException e) {
                        message.put("who", peerConnections.get(pos).getUserIdInterveniente());
                    }


                    JSONObject sdp = new JSONObject();
                    sdp.put("type", sessionDescription.type.canonicalForm());
                    sdp.put("sdp", sessionDescription.description);
                    message.put("message", sdp);

                } catch (JSONException e) {
                    Log.e(TAG, "Error sending offer");
                }

                SignalingHandler.getInstance().emit("message_to", message);
            }
        }, sdpMediaConstraints);
    }

    /**
     * Cria uma PeerConnection para se poder inicializar uma chamada entre utilizadores
     *
     * @return new Peerconnection or null if PeerConnection wasnt created
     */
    private PeerConnection createPeerConnection(String who, Integer pos) throws IOException {
        // Server addresses and credentials are read from the asset properties on each call; an
        // IOException goes to attemptToStart, which logs it.
        String stun = Utils.getProperty("stun_server", this);
        String turn = Utils.getProperty("turn_server", this);
        String username = Utils.getProperty("stun_turn_username", this);
        String credential = Utils.getProperty("stun_turn_server_password", this);


        PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(stun).setUsername(username).setPassword(credential).createIceServer();
        peerIceServers.add(iceServer);
        iceServer = PeerConnection.IceServer.builder(turn).setUsername(username).setPassword(credential).createIceServer();
        peerIceServers.add(iceServer);

        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(peerIceServers);

        // UDP candidates only, one transport bundling all media with RTCP mux required, ECDSA
        // certificates, and continual gathering, so candidates can keep arriving through
        // onIceCandidate after setup.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        PeerConnectionDependencies.Builder depBuilder = PeerConnectionDependencies.builder(new MyPeerConnectionObserver() {

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                // The slot is looked up when the callback fires, so events reach whatever
                // connection then sits at pos, including null after peerExited clears it.
                receivedIceCandidate(iceCandidate, peerConnections.get(pos));
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                receivedRemoteStream(mediaStream, peerConnections.get(pos));
            }

        });
        PeerConnection result = peerConnectionFactory.createPeerConnection(rtcConfig, depBuilder.createPeerConnectionDependencies());
        // Only slots 0 to 3 fit the four-entry lists; for a higher pos the connection is not
        // stored, a toast is shown and null is returned.
        if (result != null && pos <= 3) {
            result.setPos(pos);
            result.setUserIdInterveniente(who);
            peerConnections.set(pos, result);
            return result;
        } else {
            Toast.makeText(getApplicationContext(), "Erro na videoconferência, por favor volte a entrar na mesma.", Toast.LENGTH_LONG).show();

            return null;
        }
    }

    private void receivedRemoteStream(MediaStream stream, PeerConnection pc) {
        AudioManager audioManager = ((AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));

        runOnUiThread(() -> findViewById(R.id.vcProgressBar).setVisibility(View.GONE));
        if (audioManager != null) {
            // Communication mode with the speakerphone on is applied for each arriving stream;
            // SoundIntentReceiver switches to a headset when one is plugged in.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }

        Integer pos = pc.getPos();
        // A peer in slot 1 or higher means a multi-party layout, so the first grid view gets the
        // 20 dp margins.
        if (pos > 0) {
            setVideoMargin(findViewById(R.id.remote_view1Grid));
        }
        // Only the stream's first video track is used; it is kept per slot so that the interface
        // swaps can move it between renderers.
        remoteVideoTracks.set(pos, stream.videoTracks.get(0));
        VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
        runOnUiThread(() -> {
            try {
                remoteVideoTrack.setEnabled(true);
                remotes.get(pos).setVisibility(View.VISIBLE);
                remoteVideoTrack.addSink(remotes.get(pos));
            } catch (Exception e) {
                Log.d(TAG, "Exception receivedRemoteStream: " + e.getMessage());
            }
        });
    }

    @Override
    public void reconnected() {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();

        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        addConstraints(sdpMediaConstraints);

        // IceRestart makes each offer gather new candidates, so connections can recover after the
        // network changes.
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        for (PeerConnection peerConn : peerConnections) {
            if (peerConn != null) {
                peerConn.createOffer(new MySdpObserver() {


                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        super.onCreateSuccess(sessionDescription);
                        peerConn.setLocalDescription(new MySdpObserver(), sessionDescription);
                        // The first offer created clears the dialog that disconnected() put up; in
                        // this class that dialog is dismissed only here.
                        SignalingHandler.getInstance().sendMessageToWithUserId(sessionDescription, peerConn);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }, sdpMediaConstraints);
            }
        }

    }

    @Override
    public void disconnected() {
        // Stops handling "connect_error" and shows a dialog with no buttons that cannot be
        // cancelled, blocking the screen until reconnected() dismisses it.
        iDisconnected = true;
        SignalingHandler.getInstance().removeListener("connect_error");
        dialog = new AlertDialog.Builder(this).
                setTitle(R.string.you_disconnected_title).
                setMessage(R.string.you_disconnected_body).
                setCancelable(false).
                show();
    }

    private void receivedIceCandidate(IceCandidate iceCandidate, PeerConnection pc) {
        // The connection is passed along so that SignalingHandler can address the candidate to
        // that slot's peer.
        SignalingHandler.getInstance().sendIceCandidate(iceCandidate, pc);

    }

    /**
     * Cancels the authentication process
     */
    @Override
    public void cancelAuthenticationProcess() {
        // Uses the remote-hangup path, so no "MobileHangup" or "exit" is sent, and with
        // authSuccessful false the cancelled result applies unless the end button was pressed
        // before.
        authSuccessful = false;
        hangupHandler("PluginHangup");
    }

    @Override
    public void onBackPressed() {
        // In authentication mode the back button is ignored, and an authentication success
        // stands; otherwise the activity pops and hangs up as "Mobile".
        if (!isAuthentication) {
            authSuccessful = false;
            super.onBackPressed();
            hangupHandler("Mobile");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches the local preview each time the activity comes back to the foreground.
        localView.setVisibility(View.VISIBLE);
        localVideoTrack.addSink(localView);
        registerReceiver(soundIntentReciever, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * Handler invocado durante o ciclo de vida da activity para fazer recycle de varios objetos e librertar o EGLContext.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy already runs on the main thread, so this block runs at once, in order: close
        // connections and signaling, release renderers, then dispose capture and the EGL context
        // that the renderers used.
        runOnUiThread(() -> {
            finished = true;
            end.setEnabled(false);
            for (PeerConnection p : peerConnections) {
                if (p != null) {
                    p.close();
                }
            }
            // An empty ArrayList replaces the fixed four-slot list, so later loops over
            // peerConnections do nothing.
            peerConnections = new ArrayList<>(4);
            SignalingHandler.getInstance().close();

            updateVideoViews(false);

            localView.clearImage();

            for (SurfaceViewRenderer remote : remotes) {
                remote.clearImage();
                remote.release();
            }
            // Renderers are released before rootEglBase.release() because they draw with its
            // context.
            remotes = null;

            localView.release();
            localView = null;

            videoCapturer.dispose();
            textureHelper.dispose();
            rootEglBase.detachCurrent();
            rootEglBase.release();
            if (database != null) {
                database.close();
            }

            // Both receivers registered in onCreate are unregistered here.
            unregisterReceiver(soundIntentReciever);
            unregisterReceiver(networkChangeReceiver);
        });
    }

    /**
     * Forces communication mode with the speakerphone, then turns the speakerphone off when a
     * headset is plugged in (state 1) and back on when it is removed (state 0).
     */
    private class SoundIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioManager audioManager = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
            // A broadcast without an action, or no AudioManager, leaves audio untouched.
            if (audioManager != null && intent.getAction() != null) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
            } else {
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing "state" extra gives -1, which matches no case, so the speakerphone
                // stays on as set above.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        audioManager.setSpeakerphoneOn(true);
                        break;
                    case 1:
                        audioManager.setSpeakerphoneOn(false);

                        break;
                }
            }

        }
    }


}
