// Stand-in for WebRTC's SessionDescription: an offer or answer and its SDP text.
package org.webrtc;

public class SessionDescription {
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public enum Type {
        OFFER, ANSWER;

        /** The name used on the wire ("offer", "answer"). */
        public String canonicalForm() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }
}
