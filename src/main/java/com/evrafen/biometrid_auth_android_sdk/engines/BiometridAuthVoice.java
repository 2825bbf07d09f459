/*
 * Records mono 16-bit PCM audio from the microphone at 8000 Hz into a temporary raw file on a
 * background thread, then after a delay converts it to a WAV file and reports its path through an
 * AuthVoiceCallback. It also starts the REST tasks for the voice pending check, audio submission
 * and authentication flow, and maps server message codes to VoiceResponseStatus values. All state
 * lives on one shared instance: the reused recorder and buffer, the volatile recording flag read
 * by the writer thread, and the writer thread that stopRecording joins. BiometridAuth must be
 * initialised before getInstance, and setAudioFileName must be called before recordAudio.
 */
package com.evrafen.biometrid_auth_android_sdk.engines;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;

import com.evrafen.biometrid_auth_android_sdk.BiometridAuth;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.Language;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.enums.VoiceResponseStatus;
import com.evrafen.biometrid_auth_android_sdk.http.AuthenticationFlow;
import com.evrafen.biometrid_auth_android_sdk.http.SubmitAudio;
import com.evrafen.biometrid_auth_android_sdk.http.VoiceIsPending;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthVoiceCallback;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose recorder, buffer and flags are shared by every caller; each public method
 * replaces mCallback with the callback it was given.
 */
public class BiometridAuthVoice {

    /**
     * EXCEPTIONS
     */

    private static final String UNINITIALISED_EXCEPTION_MESSAGE = "ERROR: BiometridLibrary Not Initialized";

    /**
     * VARIABLES
     */

    private final int SAMPLE_RATE = 8000;          // Sample rate in Hz.
    /**
     * Created lazily on the first successful getInstance call and kept for the life of the
     * process.
     */
    private static BiometridAuthVoice sInstance;
    private AuthVoiceCallback mCallback;           // The latest caller's callback.
    private AudioRecord mRecorder;                 // Object to utilize the raw audio data.
    private short[] mBuffer;                       // Object to retrieve recorded audio.
    private volatile boolean mIsRecording = false; // Indicate if audio recording is proceeding.
    private Thread mRecordingThread;               // Writes the RAW file while recording.
    private double mEMA = 0.0;                     // Exponential moving average of the amplitude.
    private String mAudioFileName = null;          // Name of the audio file.
    private Language mLanguage = Language.English;

    /**
     * Synchronized so that two threads cannot create two instances; the initialisation check runs
     * on every call, so it throws IllegalStateException even when the instance already exists.
     */
    public static synchronized BiometridAuthVoice getInstance() {
        if (!BiometridAuth.getInstance().isInit()) {
            throw new IllegalStateException(UNINITIALISED_EXCEPTION_MESSAGE);
        }
        if (sInstance == null) {
            sInstance = new BiometridAuthVoice();
        }
        return sInstance;
    }

    public void init(String userReference, SessionType sessionType, AuthVoiceCallback callback) {
        this.mCallback = callback;
        // Relative path that the task joins to the REST base URL; for user reference "u1" it is
        // "users/u1/voice/is-pending". The result reaches the caller through the callback, not a
        // return value.
        String url = "users/" + userReference + "/voice/is-pending";
        VoiceIsPending voiceIsPendingTask = new VoiceIsPending(BiometridAuth.getInstance().getRestApiURL(), url, userReference, sessionType, callback);
        voiceIsPendingTask.execute();
    }

    public void submitAudioFile(String userReference, String audioFilePath, SessionType sessionType, AuthVoiceCallback callback) {
        this.mCallback = callback;
        // The path embeds the session type's name, so the same audio file is routed to a different
        // endpoint per session type.
        String url = "users/" + userReference + "/dialogue/" + sessionType.getName() + "/voice";
        SubmitAudio submitAudioTask = new SubmitAudio(BiometridAuth.getInstance().getRestApiURL(), url, audioFilePath, sessionType, callback);
        submitAudioTask.execute();
    }

    public void getAuthenticationFlow(String userReference, AuthVoiceCallback callback) {
        this.mCallback = callback;
        // The flow task gets only the callback, not the user reference, since the user is already
        // encoded in the path.
        String url = "users/" + userReference + "/custom/process/flow";
        AuthenticationFlow process = new AuthenticationFlow(BiometridAuth.getInstance().getRestApiURL(), url, callback);
        process.execute();
    }

    /**
     * Duration is in milliseconds because it is passed to Handler.postDelayed; 3000 records about
     * three seconds before conversion starts.
     */
    public void recordAudio(int duration, final AuthVoiceCallback callback) {
        this.mCallback = callback;
        // Without a prior setAudioFileName the method fails at once with SOME_PROBLEM_OCCURRED and
        // records nothing.
        if (mAudioFileName != null) {
            final String raw_location = startRecording(callback);
            // A no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one, such as the main thread; the Runnable runs there after the
            // delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null path means startRecording already failed and reported it; this branch
                    // reports SOME_PROBLEM_OCCURRED as well once the delay ends.
                    if (raw_location != null) {
                        String audio_file_location = stopRecording(callback, raw_location);
                        // stopRecording has already reported its own failure.
                        if (audio_file_location != null) {
                            // Success hands back the absolute path of the WAV file built by
                            // stopRecording.
                            mCallback.authRecordAudioCallback(true, audio_file_location, null);
                        }
                    } else {
                        mCallback.authRecordAudioCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
                    }
                }
            }, duration);
        } else {
            callback.authRecordAudioCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
        }
    }

    private String startRecording(AuthVoiceCallback callback) {
        this.mCallback = callback;
        try {
            // The recorder and buffer are built once and reused by later recordings.
            // getMinBufferSize returns a size in bytes, and the same number is used as the short
            // array's length.
            if (mBuffer == null || mRecorder == null) {
                int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                mBuffer = new short[bufferSize];
                mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            }
            // Noise suppression is attached to the recorder's audio session only on devices that
            // support it.
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(mRecorder.getAudioSessionId());
            }
            // The flag is set before the writer thread starts, so its loop does not exit on the
            // first check.
            mIsRecording = true;
            mRecorder.startRecording();
            // The temp file goes to the default temp directory; writeInFile returns its path at
            // once while the thread keeps writing.
            return writeInFile(callback, File.createTempFile("temp_", ".raw"));
        } catch (Exception e) {
            callback.authRecordAudioCallback(false, null, Errors.SOME_PROBLEM_OCCURRED);
        }
        return null;
    }

    private String stopRecording(AuthVoiceCallback callback, String raw_audio) {
        this.mCallback = callback;
        try {
            // Clearing the flag ends the writer thread's loop; wait until it has flushed and closed
            // the RAW file, or the WAV would miss the last samples.
            mIsRecording = false;
            // The recorder is stopped but not released, so the next startRecording reuses it.
            mRecorder.stop();
            mRecordingThread.join();
            WavConverter wavConverter = new WavConverter(raw_audio); // Recording stopped - convert raw audio file to WAV.
            // The WAV name comes from mAudioFileName, so repeated recordings with the same name
            // overwrite each other; name "sample" gives tmpdir/sample.wav.
            File file = new File(System.getProperty("java.io.tmpdir") + File.separator + mAudioFileName + ".wav"); // Create WAV file in temporary directory.
            wavConverter.rawToWave(file);
            return file.getAbsolutePath();
        } catch (Exception e) {
            callback.authRecordAudioCallback(false, null, Errors.UNABLE_TO_WRITE_IN_FILE);
        }
        return null;
    }

    /**
     * Starts the writer thread and returns the file path without waiting for it.
     */
    private String writeInFile(final AuthVoiceCallback callback, final File file) {
        Thread recordingThread = new Thread(new Runnable() {
            public void run() {
                DataOutputStream output = null;
                try {
                /* Write to the temporary RAW file while audio is being recorded.
                The RAW file is deleted once it has been converted to WAV.*/
                    output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                    // Each pass blocks in read until up to mBuffer.length samples arrive, and the
                    // loop ends once stopRecording clears the flag.
                    while (mIsRecording) {          // Capture audio window.
                        int num_read = mRecorder.read(mBuffer, 0, mBuffer.length);
                        // A negative num_read, which AudioRecord returns as an error code, makes
                        // this loop write nothing for that pass.
                        for (int i = 0; i < num_read; i++) {
                            // writeShort stores each sample big-endian in two bytes; rawToWave
                            // relies on this order when it swaps bytes.
                            output.writeShort(mBuffer[i]);
                        }
                    }
                } catch (IOException e) {
                    // These callbacks run on the writer thread, not on the thread that called
                    // recordAudio.
                    callback.authRecordAudioCallback(false, null, Errors.UNABLE_TO_WRITE_IN_FILE);
                } finally {
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {
                            callback.authRecordAudioCallback(false, null, Errors.UNABLE_TO_WRITE_IN_FILE);
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                callback.authRecordAudioCallback(false, null, Errors.UNABLE_TO_WRITE_IN_FILE);
                            }
                        }
                    }
                }
            }
        });
        recordingThread.start();
        // Stored so that stopRecording can join this thread before converting the file.
        mRecordingThread = recordingThread;
        return file.getAbsolutePath();
    }

    /**
     * HELPERS
     */

    private double soundDb(double reference, double ampl) {
        return 20.0 * Math.log10(getAmplitudeEMA(ampl) / reference);
    }

    private double getAmplitudeEMA(double amplitude) {
        final double EMA_FILTER = 0.7;
        mEMA = EMA_FILTER * amplitude + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }

    /**
     * Loads the whole raw file into memory, writes a 44-byte WAV header, then writes the samples
     * in little-endian order.
     */
    private class WavConverter {
        private File rawAudioFile; // File object of file containing the raw PCM data to be converted.

        // Constructor - set audio data to be converted.
        private WavConverter(String audio_location) {
            rawAudioFile = new File(audio_location); // Assign file for conversion.
        }

        // Convert raw audio.
        private void rawToWave(File wavFile) throws IOException {
            // Read raw audio file into byte array.
            byte[] rawData = new byte[(int) rawAudioFile.length()]; // Create byte array to store audio data,
            DataInputStream input = null;
            try {
                input = new DataInputStream(new FileInputStream(rawAudioFile));
                input.read(rawData);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Write wave file to stage.
            DataOutputStream output = null;
            try {
                output = new DataOutputStream(new FileOutputStream(wavFile));
                // byteRate is 8000 * 2 = 16000 bytes per second. The RIFF size adds 36 for the
                // header bytes that follow the size field, so two seconds (32000 data bytes) gives
                // 32036.
                long longSampleRate = SAMPLE_RATE, totalAudioLen = rawData.length, totalDataLen = totalAudioLen + 36, byteRate = longSampleRate * 2;
                final byte RIFF_HEADER[] = {'R', 'I', 'F', 'F'}, WAVE_HEADER[] = {'W', 'A', 'V', 'E'}, FMT_HEADER[] = {'f', 'm', 't', ' '}, DATA_HEADER[] = {'d', 'a', 't', 'a'};
                // blockAlign of 2 is one channel times 16 bits, i.e. two bytes per sample frame.
                short channels = 1, pcmAudioFormat = 1, blockAlign = 2, bitsPerSample = 16;
                writeString(output, RIFF_HEADER);        // WAV container.
                writeInt(output, (int) totalDataLen);    // Number of bytes to follow.
                writeString(output, WAVE_HEADER);        // File type.
                writeString(output, FMT_HEADER);         // Header.
                writeInt(output, 16);                    // Size of 'fmt ' chunk.
                // Format code 1 marks uncompressed PCM in the WAV fmt chunk.
                writeShort(output, pcmAudioFormat);
                writeShort(output, channels);
                writeInt(output, (int) longSampleRate);
                writeInt(output, (int) byteRate);
                writeShort(output, blockAlign);
                writeShort(output, bitsPerSample);
                writeString(output, DATA_HEADER);
                writeInt(output, (int) totalAudioLen);
                ByteBuffer byteBuffer = ByteBuffer.wrap(rawData);
                // Reading the big-endian raw bytes as little-endian swaps each sample: 0x1234
                // stored as bytes 12 34 is read as 0x3412.
                ShortBuffer shortBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                short[] audioShorts = new short[rawData.length / 2];      // Convert the byte array to short array.
                shortBuffer.get(audioShorts);
                // ByteBuffer writes big-endian by default, so 0x3412 goes out as bytes 34 12,
                // which is 0x1234 in WAV's little-endian order.
                byteBuffer = ByteBuffer.allocate(audioShorts.length * 2); // Write the samples back with swapped byte order.
                for (short s : audioShorts) {
                    byteBuffer.putShort(s);
                }
                output.write(byteBuffer.array());
            } finally {
                if (output != null) {
                    try {
                        output.close();
                        // Because this runs in finally, the raw file is deleted even when writing
                        // the WAV threw, as long as the stream was opened and closed without
                        // error.
                        rawAudioFile.delete();      // Remove last recorded raw audio file from stage.
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Write bytes to the output stream.
        private void writeString(DataOutputStream output, byte[] value) throws IOException {
            for (int i = 0; i < value.length; i++) {
                output.write(value[i]);
            }
        }

        // Write int to the output stream as little-endian bytes.
        private void writeInt(DataOutputStream output, int value) throws IOException {
            // DataOutputStream.write keeps only the low eight bits of each shifted value, so 16000
            // (0x3E80) is written as 80 3E 00 00.
            output.write(value >> 0);
            output.write(value >> 8);
            output.write(value >> 16);
            output.write(value >> 24);
        }

        // Write short to the output stream as little-endian bytes.
        private void writeShort(DataOutputStream output, short value) throws IOException {
            // Same low-byte-first scheme on two bytes: 16 becomes 10 00.
            output.write(value >> 0);
            output.write(value >> 8);
        }
    }

    /**
     * GETTER / SETTER
     */

    public void setAudioFileName(String name) {
        // Must be non-null before recordAudio; it becomes the base name of the WAV file in the
        // temp directory.
        mAudioFileName = name;
    }

    public Language getLanguage() {
        return this.mLanguage;
    }

    public void setLanguage(Language newLanguage) {
        this.mLanguage = newLanguage;
    }

    /**
     * EVALUATE
     */

    public VoiceResponseStatus evaluateResponseStatus(JSONObject response) {
        // Returns null when "data" has no "message", or when "data" is absent and the
        // JSONException is only logged; any unlisted code maps to ProblemOccurred.
        VoiceResponseStatus status = null;
        String resultCode = null;
        try {
            JSONObject data = response.getJSONObject("data");
            if (data.has("message")) {
                resultCode = data.getString("message");
            }
            if (resultCode != null) {
                switch (resultCode) {
                    // Three success codes, one per session outcome, all map to the same completed
                    // status.
                    case "CLAIMANT_ADAPTED_WITH_SUCCESS":
                        status = VoiceResponseStatus.SessionCompletedWithSuccess;
                        break;
                    case "AUDIO_ENROLLED_WITH_SUCCESS":
                        status = VoiceResponseStatus.SessionCompletedWithSuccess;
                        break;
                    case "AUDIO_RECOGNIZED_WITH_SUCCESS":
                        status = VoiceResponseStatus.SessionCompletedWithSuccess;
                        break;
                    case "AUDIO_SAMPLE_NOT_SUITABLE_FOR_ADAPTION":
                        status = VoiceResponseStatus.SessionFailed;
                        break;
                    case "AUDIO_ENROLLMENT_FAILED":
                        status = VoiceResponseStatus.SessionFailed;
                        break;
                    case "AUDIO_RECOGNITION_PROCESS_FAILED":
                        status = VoiceResponseStatus.SessionFailed;
                        break;
                    case "AUDIO_SUBMITTED_WITH_SUCCESS":
                        status = VoiceResponseStatus.AudioSubmittedWithSuccess;
                        break;
                    case "USER_VOICE_ALREADY_ENROLLED":
                        status = VoiceResponseStatus.VoiceAlreadyEnrolled;
                        break;
                    case "ENROLL_USER_VOICE_FIRST":
                        status = VoiceResponseStatus.VoiceNotEnrolled;
                        break;
                    case "NO_VOICE_ENGINE_CONFIGURATION_AVAILABLE":
                        status = VoiceResponseStatus.NoVoiceEngineConfigurationAvailable;
                        break;
                    case "REQUEST_LIMIT_REACHED":
                        status = VoiceResponseStatus.RequestLimitReached;
                        break;
                    default:
                        status = VoiceResponseStatus.ProblemOccurred;
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * BOOLEANS
     */

    private boolean isInternetAvailable() {
        try {
            Process ipProcess = Runtime.getRuntime().exec("ping -c 1 google.com");
            return (ipProcess.waitFor() == 0);
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
