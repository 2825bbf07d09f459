/*
 * Lists the error codes the SDK hands to its callbacks, each returning a fixed message string
 * through getMessage. The http tasks in this package pass SOME_PROBLEM_OCCURRED,
 * FACE_ALREADY_DETECTED_ON_GALLERY and FACE_RECOGNITION_FAILED as the last argument of a failed
 * callback and null on success.
 */
package com.evrafen.biometrid_auth_android_sdk.enums;

public enum Errors {
    NOT_INITIALIZED() {
        @Override
        public String getMessage() {
            return "NOT_INITIALIZED";
        }
    },
    NO_INTERNET() {
        @Override
        public String getMessage() {
            return "NO_INTERNET";
        }
    },
    INVALID_BIOMETRID_INITIALIZATION(){
        @Override
        public String getMessage() {
            return "INVALID_BIOMETRID_INITIALIZATION";
        }
    },
    SOME_PROBLEM_OCCURRED(){
        @Override
        public String getMessage() {
            return "SOME_PROBLEM_OCCURRED";
        }
    },
    /**
     * Its message is not its constant name: getMessage returns "USERID_NOT_EXISTS", so code that
     * matches on the message text must use that string and not name().
     */
    USER_ID_DOES_NOT_EXIST(){
        @Override
        public String getMessage() {
            return "USERID_NOT_EXISTS";
        }
    },
    UNABLE_TO_WRITE_IN_FILE(){
        @Override
        public String getMessage() {
            return "UNABLE_TO_WRITE_IN_FILE";
        }
    },
    DEVICE_NOT_SUPPORTED(){
        @Override
        public String getMessage() {
            return "DEVICE_NOT_SUPPORTED";
        }
    },

    // Face errors
    FACE_ALREADY_DETECTED_ON_GALLERY(){
        @Override
        public String getMessage() {
            return "FACE_ALREADY_DETECTED_ON_GALLERY";
        }
    },

    FACE_RECOGNITION_FAILED(){
        @Override
        public String getMessage() {
            return "FACE_RECOGNITION_FAILED";
        }
    },

    FACE_ADAPTATION_FAILED(){
        @Override
        public String getMessage() {
            return "FACE_ADAPTATION_FAILED";
        }
    },

    PROCESS_CANCELED() {
        @Override
        public String getMessage() {
            return "PROCESS_CANCELED";
        }
    },

    PROCESS_FAILED(){
        @Override
        public String getMessage() {
            return "PROCESS_FAILED";
        }
    },


    LIVENESS_NOT_AVAILABLE(){
        @Override
        public String getMessage() {
            return "LIVENESS_NOT_AVAILABLE";
        }
    },
    LIVENESS_UNDETERMINED(){
        @Override
        public String getMessage() {
            return "LIVENESS_UNDETERMINED";
        }
    },

    TIMEOUT() {
        @Override
        public String getMessage() {
            return "TIMEOUT";
        }
    },
    NO_LIVENESS_RESULT(){
        @Override
        public String getMessage() {
            return "NO_LIVENESS_RESULT";
        }
    };

    /**
     * Each constant overrides this, and all but USER_ID_DOES_NOT_EXIST return exactly their
     * constant name, so for those the message and name() agree.
     */
    public abstract String getMessage();
}
