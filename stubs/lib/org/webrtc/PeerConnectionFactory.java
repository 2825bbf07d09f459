// Stand-in for WebRTC's PeerConnectionFactory: makes sources, tracks, streams and connections.
// Like the real one it must be initialised first, and its connections run their work and
// callbacks in order on one signaling thread.
package org.webrtc;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    final List<String> videoCodecs;

    private PeerConnectionFactory(DefaultVideoEncoderFactory encoderFactory) {
        videoCodecs = encoderFactory != null ? encoderFactory.codecs() : Collections.singletonList("VP8");
    }

    /** Field trials only tune the native engine, which does not exist here. */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * isScreencast is ignored; WebRTC passes it on so the source is treated as screen content.
     */
    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    /**
     * The constraints are ignored; WebRTC applies them to the audio processing.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnectionDependencies dependencies) {
        return new PeerConnection(this, rtcConfig, dependencies.observer);
    }

    public static class InitializationOptions {

        private InitializationOptions() {
        }

        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {

            private Builder() {
            }

            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /** Network and crypto options; the app keeps the defaults. */
    public static class Options {
    }

    public static class Builder {
        private DefaultVideoEncoderFactory encoderFactory;

        private Builder() {
        }

        /**
         * Options are dropped here; WebRTC applies them to the factory's networking.
         */
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
            this.encoderFactory = encoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(encoderFactory);
        }
    }
}
