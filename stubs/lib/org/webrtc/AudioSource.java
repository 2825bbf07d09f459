// Stand-in for WebRTC's AudioSource: the microphone. No audio is captured here, so it holds
// nothing; it exists so that audio tracks can be made from it.
package org.webrtc;

public class AudioSource {

    AudioSource() {
    }
}
