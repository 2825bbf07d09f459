/*
 * Lets the user draw a signature and stamps it as an image onto the PDF stored as "document.pdf"
 * in the app's files directory. onCreate loads the PDF bytes and the placement extras (position,
 * rectangle size, page) from the launching Intent, then ties the pad's sign and clear events to
 * the two buttons. Saving scales the transparent signature into the rectangle, draws it over the
 * chosen page with PdfStamper, writes the resulting PDF to "signature_image" and finishes with
 * RESULT_OK. Back press finishes with RESULT_CANCELED and the loaded document bytes.
 */
package pt.opensoft.biocid.digitalsignature;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.utils.FileUtils;

public class SignaturePad extends AppCompatActivity {

    /**
     * Read once in onCreate; every save builds a fresh PdfReader over this same array, and cancel
     * hands it back.
     */
    private byte[] documentByteArray;

    private Button mClearButton;
    private Button mSaveButton;
    private com.github.gcacace.signaturepad.views.SignaturePad mSignaturePad;
    /**
     * Indices 0 and 1 are the x and y of the image's lower-left corner in PDF units; only their
     * absolute values are used.
     */
    private float[] positions;
    private float rectWidth;
    private float rectHeight;
    private int page;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signature_pad);

        mSignaturePad = findViewById(R.id.signature_pad);

        try {
            documentByteArray = FileUtils.readFileToBytes(new File(this.getFilesDir(), "document.pdf"));
            positions = getIntent().getFloatArrayExtra("Position");
            rectWidth = getIntent().getFloatExtra("rectWidth", 0f);
            rectHeight = getIntent().getFloatExtra("rectHeight", 0f);
            page = getIntent().getIntExtra("Page", 0);
            Log.d("Page", getIntent().getIntExtra("Page", 0) + "");

            // Both buttons follow the pad: enabled once something is drawn, disabled again when it
            // is cleared.
            mSignaturePad.setOnSignedListener(new com.github.gcacace.signaturepad.views.SignaturePad.OnSignedListener() {
                @Override
                public void onStartSigning() {
                }

                @Override
                public void onSigned() {
                    mSaveButton.setEnabled(true);
                    mClearButton.setEnabled(true);
                }

                @Override
                public void onClear() {
                    mSaveButton.setEnabled(false);
                    mClearButton.setEnabled(false);
                }
            });
            mClearButton = findViewById(R.id.clear_button);
            mSaveButton = findViewById(R.id.save_button);

            mClearButton.setOnClickListener(view -> mSignaturePad.clear());

            mSaveButton.setOnClickListener(view -> {

                Bitmap signature = null;
                try {
                    view.setDrawingCacheEnabled(false);
                    signature = mSignaturePad.getTransparentSignatureBitmap();
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final ByteArrayOutputStream signatureBaos = new ByteArrayOutputStream();
                    // PNG keeps the alpha channel, so the page shows through around the strokes;
                    // the quality value has no effect on this lossless format.
                    signature.compress(Bitmap.CompressFormat.PNG, 100, signatureBaos);
                    final Image image = Image.getInstance(signatureBaos.toByteArray());
                    image.setAbsolutePosition(Math.abs(positions[0]), Math.abs(positions[1]));
                    final PdfReader pdfReader = new PdfReader(documentByteArray);
                    final PdfStamper pdfStamper = new PdfStamper(pdfReader, baos);
                    // scaleToFit keeps the aspect ratio: a 400x100 bitmap in a 200x80 rectangle
                    // becomes 200x50.
                    image.scaleToFit(rectWidth, rectHeight);
                    pdfStamper.getOverContent(page).addImage(image);
                    // Closing the stamper writes the finished PDF into baos, so it must come
                    // before baos is read.
                    pdfStamper.close();
                    final byte[] toSend = baos.toByteArray();
                    // This file receives the whole stamped PDF, not only the image; the result
                    // Intent carries no data, so the caller reads the file.
                    FileUtils.writeBytesToFile(new File(this.getFilesDir(), "signature_image"), toSend);
                    setResult(RESULT_OK, new Intent());
                    finish();
                } catch (BadElementException | IOException e) {
                    Log.e("Signature_Pad_Error: ", e.getMessage());
                } catch (DocumentException e) {
                    Log.e("Signature_Pad_Error: ", e.getMessage());
                } finally {
                    // The bitmap is recycled on every path; after an exception the error is only
                    // logged and the activity stays open.
                    if (signature != null) {
                        signature.recycle();
                    }
                }
            });
        } catch (IOException e) {
            Log.e("Signature_Pad_Error: ", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("Signed_Document", documentByteArray);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }
}
