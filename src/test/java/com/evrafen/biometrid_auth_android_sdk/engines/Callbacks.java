package com.evrafen.biometrid_auth_android_sdk.engines;

import static org.junit.Assert.assertEquals;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthDocsCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthInitializationCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthVoiceCallback;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pt.opensoft.biocid.videoconference.utilities.Utils;
import standin.StandInServers;

/** What the engine tests share: one recorder for every callback interface, and the SDK's init. */
abstract class Callbacks {
    /** Each call as {method name, arguments...}; static, as a test's own activity records too. */
    static final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    final Object cb = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AuthInitializationCallback.class,
            AuthUserCallback.class, AuthFaceCallback.class, AuthVoiceCallback.class, AuthDocsCallback.class},
            (proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(this, args) : record(method.getName(), args));

    {
        calls.clear();
    }

    static Object record(String name, Object[] args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        return null;
    }

    // The SDK calls back on its worker threads: idle the main looper until the next call arrives.
    static Object[] next(String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Object[] call = calls.poll(50, TimeUnit.MILLISECONDS);
            if (call != null) {
                assertEquals(name, call[0]);
                return call;
            }
        }
        throw new AssertionError("no " + name);
    }

    void init() throws Exception {
        StandInServers.start();
        BiometridAuth.getInstance().init(prop("biometrid_auth_credential_key"), prop("biometrid_auth_credential_secret"),
                prop("biometrid_auth_server_url"), (AuthInitializationCallback) cb);
        assertEquals(true, next("authInitCallback")[1]);
    }

    /** What the server of initBroken answers after init: a proxy's error page unless a test sets it. */
    static volatile String reply;

    // The SDK's init against a server that accepts it, then answers every request with reply;
    // once stopped, it leaves a port where nothing listens.
    HttpServer initBroken() throws Exception {
        reply = "<html>502 Bad Gateway</html>";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = (exchange.getRequestURI().getPath().equals("/") ? "{\"status\":true}" : reply).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        BiometridAuth.getInstance().init("key", "secret", "http://127.0.0.1:" + server.getAddress().getPort() + "/",
                (AuthInitializationCallback) cb);
        assertEquals(true, next("authInitCallback")[1]);
        return server;
    }

    // The next call of that name reports a failure, with SOME_PROBLEM_OCCURRED as its last argument.
    static void failed(String name) throws InterruptedException {
        Object[] call = next(name);
        assertEquals(false, call[1]);
        assertEquals(Errors.SOME_PROBLEM_OCCURRED, call[call.length - 1]);
    }

    String user(String reference) throws Exception {
        BiometridAuthUser.getInstance().createUser(reference, (AuthUserCallback) cb);
        return (String) next("createUserCallback")[2];
    }

    static String prop(String key) throws Exception {
        return Utils.getProperty(key, RuntimeEnvironment.getApplication());
    }
}
