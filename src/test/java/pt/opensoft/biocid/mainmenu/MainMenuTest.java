/*
 * Builds MainMenuActivity for seeded users on the backend that StandInServers starts, and checks
 * its process cards, banners and dialogs and the screens each card opens. menu signs in, saves a
 * User row with the given flags, builds the activity and waits for its loader to hide, keeping the
 * database in db for later checks on the user row. cards collects the shown ProcessFragment cards
 * that match a predicate, and click presses a card's start button and idles the main looper.
 * refresh calls the pull-to-refresh listener directly. Permission tests grant or deny AV on the
 * application before the menu is built.
 */
package pt.opensoft.biocid.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.backend;
import static pt.opensoft.biocid.Jobs.login;
import static pt.opensoft.biocid.Jobs.save;
import static pt.opensoft.biocid.Jobs.signIn;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.Screen;
import pt.opensoft.biocid.authentication.AuthenticationActivity;
import pt.opensoft.biocid.collection.fingerprint.FingerprintActivity;
import pt.opensoft.biocid.collection.photo.PhotoActivity;
import pt.opensoft.biocid.collection.signature.SignatureActivity;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.digitalsignature.DocumentPreview;
import pt.opensoft.biocid.enums.ProcessType;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * The camera and microphone permissions the biometric card checks before starting.
     */
    private static final String[] AV = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Set by menu, so it holds a database only after menu has run in the same test.
     */
    private BiometricDatabase db;

    @Test
    public void pendingProcessesShowOneCardEachAndRefreshFetchesThemAgain() throws Exception {
        MainMenuActivity menu = menu(102, "ana.silva@biocid.test", "Cidada#2", true, false);
        // User 102 has six pending processes, two of each of the three types.
        await(() -> cards(menu, c -> true).size() == 6);
        assertEquals(2, cards(menu, c -> c.getProcessType() == ProcessType.DocumentSign).size());
        assertEquals(2, cards(menu, c -> c.getProcessType() == ProcessType.VideoConference).size());
        assertEquals(2, cards(menu, c -> c.getProcessType() == ProcessType.BiometricData).size());
        assertEquals(View.GONE, menu.findViewById(R.id.no_processes).getVisibility());
        // The logout button is hidden for a user who is not an employee.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.logout_button).getVisibility());
        String screen = Screen.of(menu);
        assertTrue(screen, screen.contains("Requisição CNI 9002") && screen.contains("Passaporte 9003"));

        ProcessFragment before = cards(menu, c -> true).get(0);
        SwipeRefreshLayout pull = refresh(menu);
        // Refreshing replaces every card fragment, so the old first card is gone, and the spinner
        // stops once the new list is shown.
        await(() -> cards(menu, c -> true).size() == 6 && !cards(menu, c -> true).contains(before)
                && !pull.isRefreshing());
    }

    @Test
    public void refreshAfterTheLastProcessEndedElsewhereShowsThePlaceholder() throws Exception {
        MainMenuActivity menu = menu(107, "tiago.pereira@biocid.test", "Cidadao#7", true, false);
        await(() -> cards(menu, c -> true).size() == 1);
        // Process 504 is ended through the backend with the user's own token, outside the app,
        // before the refresh.
        backend("PUT", "video-conference/update", new JSONObject().put("id", 504).put("state", "END_SUCCESS"),
                login("tiago.pereira@biocid.test", "Cidadao#7").getString("access_token"));
        refresh(menu);
        await(() -> menu.findViewById(R.id.no_processes).getVisibility() == View.VISIBLE);
        assertTrue(cards(menu, c -> true).isEmpty());
    }

    @Test
    public void noProcessesShowsThePlaceholderAndNoNetworkItsDialog() throws Exception {
        MainMenuActivity menu = menu(103, "joao.santos@biocid.test", "Cidadao#3", true, false);
        await(() -> menu.findViewById(R.id.no_processes).getVisibility() == View.VISIBLE);
        assertTrue(Screen.of(menu).contains(menu.getString(R.string.no_processes_title)));
        assertTrue(cards(menu, c -> true).isEmpty());

        // With no active network, a newly built menu shows the no-internet dialog with that
        // English message.
        ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainMenuActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You don't have Internet Access, please turn on Wi-fi or Cell data",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void unauthenticatedUserIsAskedToConfirmIdentityByBannerAndCard() throws Exception {
        // User 104 is not authenticated, so the banner and its button are shown.
        MainMenuActivity menu = menu(104, "maria.ferreira@biocid.test", "Cidada#4", false, false);
        await(() -> cards(menu, c -> true).size() == 1
                && menu.findViewById(R.id.confirm_identity_btn) != null);
        assertTrue(Screen.of(menu).contains(menu.getString(R.string.title_banner)));
        menu.findViewById(R.id.confirm_identity_btn).performClick();
        ShadowActivity.IntentForResult banner = shadowOf(menu).getNextStartedActivityForResult();
        // The banner starts AuthenticationActivity for a result with request code 102.
        assertEquals(102, banner.requestCode);
        assertFromAuthenticateDialog(banner.intent);

        click(cards(menu, c -> true).get(0));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.start_auth).performClick();
        // The card's dialog starts AuthenticationActivity without a request code, with the same
        // fromAuthenticateDialog flag as the banner.
        assertFromAuthenticateDialog(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void scheduledCitizenCardCallIsNamedByBannerAndDialog() throws Exception {
        MainMenuActivity menu = menu(105, "pedro.alves@biocid.test", "Cidadao#5", false, false);
        await(() -> cards(menu, c -> true).size() == 1);
        String cni = menu.getString(R.string.enter_cni);
        assertTrue(Screen.of(menu).contains(cni));
        click(cards(menu, c -> true).get(0));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog text is deve_autenticar_se followed directly by enter_cni, with no separator.
        assertEquals(menu.getString(R.string.deve_autenticar_se) + cni,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.authenticate_text)).getText().toString());
    }

    @Test
    public void refusedDocumentsEndTheLoadingWithTheListToPullAgain() throws Exception {
        signIn(103);
        // A restarted backend no longer knows the device's tokens.
        StandInServers.start();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        await(() -> menu.findViewById(R.id.main_menu_loader).getVisibility() == View.GONE);
        // Even after the refusal the loader hides and the list stays visible, so the user can pull
        // to try again.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.pullToRefresh).getVisibility());
    }

    @Test
    public void serverAuthenticationHidesTheBannerAndDocumentsTellWhetherTheUserSigned() throws Exception {
        MainMenuActivity menu = menu(102, "ana.silva@biocid.test", "Cidada#2", false, false);
        // The local row starts with authenticated false; the wait holds until the server's answer
        // has set it and six cards are shown.
        await(() -> cards(menu, c -> true).size() == 6 && db.userDao().getUserById(0).isAuthenticated);
        assertEquals(View.GONE, menu.findViewById(R.id.non_authenticated_banner_frame).getVisibility());
        for (long doc : new long[]{301, 303}) {
            click(cards(menu, c -> c.getDocumentId() == doc).get(0));
            Intent preview = shadowOf(menu).getNextStartedActivity();
            assertEquals(DocumentPreview.class.getName(), preview.getComponent().getClassName());
            assertEquals(doc, preview.getLongExtra("id", -1));
            // The default is the opposite of the expected value, so a missing extra fails: 303
            // must carry true and 301 false.
            assertEquals(doc == 303, preview.getBooleanExtra("signedByUser", doc != 303));
        }
    }

    @Test
    public void employeeLogsOut() throws Exception {
        MainMenuActivity menu = menu(101, "rui.costa@biocid.test", "Funcionario#1", false, true);
        await(() -> !cards(menu, c -> true).isEmpty());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.logout_button).getVisibility());
        menu.findViewById(R.id.logout_button).performClick();
        assertEquals(AuthenticationActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Logging out starts AuthenticationActivity and closes the menu.
        assertTrue(menu.isFinishing());
        await(() -> !db.userDao().getUserById(0).isLoggedIn);
        User user = db.userDao().getUserById(0);
        assertFalse(user.hasPin || user.hasFingerprint);
        // The row is kept with user id 101, but logged out and with its PIN and fingerprint flags
        // cleared.
        assertEquals(101, user.getUserId());
    }

    @Test
    public void cardWaitingForSchedulingOpensTheSchedulingPage() throws Exception {
        MainMenuActivity menu = menu(107, "tiago.pereira@biocid.test", "Cidadao#7", false, false);
        await(() -> cards(menu, c -> true).size() == 1);
        assertTrue(Screen.of(menu).contains(menu.getString(R.string.enter_autent_biomet)));
        click(cards(menu, c -> true).get(0));
        await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent page = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String url = page.getData().toString();
        // The page is a browser VIEW intent under the liferay_server property; the trailing &
        // makes pedidoId=9004 match only as a whole parameter, so 90041 would fail.
        assertTrue(url, url.startsWith(Utils.getProperty("liferay_server", menu)) && url.contains("pedidoId=9004&"));
    }

    @Test
    public void biometricCardOpensTheFirstNeededScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AV);
        MainMenuActivity menu = menu(101, "rui.costa@biocid.test", "Funcionario#1", false, true);
        await(() -> cards(menu, c -> c.getProcessType() == ProcessType.BiometricData).size() == 2);
        // Record 604 needs no photo, so it opens the fingerprint screen asking for finger and
        // signature.
        assertOpens(menu, 604, FingerprintActivity.class, false, true, true);
        // Record 605 needs only the signature, so it skips straight to SignatureActivity.
        assertOpens(menu, 605, SignatureActivity.class, false, false, true);
    }

    @Test
    public void biometricCardAsksForCameraAndMicrophoneFirst() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AV);
        MainMenuActivity menu = menu(102, "ana.silva@biocid.test", "Cidada#2", true, false);
        await(() -> cards(menu, c -> true).size() == 6);
        click(cards(menu, c -> c.getDatabaseId() == 601).get(0));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.permissions),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // With the permissions denied, the card shows the permissions dialog and starts nothing.
        assertNull(shadowOf(menu).getNextStartedActivity());

        // Without a rationale to show, the button leads to the app's settings page.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(118, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // Otherwise the system asks, and a grant goes on to the photo screen.
        shadowOf(menu.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        click(cards(menu, c -> c.getDatabaseId() == 601).get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(menu).getLastRequestedPermission().requestCode);
        // An interrupted request answers with no results, which changes nothing.
        menu.onRequestPermissionsResult(1, new String[0], new int[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AV);
        // A grant of both opens PhotoActivity for record 601, which still needs finger and
        // signature after the photo.
        menu.onRequestPermissionsResult(1, AV, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent photo = shadowOf(menu).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(601, photo.getLongExtra("id", -1));
        assertTrue(photo.getBooleanExtra("NEEDS_FINGER", false) && photo.getBooleanExtra("NEEDS_SIGNATURE", false));
    }

    private void assertOpens(MainMenuActivity menu, long record, Class<?> screen, boolean photo, boolean finger, boolean signature) {
        click(cards(menu, c -> c.getDatabaseId() == record).get(0));
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(record, intent.getLongExtra("id", -1));
        // Each default is the opposite of the expected value, so an absent extra fails.
        assertEquals(photo, intent.getBooleanExtra("NEEDS_PHOTO", !photo));
        assertEquals(finger, intent.getBooleanExtra("NEEDS_FINGER", !finger));
        assertEquals(signature, intent.getBooleanExtra("NEEDS_SIGNATURE", !signature));
        // Each biometric screen opened from a card gets FINGER_PROCESS true.
        assertTrue(intent.getBooleanExtra("FINGER_PROCESS", false));
    }

    private static void assertFromAuthenticateDialog(Intent intent) {
        assertEquals(AuthenticationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromAuthenticateDialog", false));
    }

    /** Signs in at the backend, stores the tokens and the user row as login and PIN do, and opens the menu. */
    private MainMenuActivity menu(long userId, String email, String password, boolean authenticated, boolean employee) throws Exception {
        StandInServers.start();
        Context app = RuntimeEnvironment.getApplication();
        // signIn stores the tokens; the user row is written separately below.
        signIn(email, password);
        User user = new User();
        user.setUserId(userId);
        user.setAuthenticated(authenticated);
        user.setEmployee(employee);
        user.setLoggedIn(true);
        // hasPin and loggedIn true make the row look like one left by a completed login and PIN
        // setup.
        user.setHasPin(true);
        db = save(user);

        Intent intent = new Intent(app, MainMenuActivity.class).putExtra("userId", userId).putExtra("isAuthenticated", authenticated);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        // The caller gets the menu only after its first load has ended and the loader is hidden.
        await(() -> menu.findViewById(R.id.main_menu_loader).getVisibility() == View.GONE);
        return menu;
    }

    /** Pulls the list down: the refresh listener runs as the gesture would run it. */
    private static SwipeRefreshLayout refresh(MainMenuActivity menu) throws Exception {
        SwipeRefreshLayout pull = menu.findViewById(R.id.pullToRefresh);
        // mListener is a private field of SwipeRefreshLayout, read by reflection, so this depends
        // on that field's name in the library.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        return pull;
    }

    private static List<ProcessFragment> cards(MainMenuActivity menu, Predicate<ProcessFragment> which) {
        List<ProcessFragment> cards = new ArrayList<>();
        for (Object f : menu.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped, so the list holds only cards that are on
            // screen.
            if (f instanceof ProcessFragment && ((ProcessFragment) f).getView() != null && which.test((ProcessFragment) f)) {
                cards.add((ProcessFragment) f);
            }
        }
        return cards;
    }

    private static void click(ProcessFragment card) {
        card.getView().findViewById(R.id.start_process_button).performClick();
        // Idling runs what the click queued, such as a dialog or a started activity, before the
        // caller checks.
        ShadowLooper.idleMainLooper();
    }
}
