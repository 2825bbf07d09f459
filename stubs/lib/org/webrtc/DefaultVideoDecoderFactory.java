// Stand-in for WebRTC's DefaultVideoDecoderFactory: no video is decoded here (remote tracks carry
// no frames), so it only completes the factory's set-up.
package org.webrtc;

public class DefaultVideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
