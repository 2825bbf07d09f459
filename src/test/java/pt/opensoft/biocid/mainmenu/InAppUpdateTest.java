/*
 * Checks that InAppUpdate offers an update only when an app-update manager reports one, with Play
 * Core's FakeAppUpdateManager in the store's place. The first test builds the screen with no fake
 * manager and sees no completed-update message; the second runs the fake's flow from an available
 * update through download to the install offered in a snackbar.
 */
package pt.opensoft.biocid.mainmenu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.Screen;
import pt.opensoft.biocid.authentication.AuthenticationActivity;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {

    @Test
    public void withoutAStoreNothingIsOffered() {
        StandInServers.start();
        Activity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // Two seconds of looper time let any update check run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(Screen.of(activity).contains(activity.getString(R.string.app_update_completed)));
    }

    @Test
    public void aDownloadedUpdateIsOfferedForInstall() {
        StandInServers.start();
        Activity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        // Marks version code 2 as available on the fake store handed to InAppUpdate.
        store.setUpdateAvailable(2);
        new InAppUpdate(activity, activity.findViewById(R.id.fragment_content), store);
        // Idling runs the update check, after which the fake shows its confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.isConfirmationDialogVisible());

        // Accepting, then starting and completing the download, is the fake's full download path.
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the download completes, the completed-update text is on screen in a snackbar with
        // an action.
        assertTrue(Screen.of(activity).contains(activity.getString(R.string.app_update_completed)));
        View action = activity.findViewById(R.id.snackbar_action);
        action.performClick();
        // The snackbar's action asks the store to install the downloaded update.
        assertTrue(store.isInstallSplashScreenVisible());
    }
}
