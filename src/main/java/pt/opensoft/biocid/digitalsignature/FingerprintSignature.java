/*
 * Stamps a fingerprint image onto the current document. At start it reads document.pdf and the
 * Page and Position extras, then launches FingerprintActivity. On a result with an image, it draws
 * the image on that page with iText, writes the stamped PDF to signature_image and returns OK,
 * which DocumentView reads back. A cancel or a missing image returns a cancel and leaves the
 * document unchanged.
 */
package pt.opensoft.biocid.digitalsignature;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import pt.opensoft.biocid.collection.fingerprint.FingerprintActivity;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.utils.FileUtils;

public class FingerprintSignature extends AppCompatActivity {
    private byte[] documentByteArray;
    private float[] positions;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If document.pdf cannot be read, the fingerprint reader is not launched.
            documentByteArray = FileUtils.readFileToBytes(new File(this.getFilesDir(), "document.pdf"));
            positions = getIntent().getFloatArrayExtra("Position");
            // One-based, as sent by DocumentView, matching iText's page numbering.
            page = getIntent().getIntExtra("Page", 0);
            Log.d("Page", getIntent().getIntExtra("Page", 0) + "");
            Intent fingerprintSignatureIntent = new Intent(this, FingerprintActivity.class);
            fingerprintSignatureIntent.putExtra("REQUEST_CODE", Constants.RIGHT_FINGER_VIDEO);
            startActivityForResult(fingerprintSignatureIntent, Constants.RIGHT_FINGER_VIDEO);
        } catch (IOException e) {
            Log.e("Signature_Pad_Error: ", e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        byte[] byteArray = data != null ? data.getByteArrayExtra("EXTRA_IMAGE_BITMAP") : null;
        // Backing out of the reader, or leaving it without a scan, brings no finger to stamp: the
        // caller gets a cancel and the document stays as it was.
        if (resultCode != RESULT_OK || byteArray == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ByteArrayOutputStream signedDocumentOutputStream = new ByteArrayOutputStream();
        try {
            Image iSignature = Image.getInstance(byteArray);
            // Offsets the position by part of the image's size: with Position (300, 400) and a
            // 500×300 image, x = 300 − 500 × 0.16 / 2 = 260 and y = 400 − 300 × 0.16 / 2 = 376.
            iSignature.setAbsolutePosition(positions[0] - iSignature.getWidth() * 0.16f / 2, positions[1] - iSignature.getHeight() * 0.16f/2);
            iSignature.setRotation(90);
            // Scaling to a fifth turns a 500×300 image into 100×60 points.
            iSignature.scaleAbsolute(iSignature.getWidth() * 0.2f, iSignature.getHeight() * 0.2f);

            PdfReader reader = new PdfReader(documentByteArray);
            PdfStamper stamper = new PdfStamper(reader, signedDocumentOutputStream);
            // Over-content draws above the page's existing contents on the given page.
            stamper.getOverContent(page).addImage(iSignature);
            // Closing the stamper writes the full PDF into the stream, so it must happen before
            // toByteArray.
            stamper.close();

            byteArray = signedDocumentOutputStream.toByteArray();
            Intent resultIntent = new Intent();
            FileUtils.writeBytesToFile(new File(this.getFilesDir(), "signature_image"), byteArray);
            this.setResult(RESULT_OK, resultIntent);
            finish();
        } catch (BadElementException | IOException e) {
            Log.e("Signature_Pad_Error: ", e.getMessage());
        } catch (DocumentException e) {
            Log.e("Signature_Pad_Error: ", e.getMessage());
        }
    }
}
