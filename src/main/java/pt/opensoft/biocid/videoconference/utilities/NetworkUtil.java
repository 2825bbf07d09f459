package pt.opensoft.biocid.videoconference.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is on. NetworkInfo is deprecated but still answers on every
 * supported version, and it tells a connected network from one that is only being set up.
 */
@SuppressWarnings("deprecation")
public class NetworkUtil {
    private static final int TYPE_NOT_CONNECTED = 0;
    private static final int TYPE_WIFI = 1;
    private static final int TYPE_MOBILE = 2;
    private static final int TYPE_OTHER = 3;

    private NetworkUtil() {
    }

    /**
     * 0 when there is no connected network; any other value names the kind of network, so a
     * change from 0 to another value means the device has reconnected.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return TYPE_MOBILE;
            default:
                return TYPE_OTHER;
        }
    }

    /**
     * Never null, because the text is sent as a request header.
     */
    public static String getDescriptiveConnectivityStatus(Context context) {
        switch (getConnectivityStatus(context)) {
            case TYPE_WIFI:
                return "Wifi";
            case TYPE_MOBILE:
                return "Mobile";
            case TYPE_OTHER:
                return "Other";
            default:
                return "Not connected";
        }
    }
}
