// Stand-in for the video-call signaling server (signaling_server): a socket.io 4 server on Jetty
// that checks the token query, keeps rooms of at most five in join order, and relays what the
// phone and the operator (another socket.io client in the room) send each other.
package standin;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class SignalingServer {

    private static final int ROOM_SIZE = 5;
    // Robolectric may load this class once per sandbox (class loader), but only one server can
    // hold the port: the loader that runs it leaves its restart hook and its records in the
    // system properties, which every loader sees.
    private static final String HOOK = "standin.signaling.restart";
    private static final String PHOTOS = "standin.signaling.photos";
    private static final String WAITING = "standin.signaling.waiting";

    private static Predicate<String> tokenValid;
    // Members in join order: a member's index is its clientOrder.
    private static final Map<String, List<Member>> rooms = new HashMap<>();
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling-events");
        thread.setDaemon(true);
        return thread;
    });

    private static class Member {
        final SocketIoSocket socket;
        final Object userId;
        final String room;

        Member(SocketIoSocket socket, Object userId, String room) {
            this.socket = socket;
            this.userId = userId;
            this.room = room;
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized void start(int port, Predicate<String> tokenValid) {
        Object hook = System.getProperties().get(HOOK);
        if (hook != null) {
            ((Consumer<Predicate<String>>) hook).accept(tokenValid);
            return;
        }
        EngineIoServerOptions options = EngineIoServerOptions.newFromDefault();
        // The token query is checked once, at the handshake; a refused client gets connect_error.
        options.setHandshakeInterceptor((query, headers) ->
                query.get("token") != null && SignalingServer.tokenValid.test(query.get("token")));
        EngineIoServer engineIo = new EngineIoServer(options);
        new SocketIoServer(engineIo).namespace("/").on("connection", args -> listen((SocketIoSocket) args[0]));

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        ServletHolder polling = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engineIo.handleRequest(request, response);
            }
        });
        polling.setAsyncSupported(true);
        context.addServlet(polling, "/socket.io/*");
        // WebSocket upgrades on the same path go to engine.io's Jetty adapter.
        // A PHOTO_UPLOAD carries a whole frame as base64, far above Jetty's 64 KB default.
        JettyWebSocketServletContainerInitializer.configure(context, (servletContext, container) -> {
            container.setMaxTextMessageSize(32 << 20);
            container.addMapping("/socket.io/*", (request, response) -> new JettyWebSocketHandler(engineIo));
        });
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", port));
        jetty.setHandler(context);
        try {
            jetty.start();
        } catch (Exception e) {
            throw new IllegalStateException("signaling server did not start on port " + port, e);
        }
        System.getProperties().put(HOOK, (Consumer<Predicate<String>>) SignalingServer::restart);
        restart(tokenValid);
    }

    private static synchronized void restart(Predicate<String> tokenValid) {
        SignalingServer.tokenValid = tokenValid;
        rooms.clear();
        record(PHOTOS).clear();
        record(WAITING).clear();
    }

    /** What the phone uploaded with PHOTO_UPLOAD ({type?, room, file}), oldest first, for the operator. */
    public static List<JSONObject> photos() {
        List<JSONObject> photos = new ArrayList<>();
        for (String photo : record(PHOTOS)) {
            try {
                photos.add(new JSONObject(photo));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return photos;
    }

    /** The video-call ids the queue screens announced with ClientInfo. */
    public static List<String> waiting() {
        return new ArrayList<>(record(WAITING));
    }

    @SuppressWarnings("unchecked")
    private static List<String> record(String name) {
        return (List<String>) System.getProperties().computeIfAbsent(name, k -> new CopyOnWriteArrayList<String>());
    }

    private static void listen(SocketIoSocket socket) {
        on(socket, "createOrJoin", args -> join(socket, (JSONObject) args[0]));
        on(socket, "message", args -> relay(socket, args[0]));
        on(socket, "message_to", args -> relayTo(socket, (JSONObject) args[0]));
        on(socket, "TakePhoto", args -> forward(socket, "TakePhoto", args));
        on(socket, "PHOTO_UPLOAD", args -> {
            record(PHOTOS).add(String.valueOf(args[0]));
            socket.send("PHOTO_SENT_SERVER");
        });
        on(socket, "ClientInfo", args -> record(WAITING).add(String.valueOf(args[0])));
        // The hang-up sends exit: the others hear it, then the sender is out of the room.
        on(socket, "exit", args -> {
            forward(socket, "exit", args);
            leave(socket);
        });
        on(socket, "disconnect", args -> leave(socket));
    }

    // Events are handled one at a time on a thread of their own: a handler that took the room
    // lock on a socket's thread while another socket's send waited for that thread could deadlock.
    private static void on(SocketIoSocket socket, String event, Consumer<Object[]> handler) {
        socket.on(event, args -> EVENTS.execute(() -> handler.accept(args)));
    }

    private static synchronized void join(SocketIoSocket socket, JSONObject request) {
        leave(socket);
        String room = request.optString("room");
        List<Member> members = rooms.computeIfAbsent(room, r -> new ArrayList<>());
        if (members.size() >= ROOM_SIZE) {
            socket.send("full", room);
            return;
        }
        members.add(new Member(socket, request.opt("userId"), room));
        announce(members);
        for (Member m : members) {
            if (m.socket != socket) {
                m.socket.send("join", room);
            }
        }
        socket.send(members.size() == 1 ? "created" : "joined", room);
    }

    private static synchronized void leave(SocketIoSocket socket) {
        Member member = member(socket);
        if (member == null) {
            return;
        }
        List<Member> members = rooms.get(member.room);
        int pos = members.indexOf(member);
        members.remove(pos);
        // PeerExited carries the old position; the new ones follow.
        for (Member m : members) {
            m.socket.send("PeerExited", pos);
        }
        announce(members);
    }

    // Every member learns the room size and its own place in it.
    private static void announce(List<Member> members) {
        for (int i = 0; i < members.size(); i++) {
            members.get(i).socket.send("nPeers", members.size());
            members.get(i).socket.send("clientOrder", i);
        }
    }

    private static synchronized void relay(SocketIoSocket socket, Object message) {
        Member sender = member(socket);
        if (sender == null) {
            return;
        }
        for (Member m : rooms.get(sender.room)) {
            if (m != sender) {
                m.socket.send("message", wrap(sender, message));
            }
        }
    }

    // Offers, answers and candidates go to the one member whose userId is "who".
    private static synchronized void relayTo(SocketIoSocket socket, JSONObject request) {
        Member sender = member(socket);
        if (sender == null) {
            return;
        }
        for (Member m : rooms.get(sender.room)) {
            if (m != sender && String.valueOf(m.userId).equals(String.valueOf(request.opt("who")))) {
                m.socket.send("message", wrap(sender, request.opt("message")));
            }
        }
    }

    private static synchronized void forward(SocketIoSocket socket, String event, Object[] args) {
        Member sender = member(socket);
        if (sender == null) {
            return;
        }
        for (Member m : rooms.get(sender.room)) {
            if (m != sender) {
                m.socket.send(event, args);
            }
        }
    }

    // The receiver learns who sent it and at which place: {pos, who, message}.
    private static JSONObject wrap(Member sender, Object message) {
        try {
            return new JSONObject().put("pos", rooms.get(sender.room).indexOf(sender))
                    .put("who", sender.userId).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Member member(SocketIoSocket socket) {
        for (List<Member> members : rooms.values()) {
            for (Member m : members) {
                if (m.socket == socket) {
                    return m;
                }
            }
        }
        return null;
    }
}
