/*
 * Kinds of session, each with a lowercase name from getName; AnalyzeFace receives one in its
 * constructor and passes it back to its callback unchanged.
 */
package com.evrafen.biometrid_auth_android_sdk.enums;

public enum SessionType {
    ENROLL() {
        @Override
        public String getName() {
            return "enroll";
        }
    },
    VERIFY() {
        @Override
        public String getName() {
            return "verify";
        }
    },
    ADAPT() {
        @Override
        public String getName() {
            return "adapt";
        }
    },
    PROCESS(){
        @Override
        public String getName() {
            return "process";
        }
    };

    public abstract String getName();
}
