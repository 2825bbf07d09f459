/*
 * Holds one process-wide set of connection rules and turns them into OkHttp clients. Callers set
 * the hostname, pin list and secure flag, and each setupClient call then builds a new client from
 * whatever the fields hold at that moment. In secure mode a non-empty hostname limits connections
 * to that host and adds its pins, and 45-second timeouts are set. With the secure flag off, the
 * client uses a trust manager that checks no certificate and a verifier that accepts every
 * hostname.
 */
package com.evrafen.biometrid_auth_android_sdk.helpers.network;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

public class NetworkSecuritySettings {
    // Singleton
    private static NetworkSecuritySettings sInstance;

    // Constants
    final private static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] {};
        }
    }};
    final private static SSLContext trustAllSslContext;

    static {
        // Builds the context once at class load; a failure is rethrown unchecked, so the class
        // fails to initialise instead of leaving the field unset.
        try {
            trustAllSslContext = SSLContext.getInstance("SSL");
            trustAllSslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException(e);
        }

    }
    final private static SSLSocketFactory trustAllSslSocketFactory = trustAllSslContext.getSocketFactory();

    // Instance data
    private String mHostname;
    /**
     * Defaults to true, so a client built before any setting uses the platform's trust checks and
     * the 45-second timeouts.
     */
    private boolean mIsSecure = true;
    private ArrayList<String> mPins = new ArrayList<>();

    // Singleton pattern
    synchronized public static NetworkSecuritySettings getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkSecuritySettings();
        }

        return sInstance;
    }

    public OkHttpClient setupClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (mIsSecure) {
            // Set hostname
            if (mHostname != null && !mHostname.isEmpty()) {
                // The verifier reads mHostname when each connection is checked, not when the
                // client is built, so a later setHostname affects clients already built while
                // their pins stay tied to the earlier name.
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        // The configured host only, and the certificate must be issued for it
                        // (OkHttp's default check), else any trusted certificate would pass.
                        return mHostname.equals(s) && OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                    }
                });

                // Add certificate pinning
                if (!mPins.isEmpty()) {
                    CertificatePinner.Builder pinner = new CertificatePinner.Builder();
                    for (int i = 0; i < mPins.size(); i++) {
                        // Pins work with or without the prefix: "abc=" becomes "sha256/abc=",
                        // while "sha256/abc=" is kept as it is.
                        String newPin = mPins.get(i).contains("sha256/") ? mPins.get(i) : "sha256/" + mPins.get(i);
                        pinner.add(mHostname, newPin);
                    }

                    builder.certificatePinner(pinner.build());
                }
            }

            // These timeouts are set only in secure mode; the non-secure client keeps OkHttp's
            // default timeouts.
            builder.readTimeout(45, TimeUnit.SECONDS);
            builder.connectTimeout(45, TimeUnit.SECONDS);
            builder.writeTimeout(45, TimeUnit.SECONDS);
        } else {
            builder.sslSocketFactory(trustAllSslSocketFactory, (X509TrustManager)trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }

        return builder.build();
    }

    public String getHostname() {
        return mHostname;
    }

    public void setHostname(String hostname) {
        mHostname = hostname;
    }

    public boolean isConnectionSecured() {
        return mIsSecure;
    }

    public void isConnectionSecured(boolean secure) {
        mIsSecure =  secure;
    }

    /**
     * Returns the live list, so changes made to it are used by the next setupClient call.
     */
    public ArrayList<String> getPins() {
        return mPins;
    }

    public void setPins(ArrayList<String> pins) {
        mPins = pins;
    }

    /**
     * True when a hostname is set, even an empty one, or when secure mode is off; pins alone do
     * not count.
     */
    public boolean hasRestrictions() {
        return mHostname != null || !mIsSecure;
    }
}
