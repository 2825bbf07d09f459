/*
 * Robolectric tests of the voice engine: recording through Robolectric's AudioRecord shadow fed
 * with sine tones, the WAV file the recording writes, and the status the server gives each
 * submitted file. record installs an audio source that yields the tone and then empty reads. It
 * waits until the tone is consumed, then runs the main looper so the recording callback arrives.
 * submit pairs each submitAudioFile call with the status in its callback. Server state builds up
 * across the submissions inside a test, so their order decides the statuses.
 */
package com.evrafen.biometrid_auth_android_sdk.engines;

import static com.evrafen.biometrid_auth_android_sdk.enums.VoiceResponseStatus.*;
import static com.evrafen.biometrid_auth_android_sdk.enums.SessionType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.Language;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.http.EnrollStatusResponse;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthUserCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthVoiceCallback;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class BiometridAuthVoiceTest extends Callbacks {
    /**
     * The recorder proxy seen as a voice callback: in authSubmitAudioCallback index 3 is the
     * status and 6 the error.
     */
    private final AuthVoiceCallback voiceCb = (AuthVoiceCallback) cb;

    @Test
    public void enrolsAndVerifiesARecordedVoice() throws Exception {
        init();
        String id = user("ref-voice");
        BiometridAuthVoice voice = BiometridAuthVoice.getInstance();
        voice.setLanguage(Language.Portuguese);
        voice.init(id, ENROLL, voiceCb);
        String prompt = (String) next("authVoiceInitCallback")[3];
        voice.init(id, ENROLL, voiceCb);
        // A second init for the same user and session type gives the same prompt, at index 3.
        assertEquals(prompt, next("authVoiceInitCallback")[3]);

        short[] tone = tone(300, 6000);
        String wav = record(tone);
        // The WAV file is named after the prompt.
        assertTrue(wav, wav.endsWith(prompt + ".wav"));
        ByteBuffer le = ByteBuffer.wrap(Files.readAllBytes(Paths.get(wav))).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 counts everything after its first 8 bytes, and offset 24 holds
        // the sample rate.
        assertEquals(le.capacity() - 8, le.getInt(4));
        assertEquals(8000, le.getInt(24));
        // The data size at offset 40 is in bytes, so it is halved for 16-bit samples. For 24000
        // samples it must read 48000, and the samples start at byte 44.
        int samples = le.getInt(40) / 2;
        assertEquals(tone.length, samples);
        for (int i = 0; i < samples; i++) {
            assertEquals(tone[i], le.getShort(44 + 2 * i));
        }

        assertEquals(AudioSubmittedWithSuccess, submit(id, wav, ENROLL));
        assertEquals(AudioSubmittedWithSuccess, submit(id, wav, ENROLL));
        // The first two enrolment files are accepted, and the third completes the enrolment.
        assertEquals(SessionCompletedWithSuccess, submit(id, wav, ENROLL));
        BiometridAuthUser.getInstance().getUserStatus(id, (AuthUserCallback) cb);
        EnrollStatusResponse status = (EnrollStatusResponse) next("userStatusCallback")[2];
        assertTrue(status.getVoiceEngineEnrollStatus(Language.Portuguese));
        assertFalse(status.getVoiceEngineEnrollStatus(Language.English));
        voice.getAuthenticationFlow(id, voiceCb);
        assertEquals(Engine.Voice, next("authFlowCallback")[2]);

        voice.init(id, VERIFY, voiceCb);
        next("authVoiceInitCallback");
        // A new recording of the same tone verifies.
        assertEquals(SessionCompletedWithSuccess, submit(id, record(tone), VERIFY));
    }

    @Test
    public void voiceStatusesFollowTheServersAnswer() throws Exception {
        init();
        String first = user("ref-1");
        String second = user("ref-2");
        BiometridAuthVoice voice = BiometridAuthVoice.getInstance();
        voice.setLanguage(Language.English);
        voice.setAudioFileName(null);
        voice.recordAudio(100, voiceCb);
        // With a null file name, the recording reports SOME_PROBLEM_OCCURRED at index 3.
        assertEquals(Errors.SOME_PROBLEM_OCCURRED, next("authRecordAudioCallback")[3]);
        voice.setAudioFileName("same");
        String same = record(tone(300, 6000));
        voice.setAudioFileName("other");
        String other = record(tone(900, 6000));
        voice.setAudioFileName("quiet");
        // same and other differ in pitch, 300 Hz against 900 Hz; quiet is the same pitch at
        // amplitude 50 instead of 6000.
        String quiet = record(tone(300, 50));
        // A folder holds the WAV's name: the recording reports its failure, and no success after it.
        new File(System.getProperty("java.io.tmpdir"), "taken.wav").mkdir();
        voice.setAudioFileName("taken");
        voice.recordAudio(100, voiceCb);
        // Runs the main looper's posted work so that the failure callback is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Errors.UNABLE_TO_WRITE_IN_FILE, next("authRecordAudioCallback")[3]);
        // calls being empty means no success callback came after the failure.
        assertTrue(calls.isEmpty());

        assertEquals(SessionFailed, submit(second, quiet, ENROLL));
        assertEquals(VoiceNotEnrolled, submit(second, same, VERIFY));
        assertEquals(NoVoiceEngineConfigurationAvailable, submit(second, same, PROCESS));
        for (int i = 0; i < 3; i++) {
            // Three enrolments of the same file complete it, so a fourth reports
            // VoiceAlreadyEnrolled.
            submit(first, same, ENROLL);
        }
        assertEquals(VoiceAlreadyEnrolled, submit(first, same, ENROLL));
        assertEquals(SessionFailed, submit(first, other, VERIFY));
        assertEquals(SessionFailed, submit(first, other, ADAPT));
        assertEquals(SessionFailed, submit(first, quiet, VERIFY));
        // Three failed attempts in a row come just before this, so even the right voice now hits
        // the request limit.
        assertEquals(RequestLimitReached, submit(first, same, VERIFY));
        BiometridAuth.getInstance().restartUserSession(first, voiceCb);
        next("restartSessionCallback");
        // Restarting the session lifts that limit.
        assertEquals(SessionCompletedWithSuccess, submit(first, same, ADAPT));
        // A JPEG submitted as audio gives ProblemOccurred.
        assertEquals(ProblemOccurred, submit(first, BiometridAuthFaceTest.image(1), VERIFY));
        voice.setLanguage(Language.Spanish);
        // English is the only enrolled language, and Spanish has no voice configuration on this
        // server.
        assertEquals(NoVoiceEngineConfigurationAvailable, submit(first, same, VERIFY));
        voice.setLanguage(Language.English);
        voice.submitAudioFile("no-such-user", same, VERIFY, voiceCb);
        Object[] refused = next("authSubmitAudioCallback");
        assertEquals(ProblemOccurred, refused[3]);
        assertEquals(Errors.SOME_PROBLEM_OCCURRED, refused[6]);
        // data with no message maps to null.
        assertNull(voice.evaluateResponseStatus(new JSONObject("{data:{}}")));
    }

    @Test
    public void reportsAFailedOrMalformedReply() throws Exception {
        HttpServer broken = initBroken();
        BiometridAuthVoice voice = BiometridAuthVoice.getInstance();
        voice.setLanguage(Language.English);
        voice.init("id", ENROLL, voiceCb);
        failed("authVoiceInitCallback");
        // An empty file is enough, since every reply after init is the HTML page.
        String wav = File.createTempFile("voice", ".wav").getPath();
        voice.submitAudioFile("id", wav, ENROLL, voiceCb);
        failed("authSubmitAudioCallback");
        broken.stop(0);
        // Once the server stops, nothing listens on its port, and the submission still ends as a
        // failure.
        voice.submitAudioFile("id", wav, ENROLL, voiceCb);
        failed("authSubmitAudioCallback");
    }

    private Object submit(String id, String wav, SessionType type) throws Exception {
        BiometridAuthVoice.getInstance().submitAudioFile(id, wav, type, voiceCb);
        return next("authSubmitAudioCallback")[3];
    }

    private static short[] tone(int hertz, int amplitude) {
        // Three seconds at 8000 samples a second, which is the rate the WAV header must report.
        short[] tone = new short[3 * 8000];
        for (int i = 0; i < tone.length; i++) {
            // For example, hertz 300, amplitude 6000 and i = 1 give 6000 * sin(0.2356), about
            // 1400.4, which the cast cuts to 1400.
            tone[i] = (short) (amplitude * Math.sin(2 * Math.PI * hertz * i / 8000));
        }
        return tone;
    }

    // Robolectric's microphone hears the tone, then silence with no samples, as a paused stream.
    private String record(short[] tone) throws Exception {
        AtomicInteger heard = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Gives at most the rest of the tone. getAndAdd moves the shared position, so the
                // waiting loop below sees how much was heard.
                int n = Math.min(size, tone.length - heard.get());
                if (n <= 0) {
                    // Once the tone is used up, each read waits 5 ms and returns no samples, so
                    // the recorder keeps polling without spinning.
                    LockSupport.parkNanos(5_000_000);
                    return 0;
                }
                System.arraycopy(tone, heard.getAndAdd(n), data, offset, n);
                return n;
            }
        });
        BiometridAuthVoice.getInstance().recordAudio(1000, voiceCb);
        // Waits up to 200 × 20 ms, that is 4 s, for the recorder to read the whole tone.
        for (int i = 0; i < 200 && heard.get() < tone.length; i++) {
            Thread.sleep(20);
        }
        // Moves the main looper a second forward so that callbacks posted in that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Object[] call = next("authRecordAudioCallback");
        // Index 1 must be true; index 2 is the written WAV path.
        assertEquals(true, call[1]);
        return (String) call[2];
    }
}
