/*
 * Exercises BiometridAuthDocs against a test server: each SDK call reports through the shared
 * callback, and next(name) yields an array whose elements 1 to 3 are the success flag, response
 * object and error of that callback. The first test covers document validation and face comparison
 * from paths and from base64 strings; the second switches to the server from initBroken and
 * expects each method to report failure. data checks the flag and error together and returns the
 * data object for further asserts.
 */
package com.evrafen.biometrid_auth_android_sdk.engines;

import static org.junit.Assert.assertEquals;

import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthDocsCallback;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiometridAuthDocsTest extends Callbacks {
    /**
     * cb comes from Callbacks and is cast here so the docs methods accept it.
     */
    private final AuthDocsCallback docs = (AuthDocsCallback) cb;

    @Test
    public void validatesDocumentsAndComparesFaces() throws Exception {
        init();
        BiometridAuthDocs sdk = BiometridAuthDocs.getInstance();
        String photo = BiometridAuthFaceTest.image(1);
        String other = BiometridAuthFaceTest.image(2);

        sdk.validateDocument(photo, other, docs);
        // Two images give a document whose data reports two sides; an empty second side with
        // image(0) is the failing case below.
        assertEquals(2, data(next("validateDocCallback"), true, null).getInt("sides"));
        sdk.validateDocument(BiometridAuthFaceTest.image(0), "", docs);
        assertEquals("DOCUMENT_NOT_READABLE", data(next("validateDocCallback"), false, Errors.SOME_PROBLEM_OCCURRED).getString("message"));

        sdk.validateEntity(photo, photo, docs);
        data(next("validateEntityCallback"), true, null);
        sdk.validateEntity(photo, other, docs);
        assertEquals("FACE_COMPARISON_FAILED", data(next("validateEntityCallback"), false, Errors.SOME_PROBLEM_OCCURRED).getString("message"));

        BiometridAuthFace faces = BiometridAuthFace.getInstance();
        String face = faces.convertPathToBase64(photo);
        sdk.validateEntityBase64(face, faces.convertPathToBase64(photo), docs);
        // For the base64 calls the message is read from the top of the response object, not from
        // its data object as in the path-based calls.
        assertEquals("FACE_COMPARED_WITH_SUCCESS", ((JSONObject) next("validateEntityCallback")[2]).getString("message"));
        sdk.validateEntityBase64(face, faces.convertPathToBase64(other), docs);
        assertEquals("FACE_COMPARISON_FAILED", ((JSONObject) next("validateEntityCallback")[2]).getString("message"));
        sdk.validateEntityBase64(face, "not a photo", docs);
        // An unreadable base64 photo still reaches the callback, with the error in element 3 and
        // INVALID_PHOTO as the message.
        Object[] bad = next("validateEntityCallback");
        assertEquals(Errors.SOME_PROBLEM_OCCURRED, bad[3]);
        assertEquals("INVALID_PHOTO", ((JSONObject) bad[2]).getString("message"));
    }

    @Test
    public void reportsAMalformedReply() throws Exception {
        HttpServer broken = initBroken();
        BiometridAuthDocs sdk = BiometridAuthDocs.getInstance();
        String photo = BiometridAuthFaceTest.image(1);
        sdk.validateDocument(photo, "", docs);
        failed("validateDocCallback");
        sdk.validateEntity(photo, photo, docs);
        failed("validateEntityCallback");
        sdk.validateEntityBase64("face", "photo", docs);
        failed("validateEntityCallback");
        // stop(0) closes the server at once, without waiting for open exchanges to finish.
        broken.stop(0);
    }

    /**
     * getJSONObject throws when element 2 has no data key, so a reply missing it fails the test
     * here.
     */
    private static JSONObject data(Object[] call, boolean success, Errors error) throws Exception {
        assertEquals(success, call[1]);
        assertEquals(error, call[3]);
        return ((JSONObject) call[2]).getJSONObject("data");
    }
}
