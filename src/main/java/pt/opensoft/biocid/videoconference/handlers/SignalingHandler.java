/*
 * Manages one Socket.IO connection to a WebRTC signaling server and turns its events into calls on
 * app callbacks. connectToServer creates the shared static socket with a token query.
 * initializeHandler and initializeTokenHandler then register listeners, so they need that socket
 * to exist first. Incoming peer messages are routed either by their msg text or by their SDP type
 * to SignalingInterface, TokenInterface or BiometricInterface methods. The clientOrder and nPeers
 * events store myPos and nPeers, which then rewrite the sender position of later messages;
 * outgoing helpers stamp each message with the userId given to connectToServer.
 */
package pt.opensoft.biocid.videoconference.handlers;

import android.content.Context;
import android.util.Log;

import androidx.room.Room;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

/**
 * The type Signaling handler.
 */
public class SignalingHandler {
    private static final String TAG = "SignalingHandler";
    /**
     * Gates forwarding of answer and candidate messages. Nothing in this class sets it, so it
     * stays false until a caller does.
     */
    public boolean hasStarted = false;
    /**
     * Set to true when the server emits created, and never reset in this class.
     */
    public boolean isInitiator = false;
    /**
     * Set to true on join or joined, and never reset in this class.
     */
    public boolean isChannelReady = false;

    /**
     * Created lazily by getInstance and never cleared in this class.
     */
    private static SignalingHandler instance;

    /**
     * Static and shared by every caller, and each connectToServer call replaces it. Every listener
     * and send method uses whichever socket is current, so calling them before any socket exists
     * throws NullPointerException.
     */
    private static Socket socket;
    /**
     * The listeners read this field when an event arrives, so a later initializeHandler call also
     * redirects listeners registered earlier.
     */
    private SignalingInterface callback;
    /**
     * Stays null until initializeBiometricHandler runs. While it is null, the REMOVE_PHOTO,
     * REMOVE_LEFT, REMOVE_RIGHT and REMOVE_SIGNATURE commands are dropped.
     */
    private BiometricInterface biometricCallback;
    /**
     * Built by initializeHandler and read only on the background thread started by sendUserName.
     */
    private BiometricDatabase database;

    private static final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[0];
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
        }
    }};

    /**
     * This client's order number from the clientOrder event. It is 0 until that event arrives.
     */
    private int myPos;

    /**
     * Peer count from the nPeers event. Together with myPos, it decides whether an incoming
     * position is shifted.
     */
    private int nPeers;

    /**
     * Set by connectToServer and stamped as userId or sender on every wrapped outgoing message.
     * The userId parameter of initializeHandler only goes into the join request.
     */
    private long userId;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SignalingHandler getInstance() {
        if (instance == null) {
            instance = new SignalingHandler();
        }
        return instance;
    }

    /**
     * off with an event name removes every listener for that event. For message, this removes both
     * the token listener and the peer message listener.
     */
    public void removeListener(String value) {
        socket.off(value);
    }

    /**
     * Inicializa o Handler, criando os listeners para receber as mensagens certas
     *
     * @param callback Interface do fragment
     */
    public void initializeTokenHandler(TokenInterface callback) {
        // Adds another listener on message rather than replacing one, so when initializeHandler
        // has also run, each message reaches both listeners.
        socket.on("message", args -> {
            // Payloads that are not JSON objects are ignored by this listener.
            if (args[0] instanceof JSONObject) {
                JSONObject data = (JSONObject) args[0];

                try {
                    // A message whose body is text, or whose msg is an object, is no token answer.
                    if (data.getJSONObject("message").optString("msg").equalsIgnoreCase("TokenValidated")) {
                        // TokenValidated is matched in any letter case. The callback runs again
                        // for each matching message.
                        callback.tokenResponseHandler();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Inicializa o Handler, criando os listeners para receber as mensagens certas
     *
     * @param callback Interface Biometric Callback
     */
    public void initializeBiometricHandler(BiometricInterface callback) {
        // Only stores the callback. It is used by the four REMOVE commands that end biometric
        // capture.
        this.biometricCallback = callback;
    }

    /**
     * Boolean não nulo -> signaling inicializado
     *
     * @return True if signaling initialized
     */
    public boolean isSignalingInitialized() {
        // Becomes true once connectToServer has created a socket, and stays true after close
        // because close does not clear the field.
        return socket != null;
    }

    /**
     * Inicializa o Handler, criando os listeners para receber as mensagens certas
     *
     * @param callback Interface do fragment
     * @param userId   Id do utilizador
     */
    public void initializeHandler(SignalingInterface callback, String roomName, long userId, Context context) {

        this.callback = callback;
        // A new Room database object is built on each call with MIGRATION_1_2 registered.
        // sendUserName reads it after joining.
        this.database = Room.databaseBuilder(context, BiometricDatabase.class, "biometric_database").addMigrations(Utils.MIGRATION_1_2).build();

        JSONObject joinJson = new JSONObject();

        // A JSONException here is only logged, so createOrJoin could be sent with fewer fields.
        try {
            joinJson.put("userId", userId);
            joinJson.put("room", roomName);
        } catch (JSONException e) {
            Log.e(TAG, "Error forming object");
        }

        //Cria ou entra numa sala de videoconferência
        if (roomName != null && !roomName.equals("")) {
            // A null or empty room name skips createOrJoin. The listeners below are still
            // registered, but this call enters no room.
            socket.emit("createOrJoin", joinJson);
        }

        // The server names the photo to take as a string, and other argument types are ignored.
        socket.on("TakePhoto", args -> {
            int command = -1;
            if (args[0] instanceof String) {
                String type = ((String) args[0]);
                Log.d(TAG, "Recieved message TakePhoto: " + type);
                // Maps the three known names to commands 0 to 2. Any other string keeps -1 and
                // reaches the default branch.
                switch (type) {
                    case "FaceAuth":
                        command = 0;
                        break;
                    case "ID_DOCUMENT_FRONT":
                        command = 1;
                        break;
                    case "ID_DOCUMENT_BACK":
                        command = 2;
                        break;
                }
                switch (command) {
                    case 0:
                        this.callback.handlePhoto("FaceAuth");
                        break;
                    case 1:
                        this.callback.handlePhoto("ID_DOCUMENT_FRONT");
                        break;
                    case 2:
                        this.callback.handlePhoto("ID_DOCUMENT_BACK");
                        break;
                    default:
                        // This exception is thrown inside the socket listener, not to the caller
                        // of initializeHandler.
                        throw new IllegalStateException("Unexpected argument: " + type);
                }
            }
        });
        socket.on("PeerExited", args -> {
            // The position arrives in args[0] and must be an Integer, or the cast throws
            // ClassCastException.
            int pos = (int) args[0];
            this.callback.peerExited(pos);
        });

        //Tratamento de mensagens enviadas pelos outros peers
        socket.on("message", args -> {
            // Each peer message must be a JSON object with pos, who and message. A missing key
            // throws JSONException, which is caught at the end of this listener, so the rest of
            // that message is dropped.
            JSONObject data = (JSONObject) args[0];
            try {
                int pos = data.getInt("pos");
                String who = data.getString("who");
                // Rewrites the sender position relative to this client. When myPos is not the last
                // slot, positions at or above myPos drop by one, except 0. For example, with
                // nPeers 3 and myPos 1, pos 2 becomes 1. With myPos 2, the last slot, pos 2 stays
                // 2.
                if (myPos <= pos) {
                    if (myPos == (nPeers - 1)) {
                        //Apesar de ser responsável, tem de se considerar
                        //que o outro já não se encontra conectado
                    } else {

                        // A position of 0 is kept as is, so the shift never makes it negative.
                        if (pos == 0) {
                            pos = 0;
                        } else {
                            pos--;
                        }
                    }
                }
                // getJSONObject throws when message is a string, so a text body ends the handling
                // of that event here.
                JSONObject messageData = data.getJSONObject("message");
                if (messageData.has("msg")) {
                    if ((messageData.get("msg").equals("gotUserMedia"))) {
                        this.callback.attemptToStart(who, pos);
                    }

                    // Only string msg values go through the command table; object msg values skip
                    // it.
                    if (messageData.get("msg") instanceof String) {
                        // For a msg such as token:abc, the second colon-separated part, abc, goes
                        // to tokenHandler. The same msg then matches no command below.
                        if (((String) messageData.get("msg")).startsWith("token")) {
                            String[] token = ((String) messageData.get("msg")).split(":");
                            this.callback.tokenHandler(token[1]);
                        }
                        // Maps each known msg string to a command number. Any other string keeps
                        // -1, which matches no case in the dispatch switch, so it is ignored.
                        int command = -1;
                        switch ((String) messageData.get("msg")) {
                            case "AUTH_SUCCESS":
                                command = 9;
                                break;
                            case "REMOVE_FRONT":
                                command = 10;
                                break;
                            case "REMOVE_BACK":
                                command = 11;
                                break;
                            case "REMOVE_PHOTO":
                                command = 12;
                                break;
                            case "REMOVE_LEFT":
                                command = 13;
                                break;
                            case "REMOVE_RIGHT":
                                command = 14;
                                break;
                            case "REMOVE_SIGNATURE":
                                command = 15;
                                break;
                            case "faceAuth":
                                command = 0;
                                break;
                            case "docAuth":
                                command = 1;
                                break;
                            case "PhotoValidated":
                                command = 2;
                                break;
                            case "signature":
                                command = 3;
                                break;
                            case "leftFinger":
                                command = 4;
                                break;
                            case "rightFinger":
                                command = 5;
                                break;
                            case "userPhoto":
                                command = 6;
                                break;
                            case "PhotoReceived":
                                command = 7;
                                break;
                            case "BackIDInterface":
                                command = 8;
                                break;
                            case "gotUserMedia":
                                command = 16;
                                break;
                            case "exit":
                                command = 17;
                                break;
                            case "hangupCancel":
                                command = 18;
                                break;
                            case "userData":
                                command = 19;
                                break;
                        }
                        switch (command) {
                            case 0:
                                //FaceAuth
                                this.callback.faceValidationHandler();
                                break;
                            case 1:
                                //DocAuth
                                this.callback.idDocumentValidationHandler();
                                break;
                            case 2:
                                //PhotoValidated
                                this.callback.handlePhotoResponse();
                                break;
                            case 3:
                                //signature
                                this.callback.handleSignature();
                                break;
                            case 4:
                                //leftFinger
                                this.callback.handleLeftFinger();
                                break;
                            case 5:
                                //rightFinger
                                this.callback.handleRightFinger();
                                break;
                            case 6:
                                //userPhoto
                                try {
                                    this.callback.handleUserPhoto();
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Error taking photo", e);
                                }
                                break;
                            case 7:
                                //PhotoReceived
                                this.callback.photoSent();
                                break;
                            case 8:
                                //BackIDInterface
                                this.callback.backIdInterface();
                                break;
                            case 9:
                                //AUTH_SUCCESS
                                Log.w(TAG, "Autenticação com sucesso");
                                this.callback.authSuccess();
                                break;
                            // REMOVE_FRONT falls through to REMOVE_BACK, so both call
                            // removeInterface.
                            case 10:
                                //REMOVE_FRONT
                            case 11:
                                //REMOVE_BACK
                                this.callback.removeInterface();
                                break;
                            // These four cases fall through to a single call that ends the
                            // biometric activity, made only when a biometric callback is
                            // registered.
                            case 12:
                                //REMOVE_PHOTO
                            case 13:
                                //REMOVE_LEFT
                            case 14:
                                //REMOVE_RIGHT
                            case 15:
                                //REMOVE_SIGNATURE
                                if (biometricCallback != null) {
                                    biometricCallback.endActivity();
                                }
                                break;
                            case 16:
                                //gotUserMedia
                                this.callback.attemptToStart(who, pos);
                                break;
                            case 17:
                                //exit
                                this.callback.hangup();
                                break;
                            case 18:
                                //hangupCancel
                                this.callback.cancelAuthenticationProcess();
                                break;
                            case 19:
                                //userData
                                this.callback.handleUserData();
                                break;
                        }
                    }
                }

                // Object messages carry WebRTC signaling and are routed by their type field,
                // matched in any letter case.
                if (data.get("message") instanceof JSONObject) {
                    JSONObject o = data.getJSONObject("message");
                    if (o.has("type")) {
                        String type = String.valueOf(o.get("type"));
                        // Offers are forwarded even before hasStarted is true. Answers and
                        // candidates are dropped until it is.
                        if (type.equalsIgnoreCase("offer")) {
                            this.callback.onOfferReceivedHandler(who, pos, o);
                        } else if (type.equalsIgnoreCase("answer") && hasStarted) {
                            this.callback.onAnswerReceivedHandler(pos, o);
                        } else if (type.equalsIgnoreCase("candidate") && hasStarted) {
                            this.callback.onIceCandidateHandler(pos, o);
                        } else if (type.equalsIgnoreCase("group") && o.getString("data").equalsIgnoreCase("intranet")) {
                            this.callback.setEmployee(o.getLong("userId"));
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "initializeHandler: ", e);
            }
        });

        // A disconnect and a connection error both end in connectionFailed, with no other state
        // change here.
        socket.on("disconnect", (Object[] args) -> {
            Log.w(TAG, "RECEBI DISCONNECT");
            this.callback.connectionFailed();
        });

        socket.on("connect_error", (Object[] args) -> {
            Log.e(TAG, "RECEBI CONNECT_ERROR: " + Arrays.toString(args));
            this.callback.connectionFailed();
        });

        socket.on("created", args -> {
            Log.w(TAG, "Recebi a mensagem Created");
            isInitiator = true;
        });

        // A full room is reported straight to the callback with no state change.
        socket.on("full", args -> this.callback.fullRoom());

        // Join and joined run the same steps: mark the channel ready, announce gotUserMedia and
        // Mobile, then send the user name from a background thread.
        socket.on("join", args -> {
            Log.w(TAG, "Um novo peer vai-se juntar (ON JOIN)");
            isChannelReady = true;
            this.sendMessageWithUserId("gotUserMedia");
            this.sendMessageWithUserId("Mobile");
            sendUserName();
        });

        socket.on("joined", args -> {
            Log.w(TAG, "Vou-me juntar a esta room (On JOINED)");
            isChannelReady = true;
            this.sendMessageWithUserId("gotUserMedia");
            this.sendMessageWithUserId("Mobile");
            sendUserName();
        });

        //Obtem o número de utilizadores atuais na videoconferência
        socket.on("nPeers", args -> {
            Log.e(TAG, "NUMERO PEERS: " + args[0]);
            // nPeers is stored before the callback runs, so the next message is shifted using the
            // new count. args[0] must be an Integer.
            nPeers = (int) args[0];
            this.callback.setNumberPeers(args);
        });

        socket.on("reconn", args -> this.callback.setReconn());

        //Determina o seu número identificativo
        socket.on("clientOrder", args -> {
            Log.e(TAG, "CLIENTE ORDER: " + args[0]);
            // myPos is stored first, and the callback then gets the raw args array.
            myPos = (int) args[0];
            this.callback.setPos(args);
        });

        socket.on("PHOTO_SENT_SERVER", args -> {
            Log.w(TAG, "A foto foi enviada");
            this.callback.handlePhotoSent();
        });

        // Both this server exit event and a peer exit message call hangup.
        socket.on("exit", args -> {
            Log.w(TAG, "Recebi EXIT");
            this.callback.hangup();
        });

        // Employee is only logged; setEmployee is driven by group messages instead.
        socket.on("Employee", args -> {
            Log.w(TAG, "Recebi mensagem EMPLOYEE");
        });

    }

    /**
     * Reads the local user on a new thread, because Room rejects queries on the main thread by
     * default. It then sends a message such as userName:xyz, and sends nothing when no user row
     * exists.
     */
    private void sendUserName() {
        new Thread(() -> {
            User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
            if (user != null) {
                String message = "userName:" + user.getUserName();
                this.sendMessageWithUserId(message);
            }
        }).start();
    }

    /**
     * Função para conectar ao servidor de sinalização
     *
     * @param serverUrl serverURL
     * @param userId               Long userId
     */
    public Socket connectToServer(String serverUrl, long userId, String token) {
        // Stored before connecting, so the send helpers stamp this id even if the connection then
        // fails.
        this.userId = userId;

        try {
            IO.Options options = new IO.Options();

            // The token is sent as the token query parameter of the connection request.
            options.query = "token=" + token;
            socket = IO.socket(serverUrl, options);
            // connect starts the connection without waiting for it. Failures arrive later as
            // connect_error or disconnect events.
            socket.connect();
        } catch (URISyntaxException e) {
            // On a malformed URL only a warning is logged, and the previous socket, possibly null,
            // is returned.
            Log.w(TAG, "Error connecting to Signaling Server: ", e);
        }

        return socket;
    }

    /**
     * Função para fechar o socket de ligação ao servidor de sinalização
     */
    public void close() {
        // Disconnects, closes, and then removes every listener. The socket field still holds the
        // closed object.
        socket.disconnect();
        socket.close();
        socket.off();
    }

    /**
     * Função para enviar mensagem
     *
     * @param message Mensagem
     */
    public void sendMessage(String message) {
        // Sends the raw string on message without the userId wrapper.
        socket.emit("message", message);
    }

    /**
     * Função para enviar mensagem, enviado o próprio userId
     *
     * @param message String Mensagem
     */
    public void sendMessageWithUserId(String message) {
        // Wraps the text as userId plus msg; for example, userId 7 with msg Mobile.
        JSONObject object = new JSONObject();
        try {
            object.put("userId", this.userId);
            object.put("msg", message);

            socket.emit("message", object);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating object");
        }
    }

    /**
     * Função para enviar mensagem, enviado o próprio userId
     *
     * @param message JSONObject Mensagem
     */
    public void sendMessageWithUserId(JSONObject message) {
        // Uses the same userId plus msg wrapper, but msg holds a nested JSON object instead of
        // text.
        JSONObject object = new JSONObject();
        try {
            object.put("userId", this.userId);
            object.put("msg", message);

            socket.emit("message", object);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating object");
        }
    }

    /**
     * Função para enviar mensagens direcionadas a um utilizador
     *
     * @param description Session Description
     * @param peer        Peer que estabeleceu a conexão
     */
    public void sendMessageToWithUserId(SessionDescription description, PeerConnection peer) {
        // Builds a message_to payload addressed to one peer. sender is this userId, who is the
        // peer id, and message holds the SDP type in canonical form, such as offer or answer,
        // together with the SDP text.
        JSONObject object = new JSONObject();
        try {
            object.put("sender", this.userId);
            // The peer id is sent as a number when it parses as a long, for example 42, and
            // otherwise as the original string.
            try {
                object.put("who", Long.parseLong(peer.getUserIdInterveniente()));
            } catch (NumberFormatException ignored) {
                object.put("who", peer.getUserIdInterveniente());
            }
            JSONObject message = new JSONObject();
            message.put("type", description.type.canonicalForm());
            message.put("sdp", description.description);
            object.put("message", message);

            socket.emit("message_to", object);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating object");
        }
    }

    /**
     * Função para enviar mensagem
     *
     * @param event   Evento a ser emitido
     * @param message Mensagem a ser enviada
     */
    public void emit(String event, JSONObject message) {
        // This JSONObject overload is picked when the argument's static type is JSONObject. Both
        // overloads forward the payload unchanged.
        socket.emit(event, message);
    }

    /**
     * Função para enviar mensagem
     *
     * @param event  Evento a ser emitido
     * @param object Mensagem a ser enviada
     */
    public void emit(String event, Object object) {
        socket.emit(event, object);
    }

    /**
     * Função para enviar um icecandidate
     *
     * @param candidate Candidate
     * @param peer      Peer que estabeleceu a conexão
     */
    public void sendIceCandidate(IceCandidate candidate, PeerConnection peer) {
        // A null candidate is skipped silently.
        if (candidate != null) {
            try {
                //Create a new object to send the candidate
                JSONObject sendIceCandidate = new JSONObject();
                sendIceCandidate.put("sender", userId);
                try {
                    sendIceCandidate.put("who", Long.parseLong(peer.getUserIdInterveniente()));
                } catch (NumberFormatException ignored) {
                    sendIceCandidate.put("who", peer.getUserIdInterveniente());
                }
                JSONObject message = new JSONObject();
                message.put("type", "candidate");
                // label carries the candidate's media line index and id its sdpMid tag, next to
                // the candidate SDP line.
                message.put("label", candidate.sdpMLineIndex);
                message.put("id", candidate.sdpMid);
                message.put("candidate", candidate.sdp);

                //Add in the object the candidate and put it in the socket
                sendIceCandidate.put("message", message);
                socket.emit("message_to", sendIceCandidate);

            } catch (Exception e) {
                // Any failure, including a null peer, is only logged.
                Log.w(TAG, "sendIceCandidate: Error adding IceCandidate", e);
            }
        }
    }

    //--------------------INTERFACE---------------------//

    /**
     * Interface BiometricInterface
     */
    public interface BiometricInterface {
        /**
         * Called when a REMOVE_PHOTO, REMOVE_LEFT, REMOVE_RIGHT or REMOVE_SIGNATURE message
         * arrives.
         */
        void endActivity();
    }

    /**
     * Interface SignalingInterface
     */
    public interface SignalingInterface {
        /**
         * Receives the second colon-separated part of a msg that starts with token.
         */
        void tokenHandler(String sessionToken);

        /**
         * Gets the sender id, the position after the myPos shift, and the whole message object
         * whose type is offer.
         */
        void onOfferReceivedHandler(String origem, int pos, JSONObject message);

        void onAnswerReceivedHandler(int pos, JSONObject message);

        void onIceCandidateHandler(int pos, JSONObject message);

        /**
         * Called with the sender id and the shifted position when a gotUserMedia message arrives.
         */
        void attemptToStart(String origem, int pos);

        void faceValidationHandler();

        void idDocumentValidationHandler();

        /**
         * Receives FaceAuth, ID_DOCUMENT_FRONT or ID_DOCUMENT_BACK from a TakePhoto event.
         */
        void handlePhoto(String type);

        void handleSignature();

        void handleLeftFinger();

        void handleRightFinger();

        /**
         * An InterruptedException thrown here is logged by the listener and not rethrown.
         */
        void handleUserPhoto() throws InterruptedException;

        void handleUserData();

        void handlePhotoResponse();

        void handlePhotoSent();

        /**
         * Receives the userId of a group message whose data is intranet.
         */
        void setEmployee(long userId);

        void photoSent();

        void authSuccess();

        void backIdInterface();

        void removeInterface();

        void hangup();

        void cancelAuthenticationProcess();

        /**
         * Receives the raw position from PeerExited, without the myPos shift.
         */
        void peerExited(int pos);

        void fullRoom();

        void connectionFailed();

        /**
         * Receives the raw event arguments; the count in args[0] is already stored in nPeers.
         */
        void setNumberPeers(Object[] object);

        void setReconn();

        /**
         * Receives the raw event arguments; args[0] is already stored in myPos.
         */
        void setPos(Object[] object);
    }

    /**
     * Interface TokenInterface
     */
    public interface TokenInterface {
        /**
         * Called each time a message with msg TokenValidated arrives, so it may run more than
         * once.
         */
        void tokenResponseHandler();
    }
}
