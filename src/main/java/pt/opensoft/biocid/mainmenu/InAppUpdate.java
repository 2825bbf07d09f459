/*
 * Checks the Play update service for a flexible app update, starts the download flow if one is
 * offered, and shows an indefinite snackbar once the download has finished. The constructor both
 * queries update info and registers this object as install-state listener, so a download that
 * finishes while it runs reaches onStateUpdate. onResume queries again, so the prompt also appears
 * for a download that is already complete. onDestroy must be called to unregister the listener
 * that the constructor registered.
 */
package pt.opensoft.biocid.mainmenu;

import android.app.Activity;
import android.content.IntentSender;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.utils.Constants;

public class InAppUpdate implements  InstallStateUpdatedListener {


    private final Activity activity;
    private final Resources res;
    private final AppUpdateManager appUpdateManager;
    private final View view;

    /**
     * Builds the manager from the activity through the Play Core factory and passes it to the
     * three-argument constructor.
     */
    public InAppUpdate(final Activity activity, View view) {
        this(activity, view, AppUpdateManagerFactory.create(activity));
    }

    /**
     * Takes the update manager to ask, so that a caller without the Play Store can hand in another.
     */
    public InAppUpdate(final Activity activity, View view, AppUpdateManager appUpdateManager) {
        this.activity = activity;
        this.view = view;
        res = activity.getResources();
        this.appUpdateManager = appUpdateManager;

        // Turn on update listening flow
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // Both checks must pass: the update must be available and must be allowed as flexible.
            // An update allowed only as immediate is ignored here.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    startUpdate(info);
                } catch (IntentSender.SendIntentException e) {
                    // A failure to launch the update screen is only logged, and the listener below
                    // is still registered.
                    Log.e("InAppUpdate", "Erro ao atualizar app", e);
                }
            }
        });
        // Register the update state listener
        appUpdateManager.registerListener(this);


    }

    private void startUpdate(@NonNull AppUpdateInfo info) throws IntentSender.SendIntentException {
            // The user's accept or decline comes back through the activity's result callback, with
            // REQUEST_UPDATE_APP_CODE as the request code.
            appUpdateManager.startUpdateFlowForResult(
                    info, AppUpdateType.FLEXIBLE, activity, Constants.REQUEST_UPDATE_APP_CODE);
    }

    @Override
    public void onStateUpdate(@NonNull InstallState state) {
        // Only DOWNLOADED triggers the prompt. Other statuses, such as downloading or failed, are
        // ignored.
        if (state.installStatus() == InstallStatus.DOWNLOADED)
            updateDownloadCompleted();
    }

    public void onResume() {
        // This can show the prompt again on each resume until the update is installed.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.installStatus() == InstallStatus.DOWNLOADED)
                updateDownloadCompleted();
        });
    }
    public void onDestroy() {
        appUpdateManager.unregisterListener(this);
    }

    private void updateDownloadCompleted() {
        // Show update is ready to be installed
        Snackbar snackbar = Snackbar.make(view, res.getText(R.string.app_update_completed), Snackbar.LENGTH_INDEFINITE);
        // completeUpdate installs the downloaded flexible update, which restarts the app.
        snackbar.setAction(res.getText(R.string.app_update_action), view -> appUpdateManager.completeUpdate());
        snackbar.show();
    }

}
