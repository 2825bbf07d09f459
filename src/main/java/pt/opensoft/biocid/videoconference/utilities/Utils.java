/*
 * Holds static app helpers. A Room migration rebuilds the user table, and connectToSignalingServer
 * connects to an endpoint it reads through getProperty from a bundled properties asset. There are
 * camera and microphone permission checks, plus a dialog that either requests the permissions
 * again or opens the app settings. A last helper picks the prompt text for a scheduled
 * authentication type. Apart from the signaling connection relying on getProperty, the helpers do
 * not depend on one another.
 */
package pt.opensoft.biocid.videoconference.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import io.socket.client.Socket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.enums.ScheduledAuthType;
import pt.opensoft.biocid.interfaces.PermissionsCallback;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.handlers.SignalingHandler;

public class Utils {
    /**
     * Room runs this when it opens a version 1 database as version 2. It rebuilds user with twelve
     * columns, every INTEGER one declared not null, and uid as the primary key.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE user_new (uid INTEGER not null, " +
                    "user_id INTEGER not null, " +
                    "user_name TEXT, " +
                    "has_pin INTEGER not null, " +
                    "is_authenticated INTEGER not null, " +
                    "logged_in INTEGER not null, " +
                    "pin INTEGER not null, " +
                    "has_fingerprint INTEGER not null, " +
                    "phone TEXT, " +
                    "is_verified INTEGER not null, " +
                    "secret TEXT, " +
                    "is_employee INTEGER not null, " +
                    "PRIMARY KEY(uid))");
            // Copies every row before the old table is dropped. Values map by position, so both
            // column lists must stay in the same order. A NULL in any INTEGER column of the old
            // rows makes this insert fail on the not-null constraint.
            database.execSQL("INSERT INTO user_new (uid, " +
                    "user_id, " +
                    "user_name, " +
                    "has_pin, " +
                    "is_authenticated, " +
                    "logged_in, " +
                    "pin, " +
                    "has_fingerprint, " +
                    "phone, " +
                    "is_verified, " +
                    "secret, " +
                    "is_employee " +
                    ") SELECT uid, " +
                    "user_id, " +
                    "user_name, " +
                    "has_pin, " +
                    "is_authenticated, " +
                    "logged_in, " +
                    "pin, " +
                    "has_fingerprint, " +
                    "phone, " +
                    "is_verified, " +
                    "secret, " +
                    "is_employee " +
                    "FROM user");
            // The drop must come after the copy, and the rename after the drop, because the name
            // user has to be free before user_new can take it.
            database.execSQL("DROP TABLE user");
            database.execSQL("ALTER TABLE user_new RENAME TO user");
        }
    };

    private Utils() {
    }

    public static Socket connectToSignalingServer(Context context, long identity, String token) {
        // Stays null if the asset can't be read: the IOException is only logged, and the null
        // endpoint is still handed to the signaling handler.
        String endpoint = null;

        try {
            endpoint = getProperty("signaling_server", context);
        } catch (IOException e) {
            Log.d(Utils.class.getName(), String.valueOf(e.getMessage()));
        }

        return SignalingHandler.getInstance().connectToServer(endpoint, identity, token);
    }

    /**
     * Loads the bundled app.prod.properties asset on every call. A missing key returns null. A
     * missing or unreadable asset throws IOException, and try-with-resources closes the stream
     * either way.
     */
    public static String getProperty(String key, Context context) throws IOException {

        Properties properties = new Properties();
        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open("app.prod.properties")) {
            properties.load(inputStream);
        }

        return properties.getProperty(key);
    }

    /**
     * The dialog can't be dismissed by back press or an outside touch, so the user must choose a
     * button. The OK button only hands control back through callback.okButtonFunction and changes
     * no permission.
     */
    public static void permissionsAlert(final Activity activity, final String packageName, final PermissionsCallback callback) {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setMessage(activity.getString(R.string.permissions))
                    .setCancelable(false)
                    .setNeutralButton("Ir para permissões", (dialog, which) -> {
                        // When the system reports no rationale for either permission, as after a
                        // permanent denial, a new request may show no prompt. In that case the app
                        // details screen for packageName is opened with Constants.PERMISSIONS as
                        // the request code. Otherwise both permissions are requested again with
                        // request code 1.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", packageName, null);
                            intent.setData(uri);
                            activity.startActivityForResult(intent, Constants.PERMISSIONS);
                        } else {
                            ActivityCompat.requestPermissions(activity, Constants.REQUIRED_VIDEO_PERMISSIONS, 1);
                        }
                    })
                    .setPositiveButton("OK", (dialog, which) -> callback.okButtonFunction());
          AlertDialog alert = builder.create();
          alert.show();
    }

    /**
     * True when at least one of camera or microphone is not granted, not only when both are
     * missing.
     */
    public static boolean noPermissionsGiven(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A scheduled validation overrides type; otherwise each type has its own text. A null type
     * with validationScheduled false throws NullPointerException at the switch.
     */
    public static String getStringForScheduledAuthType(ScheduledAuthType type, boolean validationScheduled, Context context) {
        Resources resources = context.getResources();

        if (validationScheduled) return resources.getString(R.string.both_auth_scheduled);

        switch (type) {
            case NENHUM:
                return resources.getString(R.string.start_auth);
            case PASSAPORTE:
                return resources.getString(R.string.enter_passaporte);
            case CNI:
                return resources.getString(R.string.enter_cni);
            case AUTENT_BIOMET:
                return resources.getString(R.string.enter_autent_biomet);
            // Any other constant of the enum yields null, so callers can receive a null text.
            default:
                return null;
        }
    }
}
