// Stand-in for WebRTC's MediaConstraints: the mandatory key/value pairs of an offer, an answer or
// an audio source.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** The value of the last mandatory pair with this key, or null. */
    String get(String key) {
        String value = null;
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) {
                value = pair.value;
            }
        }
        return value;
    }

    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
