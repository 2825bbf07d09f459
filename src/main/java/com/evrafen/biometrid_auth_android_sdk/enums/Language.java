/*
 * Languages the SDK supports, each giving a two-letter key through getKey; DeleteEngine sends that
 * key as the "language" field.
 */
package com.evrafen.biometrid_auth_android_sdk.enums;

public enum Language {
    English() {
        @Override
        public String getKey() {
            return "en";
        }
    },
    Spanish() {
        @Override
        public String getKey() {
            return "es";
        }
    },
    Portuguese() {
        @Override
        public String getKey() {
            return "pt";
        }
    };

    public abstract String getKey();
}
