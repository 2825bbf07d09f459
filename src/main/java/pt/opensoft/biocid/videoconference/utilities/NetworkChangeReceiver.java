/*
 * Turns connectivity broadcasts into disconnected and reconnected callbacks by comparing each new
 * status from NetworkUtil with the last one kept in prevStatus.
 */
package pt.opensoft.biocid.videoconference.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private NetworkChange callback;
    /**
     * -1 marks that no reading has been taken yet, so the first broadcast only records its status
     * and never fires a callback.
     */
    private int prevStatus = -1;

    public NetworkChangeReceiver(NetworkChange callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        int status = NetworkUtil.getConnectivityStatus(context);
        if (prevStatus == -1) {
            prevStatus = status;
        } else if (prevStatus != status) {
            // status 0 means no connectivity
            if (status == 0) {
                prevStatus = status;
                callback.disconnected();
            }
            // Only a move from 0 to a positive status counts as a reconnection. A change between
            // two positive statuses updates nothing and fires nothing.
            if (status > 0 && prevStatus == 0) {
                prevStatus = status;
                callback.reconnected();
            }
        }
    }

    public interface NetworkChange {
        void disconnected();
        void reconnected();
    }
}
