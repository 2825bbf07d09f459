/*
 * Stand-in for the Kanopi fingerscan library (asia.kanopi.fingerscan), a USB fingerprint reader: a
 * plain device whose finger image is the file named by the system property "fingerprint.image".
 * Without that file no reader is plugged in. scan() posts the reader's progress to the status
 * handler and the captured image (or the reader's error) as Messages whose Bundle holds "status",
 * "img" and "errorMessage".
 */
package asia.kanopi.fingerscan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Fingerprint {
    private static final String TAG = "Fingerprint";

    private static final int STATUS_ERROR = -1;
    private static final int STATUS_SCANNED = 0;
    private static final int STATUS_SETTING_UP = 1;
    private static final int STATUS_READY = 2;
    private static final int STATUS_FINGER_DETECTED = 3;
    private static final int STATUS_RECEIVING_IMAGE = 4;
    private static final int STATUS_POWERED_ON = 5;
    private static final int STATUS_READER_OFF = 7;

    private int status = STATUS_READER_OFF;
    private Handler printHandler;
    private Handler updateHandler;

    /** Scans once; the image and the progress both go to the one handler. */
    public void scan(Context context, Handler handler) {
        scan(context, handler, handler);
    }

    public void scan(Context context, Handler printHandler, Handler updateHandler) {
        this.printHandler = printHandler;
        this.updateHandler = updateHandler;
        String path = System.getProperty("fingerprint.image");
        if (path == null || !new File(path).isFile()) {
            post(updateHandler, STATUS_ERROR, "No USB devices found", null);
            return;
        }
        byte[] image;
        try {
            image = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.e(TAG, "Reading the reader failed", e);
            post(updateHandler, STATUS_ERROR, "Error reading fingerprint: " + e.getMessage(), null);
            return;
        }
        post(updateHandler, STATUS_SETTING_UP, null, null);
        post(updateHandler, STATUS_POWERED_ON, null, null);
        post(updateHandler, STATUS_READY, null, null);
        post(updateHandler, STATUS_FINGER_DETECTED, null, null);
        post(updateHandler, STATUS_RECEIVING_IMAGE, null, null);
        post(printHandler, STATUS_SCANNED, null, image);
    }

    public int getStatus() {
        return status;
    }

    /** Drops what has not been delivered yet and reports the reader off. */
    public void turnOffReader() {
        if (printHandler != null) printHandler.removeCallbacksAndMessages(this);
        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(this);
            post(updateHandler, STATUS_READER_OFF, null, null);
        }
    }

    private void post(Handler handler, int newStatus, String errorMessage, byte[] image) {
        status = newStatus;
        Bundle data = new Bundle();
        data.putInt("status", newStatus);
        if (errorMessage != null) data.putString("errorMessage", errorMessage);
        if (image != null) data.putByteArray("img", image);
        // The message's object marks it as this reader's, so turnOffReader can withdraw it.
        Message message = handler.obtainMessage(newStatus, this);
        message.setData(data);
        handler.sendMessage(message);
    }
}
