/*
 * Tests DocumentPreview, the screen a document card opens, by building it with the card's extras
 * through open and reading the views and files it leaves. After loading, the files dir holds
 * document.pdf and document-original.pdf, change_preview flips its label between the signed and
 * the original document, and mds leads on to signing. The tests cover document 303, already signed
 * by user 102, document 301, marked signed on the server first, and document 302, which the server
 * refuses to 102.
 */
package pt.opensoft.biocid.digitalsignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.backend;
import static pt.opensoft.biocid.Jobs.signIn;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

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

@RunWith(RobolectricTestRunner.class)
public class DocumentPreviewTest {

    @Test
    public void documentCardShowsTheSignedCopyAndTogglesToTheOriginal() throws Exception {
        signIn(102);
        DocumentPreview preview = open(303, 102, true);
        Button toggle = preview.findViewById(R.id.change_preview);
        // The toggle turns visible only once the document has loaded, so this wait also covers
        // both files being written.
        await(() -> toggle.getVisibility() == View.VISIBLE);

        assertEquals("Procuração", ((TextView) preview.findViewById(R.id.title)).getText().toString());
        byte[] shown = Files.readAllBytes(new File(preview.getFilesDir(), "document.pdf").toPath());
        byte[] original = Files.readAllBytes(new File(preview.getFilesDir(), "document-original.pdf").toPath());
        // Both files start with the PDF header yet differ byte for byte: the shown copy is the
        // signed one, not a second copy of the original.
        assertTrue(new String(shown, 0, 5).equals("%PDF-") && new String(original, 0, 5).equals("%PDF-"));
        assertFalse(java.util.Arrays.equals(shown, original));
        // One page: the last page is reached at once, and the server still waits for 101's signature.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.mds).getVisibility());

        assertEquals(preview.getString(R.string.view_original_document), toggle.getText().toString());
        // Each click flips the label, so two clicks bring it back to where it started.
        toggle.performClick();
        assertEquals(preview.getString(R.string.view_signed_document), toggle.getText().toString());
        toggle.performClick();
        assertEquals(preview.getString(R.string.view_original_document), toggle.getText().toString());
    }

    @Test
    public void signingADocumentTheUserAlreadySignedClosesWithItsDialog() throws Exception {
        signIn(102);
        DocumentPreview preview = open(303, 102, true);
        await(() -> preview.findViewById(R.id.mds).getVisibility() == View.VISIBLE);

        // With signedByUser true, pressing sign raises a dialog instead of going on to the signing
        // screen.
        preview.findViewById(R.id.mds).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work queued by the click run before finishing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(preview.isFinishing());
        // No activity was started, so the dialog only closes the preview.
        assertEquals(null, shadowOf(preview).getNextStartedActivity());
    }

    @Test
    public void aDocumentTheServerCountsAsSignedOffersNoSignButton() throws Exception {
        String token = signIn(102);
        JSONObject doc = backend("GET", "digital-signature/document/301", null, token);
        // The original comes back as the signed document for id 301, sent first to
        // responsible/sign/401 and then to document-sign, so the server counts it as signed.
        JSONObject signed = new JSONObject().put("id", 301).put("document_signed", doc.getString("document_original"));
        backend("PUT", "digital-signature/responsible/sign/401", signed, token);
        backend("PUT", "digital-signature/document-sign", signed, token);

        // signedByUser is true here as in the tests above; the sign button is hidden because of
        // the server's count.
        DocumentPreview preview = open(301, 102, true);
        await(() -> preview.findViewById(R.id.change_preview).getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, preview.findViewById(R.id.mds).getVisibility());
    }

    @Test
    public void aDocumentTheServerDoesNotGiveShowsTheErrorAndNoSignButton() throws Exception {
        signIn(102);
        // 302 belongs to employee 101 and names no signature of 102: the server refuses it.
        DocumentPreview preview = open(302, 102, false);
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Erro ao abrir o documento, por favor tente mais tarde.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, preview.findViewById(R.id.mds).getVisibility());
        // On failure both the sign button and the loader are hidden, so nothing keeps spinning.
        assertEquals(View.GONE, preview.findViewById(R.id.loader_pdf).getVisibility());
    }

    /** Opens the preview with the extras of the main menu's document card. */
    static DocumentPreview open(long id, long userId, boolean signedByUser) {
        // id, userId and signedByUser are the three extras the card passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentPreview.class)
                .putExtra("id", id).putExtra("userId", userId).putExtra("signedByUser", signedByUser);
        return Robolectric.buildActivity(DocumentPreview.class, intent).setup().visible().get();
    }
}
