/*
 * Drives DocumentView, the signing screen, through each method: a drawing on the signature pad,
 * the fingerprint reader, and the method dialog itself. openForSigning gets there from the
 * preview: it scrolls the PDF to its last page, presses sign, confirms a dialog if one shows and
 * builds DocumentView from the intent the preview started. launch, started and returnResult do the
 * system's part in starting a child for a result and handing its answer back, and CmdSignatureTest
 * uses them too. A child must be built from the parent's started intent and finished and returned
 * before the parent acts again. document, pdf and images read the outcome back from the backend
 * and from PDF bytes.
 */
package pt.opensoft.biocid.digitalsignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.opensoft.biocid.Jobs.await;
import static pt.opensoft.biocid.Jobs.backend;
import static pt.opensoft.biocid.Jobs.signIn;
import static pt.opensoft.biocid.digitalsignature.DocumentPreviewTest.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.Screen;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.collection.fingerprint.FingerprintActivity;
import pt.opensoft.biocid.digitalsignature.confirmation.DocumentConfirmationActivity;
import pt.opensoft.biocid.mainmenu.MainMenuActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentViewTest {

    @After
    public void unplugReader() {
        // One test sets fingerprint.image to make a reader present; clearing it after each test
        // keeps the following tests without a reader, as
        // withoutAReaderOnlyTheDrawingAndCmdAreOffered needs.
        System.clearProperty("fingerprint.image");
    }

    @Test
    public void employeeSignsEachPendingSignatureWithADrawingThenThePin() throws Exception {
        String token = signIn(101);
        // Employee 101 opens document 302, which has two pending signatures.
        DocumentView view = openForSigning(302, 101);
        await(() -> Screen.of(view).contains("1. Rui Costa"));

        Button submit = view.findViewById(R.id.submit);
        drawSignature(view);
        // A drawing cleared and made again is still the one signature of Rui Costa.
        view.findViewById(R.id.clearSignature).performClick();
        drawSignature(view);
        // After the redraw the button still reads next_sign, so the drawing made again did not
        // count as a second signature.
        assertEquals(view.getString(R.string.next_sign), submit.getText().toString());
        submit.performClick();
        await(() -> Screen.of(view).contains("2. Direção Consular"));

        // The second one goes where the rectangle is: on page 2.
        drag(view.findViewById(R.id.docShow));
        drawSignature(view);
        // No signature is left pending, so the button now reads finish and leads to the PIN
        // screen.
        assertEquals(view.getString(R.string.finish), submit.getText().toString());
        submit.performClick();
        Activity pin = launch(view, PinActivity.class);
        // The PIN field may only appear after the screen's own setup, so the test waits for it.
        await(() -> pin.findViewById(R.id.get_pin_textfield) != null);
        ((TextInputLayout) pin.findViewById(R.id.get_pin_textfield)).getEditText().setText("1234");
        pin.findViewById(R.id.get_pin_button).performClick();
        returnResult(view, pin);

        Activity confirmation = launch(view, DocumentConfirmationActivity.class);
        // Advances the main looper's clock by two seconds so delayed work on the confirmation
        // screen runs before its text is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Screen.of(confirmation).contains(view.getString(R.string.document_sent)));
        confirmation.findViewById(R.id.document_confirmation_dialog_ok).performClick();
        returnResult(view, confirmation);
        // After the confirmation's OK the signing screen goes on to the main menu.
        assertEquals(MainMenuActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

        // One drawing on each page of the copy the server keeps, and nothing is pending.
        await(() -> "PENDING".equals(document(302, token).optString("state")));
        JSONObject doc = document(302, token);
        assertEquals(0, doc.getInt("pendingSignaturesCount"));
        // images counts the XObjects of a page, so one per page means each drawing landed on its
        // own page.
        assertEquals(1, images(pdf(doc.getString("document_signed")), 1));
        assertEquals(1, images(pdf(doc.getString("document_signed")), 2));
    }

    @Test
    public void fingerprintIsOfferedWhenAReaderIsThereAndStampedIntoThePdf() throws Exception {
        File finger = File.createTempFile("finger", ".png");
        // The property points at a blank 120 by 160 PNG; with it set, the method dialog shows the
        // neutral button that fingerprintMethod presses.
        ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "png", finger);
        System.setProperty("fingerprint.image", finger.getPath());
        String token = signIn(102);
        DocumentView view = openForSigning(301, 102);

        // Backing out of the reader first: no finger comes back, and the document waits to be signed.
        Activity signature = fingerprintMethod(view);
        // The reader answers RESULT_CANCELED with no data, and the signature rectangle is still
        // shown on the view.
        shadowOf(signature).receiveResult(started(signature, FingerprintActivity.class), Activity.RESULT_CANCELED, null);
        returnResult(view, signature);
        assertEquals(View.VISIBLE, view.findViewById(R.id.signatureRectangle).getVisibility());

        signature = fingerprintMethod(view);
        Activity reader = launch(signature, FingerprintActivity.class);
        await(() -> reader.findViewById(R.id.savePhotoButton) != null);
        // In the second round the reader saves a photo, and the result passes from the reader to
        // FingerprintSignature and from there to the view.
        reader.findViewById(R.id.savePhotoButton).performClick();
        returnResult(signature, reader);
        returnResult(view, signature);

        byte[] signed = Files.readAllBytes(new File(view.getFilesDir(), "document.pdf").toPath());
        // The finger image is stamped as one XObject on page 1 of the local document.pdf.
        assertEquals(1, images(signed, 1));
        submitSigned(view, token);
    }

    @Test
    public void clearingTheFirstDrawingRestoresTheOriginalToSignAgain() throws Exception {
        signIn(102);
        DocumentView view = openForSigning(301, 102);
        drawSignature(view);
        File document = new File(view.getFilesDir(), "document.pdf");
        assertEquals(1, images(Files.readAllBytes(document.toPath()), 1));

        view.findViewById(R.id.clearSignature).performClick();
        // Clearing the only drawing brings back a page 1 with no XObjects, the unsigned original.
        assertEquals(0, images(Files.readAllBytes(document.toPath()), 1));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.clearSignature).getVisibility());
        // The screen is back at its start: clear button hidden and the button reads sign_here.
        assertEquals(view.getString(R.string.sign_here), ((Button) view.findViewById(R.id.submit)).getText().toString());
        drawSignature(view);
        assertEquals(1, images(Files.readAllBytes(document.toPath()), 1));
    }

    @Test
    public void withoutAReaderOnlyTheDrawingAndCmdAreOffered() throws Exception {
        signIn(102);
        DocumentView view = openForSigning(301, 102);
        view.findViewById(R.id.submit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Without the property the neutral fingerprint button is not shown, while drawing and CMD
        // stay offered.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
    }

    /** From the document card to the signing screen: the last page, the sign button, any dialog. */
    static DocumentView openForSigning(long id, long userId) throws Exception {
        // Opened with signedByUser false, so sign leads on to signing.
        DocumentPreview preview = open(id, userId, false);
        View pdf = preview.findViewById(R.id.docPreview);
        // The drag needs a measured view and a loaded document, so both are awaited first.
        await(() -> pdf.getWidth() > 0 && preview.findViewById(R.id.loader_pdf).getVisibility() == View.GONE);
        drag(pdf);
        // mds shows only once the last page has been reached.
        await(() -> preview.findViewById(R.id.mds).getVisibility() == View.VISIBLE);
        preview.findViewById(R.id.mds).performClick();
        // When a dialog does show, its positive button is pressed so the preview goes on to start
        // DocumentView; when none shows this step does nothing.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // taken once.
        Intent next = shadowOf(preview).getNextStartedActivity();
        DocumentView view = Robolectric.buildActivity(DocumentView.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return view;
    }

    /** Sign here, then the fingerprint method. */
    private static Activity fingerprintMethod(DocumentView view) {
        view.findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        return launch(view, FingerprintSignature.class);
    }

    /** Scrolls a PDF view to its last page. */
    private static void drag(View pdf) {
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        // One gesture sharing downTime t: press at y 300, move to y -3000 in 50 ms, lift 10 ms
        // later, an upward swipe far longer than the view that takes the PDF to its end.
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, -3000, 0));
        pdf.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, -3000, 0));
        // Idling again lets the scroll and any page change settle before the caller checks the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    /** Sign here, the drawn-signature method, a stroke on the pad, save. */
    private static void drawSignature(DocumentView view) throws Exception {
        ShadowLooper.idleMainLooper();
        view.findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity pad = launch(view, SignaturePad.class);
        View surface = pad.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 20 px each take x from 20 to 220 while y goes 65, 40, 65 and so on (65
            // when i is odd), a zigzag the pad records as a drawing.
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + 20 * i, 40 + 25 * (i % 2), 0));
        }
        // The lift comes at 240 ms and x 230, after the last move at 200 ms.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 230, 40, 0));
        // Saving finishes the pad with its result, which returnResult passes to the view.
        pad.findViewById(R.id.save_button).performClick();
        returnResult(view, pad);
    }

    /** Launches the activity of that class that the app started last. */
    /** "Terminar" on a signed document 301: the PIN is asked and the signature reaches the server. */
    static void submitSigned(DocumentView view, String token) throws Exception {
        Button submit = view.findViewById(R.id.submit);
        // The label must already read finish, so this is only called once every signature is
        // placed.
        assertEquals(view.getString(R.string.finish), submit.getText().toString());
        submit.performClick();
        launch(view, PinActivity.class);
        // Only PinActivity is built here; the test then polls the backend until document 301
        // reports no pending signatures.
        await(() -> document(301, token).optInt("pendingSignaturesCount") == 0);
    }

    static Activity launch(Activity parent, Class<? extends Activity> expected) {
        Intent intent = started(parent, expected);
        // setup and visible run the child up to resumed with its window attached, and the idle
        // runs what it posted on start.
        Activity child = Robolectric.buildActivity(expected, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return child;
    }

    static Intent started(Activity parent, Class<?> expected) {
        ShadowLooper.idleMainLooper();
        // Started-for-result intents are taken from the front of the parent's queue; entries for
        // other classes are dropped until one matches the expected class.
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        while (!intent.getComponent().getClassName().equals(expected.getName())) {
            // If the queue runs out first, the call returns null and reading its intent throws,
            // failing the test.
            intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        }
        return intent;
    }

    /** Hands the parent what the finished child set, as the system does. */
    static void returnResult(Activity parent, Activity child) {
        ShadowLooper.idleMainLooper();
        // The child must have finished itself; a child still open has no final result to return.
        assertTrue(child.isFinishing());
        // The child's own intent tells the shadow which request is answered, with the code and
        // data the child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static JSONObject document(long id, String token) {
        try {
            // Any failure of the backend call is rethrown as an AssertionError, an unchecked
            // error, so the method declares no exception.
            return backend("GET", "digital-signature/document/" + id, null, token);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static byte[] pdf(String dataUrl) {
        // Everything up to and including the first comma is dropped, as in a
        // data:application/pdf;base64, prefix; with no comma, indexOf gives -1 and the whole
        // string is decoded.
        return Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
    }

    /** The pictures drawn on a page of a PDF data URL. */
    static int images(byte[] pdf, int page) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        // Pages count from 1; the XObject dictionary under the page's resources holds the images
        // drawn on it.
        PdfDictionary xObjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // A page with no XObject dictionary counts as zero images.
        return xObjects == null ? 0 : xObjects.size();
    }
}
