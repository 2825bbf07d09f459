/*
 * Names the three biometric engines, each with a lowercase key from getName; AuthenticationFlow
 * maps the server's "face" and "voice" back to these.
 */
package com.evrafen.biometrid_auth_android_sdk.enums;

public enum Engine {
    Voice() {
        @Override
        public String getName() {
            return "voice";
        }
    },
    Face() {
        @Override
        public String getName() {
            return "face";
        }
    },
    Document() {
        @Override
        public String getName() {
            return "document";
        }
    };

    public abstract String getName();
}
