package pt.opensoft.biocid.digitalsignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.room.Room;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class DocumentPreviewTest {

    @Test
    public void documentCardShowsTheSignedCopyAndTogglesToTheOriginal() throws Exception {
        signIn("ana.silva@biocid.test", "Cidada#2", false);
        DocumentPreview preview = open(303, 102, true);
        Button toggle = preview.findViewById(R.id.change_preview);
        waitFor(() -> toggle.getVisibility() == View.VISIBLE);

        assertEquals("Procuração", ((TextView) preview.findViewById(R.id.title)).getText().toString());
        byte[] shown = Files.readAllBytes(new File(preview.getFilesDir(), "document.pdf").toPath());
        byte[] original = Files.readAllBytes(new File(preview.getFilesDir(), "document-original.pdf").toPath());
        assertTrue(new String(shown, 0, 5).equals("%PDF-") && new String(original, 0, 5).equals("%PDF-"));
        assertFalse(java.util.Arrays.equals(shown, original));
        // One page: the last page is reached at once, and the server still waits for 101's signature.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.mds).getVisibility());

        assertEquals(preview.getString(R.string.view_original_document), toggle.getText().toString());
        toggle.performClick();
        assertEquals(preview.getString(R.string.view_signed_document), toggle.getText().toString());
        toggle.performClick();
        assertEquals(preview.getString(R.string.view_original_document), toggle.getText().toString());
    }

    @Test
    public void signingADocumentTheUserAlreadySignedClosesWithItsDialog() throws Exception {
        signIn("ana.silva@biocid.test", "Cidada#2", false);
        DocumentPreview preview = open(303, 102, true);
        waitFor(() -> preview.findViewById(R.id.mds).getVisibility() == View.VISIBLE);

        preview.findViewById(R.id.mds).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(preview.isFinishing());
        assertEquals(null, shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void aDocumentTheServerCountsAsSignedOffersNoSignButton() throws Exception {
        String token = signIn("ana.silva@biocid.test", "Cidada#2", false);
        JSONObject doc = backend("GET", "digital-signature/document/301", null, token);
        JSONObject signed = new JSONObject().put("id", 301).put("document_signed", doc.getString("document_original"));
        backend("PUT", "digital-signature/responsible/sign/401", signed, token);
        backend("PUT", "digital-signature/document-sign", signed, token);

        DocumentPreview preview = open(301, 102, true);
        waitFor(() -> preview.findViewById(R.id.change_preview).getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, preview.findViewById(R.id.mds).getVisibility());
    }

    @Test
    public void aDocumentTheServerDoesNotGiveShowsTheErrorAndNoSignButton() throws Exception {
        signIn("ana.silva@biocid.test", "Cidada#2", false);
        // 302 belongs to employee 101 and names no signature of 102: the server refuses it.
        DocumentPreview preview = open(302, 102, false);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Erro ao abrir o documento, por favor tente mais tarde.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, preview.findViewById(R.id.mds).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.loader_pdf).getVisibility());
    }

    /** Opens the preview with the extras of the main menu's document card. */
    static DocumentPreview open(long id, long userId, boolean signedByUser) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentPreview.class)
                .putExtra("id", id).putExtra("userId", userId).putExtra("signedByUser", signedByUser);
        return Robolectric.buildActivity(DocumentPreview.class, intent).setup().visible().get();
    }

    /** The state a login leaves: the backend's token, the Employee flag and the local user with PIN 1111. */
    static String signIn(String email, String password, boolean employee) throws Exception {
        StandInServers.start();
        Context app = RuntimeEnvironment.getApplication();
        String token = backend("POST", "users/login", new JSONObject().put("username", email).put("password", password), null)
                .getString("access_token");
        app.getSharedPreferences(app.getString(R.string.shared_preferences), Context.MODE_PRIVATE).edit()
                .putString("access_token", token).putBoolean("Employee", employee).commit();
        User user = new User();
        user.setUid(0);
        user.setHasPin(true);
        user.setPin(1111);
        BiometricDatabase db = Room.databaseBuilder(app, BiometricDatabase.class, "biometric_database")
                .addMigrations(Utils.MIGRATION_1_2).allowMainThreadQueries().build();
        db.userDao().insert(user);
        db.close();
        return token;
    }

    static JSONObject backend(String method, String path, JSONObject body, String token) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HttpURLConnection c = (HttpURLConnection) new URL(Utils.getProperty("api_base", app) + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("token", Utils.getProperty("api_key", app));
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Advances the clock too, for posted delays and animations.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
