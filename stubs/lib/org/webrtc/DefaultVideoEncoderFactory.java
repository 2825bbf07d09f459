// Stand-in for WebRTC's DefaultVideoEncoderFactory: the video codecs a connection offers, in
// order of preference. There is no encoder here; the list goes into the SDP.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class DefaultVideoEncoderFactory {
    private final boolean enableH264HighProfile;

    /** VP8 is offered either way, so the Intel VP8 hardware encoder choice changes nothing. */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    /** Codec names; H.264 entries carry their profile-level-id after a slash. */
    List<String> codecs() {
        List<String> codecs = new ArrayList<>();
        codecs.add("VP8");
        codecs.add("VP9");
        if (enableH264HighProfile) {
            codecs.add("H264/640c1f");
        }
        codecs.add("H264/42e01f");
        return codecs;
    }
}
