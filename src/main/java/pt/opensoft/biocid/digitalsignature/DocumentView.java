/*
 * Shows the PDF saved as document.pdf and lets the user drag a rectangle over it to mark where a
 * signature goes. When the sign button is pressed, the rectangle's screen position is converted to
 * PDF page coordinates and a signing activity is launched from a method dialog. Every signing
 * activity writes its output to signature_image, which onActivityResult reads back, displays and
 * offers to submit or clear. For employees with several responsibles, each PUT the server accepts
 * advances signatureIndex, lowers pendingSignatureCount and loops back to the sign button. The
 * final signature goes through PinActivity, a closing POST and a confirmation screen before
 * returning to the main menu.
 */
package pt.opensoft.biocid.digitalsignature;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import asia.kanopi.fingerscan.Fingerprint;

import com.android.volley.VolleyError;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.authentication.pin.PinActivity;
import pt.opensoft.biocid.digitalsignature.confirmation.DocumentConfirmationActivity;
import pt.opensoft.biocid.mainmenu.MainMenuActivity;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.utils.FileUtils;
import pt.opensoft.biocid.videoconference.utilities.Utils;

/**
 * Class to handle documents
 */
public class DocumentView extends AppCompatActivity implements View.OnTouchListener {

    private static final String TAG = "Document_View_Error: ";

    View signatureRectangle;
    ImageView signIcon;
    private long id;
    private byte[] signedDoc;
    /**
     * One-based page number. setPdfview's page-change listener keeps it equal to the viewer's
     * zero-based index plus one, so iText calls take page directly and pdfview calls take page -
     * 1.
     */
    private int page = 1;
    /**
     * Bytes read once in onCreate; the sign button always measures page sizes from this copy, not
     * from a signed one.
     */
    private byte[] fileBytes;
    /**
     * Last raw touch point, so each move event applies only the distance since the previous event.
     */
    private float pressedX;
    private float pressedY;
    private ConstraintLayout.LayoutParams layoutParams;
    /**
     * realX/realY are the page size in PDF units and viewx/viewy the page size as rendered; the
     * sign button sets all four and getPosition reads them.
     */
    private float realX;
    private float realY;
    private float viewx;
    private float viewy;
    private PDFView pdfview;
    /**
     * Captured on each sign-button click and passed to getPosition when a dialog option is chosen.
     */
    private int rectLeft;
    private int rectBottom;
    private FrameLayout overlay;
    private String signedDocument;
    private long pendingSignatureCount;
    private long userId;
    /**
     * Base64 of the last signature_image submitted; clearing restores this instead of the
     * untouched original once a submit has happened.
     */
    private String previousDocument;
    MaterialButton submitButton, clearSignatureButton;
    /**
     * Names indexed by signatureIndex, in step with the signature ids in signatures.
     */
    private List<String> responsibles;
    boolean isEmployee, isLastSignature;
    int signatureIndex;
    private List<Integer> signatures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_view);
        // -1 when the caller sent no id; it is passed on to the signing activities and the final
        // POST.
        id = getIntent().getLongExtra("id", -1);
        userId = getIntent().getLongExtra("userId", 0);
        signIcon = findViewById(R.id.sign_icon);
        setupSignatureRectangle();
        signIcon.setVisibility(View.VISIBLE);
        signatureRectangle.setVisibility(View.VISIBLE);
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        isEmployee = sharedPref.getBoolean("Employee", false);
        // signatureIndex selects both the responsible shown in the onboarding message and the
        // signature id used in the PUT.
        signatureIndex = getIntent().getIntExtra("signatureIndex", 0);
        pendingSignatureCount = getIntent().getLongExtra("pendingSignaturesCount", 0);
        responsibles = getIntent().getStringArrayListExtra("responsibles");
        signatures = getIntent().getIntegerArrayListExtra("signatureIds");
        // Must follow the extras above, since the message reads isEmployee, responsibles and
        // signatureIndex.
        createSnackBarSignatureOnboard();

        try {
            // If reading fails the error is only logged, pdfview is not looked up and the sign
            // button is not set up.
            fileBytes = FileUtils.readFileToBytes(new File(this.getFilesDir(), "document.pdf"));
            pdfview = findViewById(R.id.docShow);
            // setupSignButton's own load passes signedDoc, which nothing has set yet; the next
            // line loads the stored document at page 0.
            setupSignButton();
            setPdfview(fileBytes, 0);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Offers the manual pad as the positive button, the CMD option as the negative button only
     * when the cmd_active_digital_signature property is true, and the fingerprint option as the
     * neutral button only when the scanner status is not -1.
     */
    private void createSignMethodsDialog() {
        Fingerprint fp = new Fingerprint();
        fp.scan(this, new Handler(Looper.getMainLooper()){});
        boolean cmd_active_digital_signature = false;
        try {
            // Any failure to read or parse the property leaves the CMD option off.
            cmd_active_digital_signature = Boolean.parseBoolean(Utils.getProperty("cmd_active_digital_signature", this));
        } catch (Exception e) {
            Log.e(TAG, "Error on verify sign with CMD enabled", e);
        }

        if (fp.getStatus() == -1) {
            setDialog(this, getResources().getString(R.string.mds), cmd_active_digital_signature ? getResources().getString(R.string.cmd) : null, null,
                    method(SignaturePad.class, id, Constants.MANUAL_DIGITAL_SIGNATURE), cmd_active_digital_signature ? method(Cmd.class, id, Constants.CHAVE_MOVEL_DIGITAL) : null, null);
        } else {
            setDialog(this, getResources().getString(R.string.mds), cmd_active_digital_signature ? getResources().getString(R.string.cmd) : null,
                    getResources().getString(R.string.sign_with_fingerprint), method(SignaturePad.class, id, Constants.MANUAL_DIGITAL_SIGNATURE),
                    cmd_active_digital_signature ? method(Cmd.class, id, Constants.CHAVE_MOVEL_DIGITAL) : null, method(FingerprintSignature.class, id, Constants.IMPRESSAO_DIGITAL));
        }
    }

    /**
     * Called from onCreate and again after each accepted employee signature, so the next
     * responsible's name is shown above the restored rectangle.
     */
    final void createSnackBarSignatureOnboard() {
        CoordinatorLayout coordinatorLayout = findViewById(R.id.documentViewCoordinatorLayout);
        signatureRectangle.setVisibility(View.VISIBLE);
        signIcon.setVisibility(View.VISIBLE);
        String onboardingMessage =  String.valueOf(coordinatorLayout.getResources().getText(R.string.press_to_sign));

        if(isEmployee && responsibles != null && !responsibles.isEmpty()) {
            // With signatureIndex 0 the message gets a new line "1. " followed by
            // responsibles.get(0); signatureIndex must stay within the list size.
            onboardingMessage += "\r\n" + (signatureIndex + 1) + ". " + responsibles.get(signatureIndex);
        }

        Snackbar snackbar = Snackbar.make(coordinatorLayout, onboardingMessage, Snackbar.LENGTH_INDEFINITE);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.white));
        TextView snackbarTextView = sbView.findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(getResources().getColor(R.color.secondaryText));
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
        // Top gravity moves the snackbar from its default place at the bottom of the coordinator
        // layout.
        params.gravity = Gravity.TOP;
        // Five lines leave room for the message plus the appended responsible line.
        snackbarTextView.setMaxLines(5);
        sbView.setLayoutParams(params);
        snackbar.show();
    }

    /**
     * The blocks are separate ifs, so one result can pass through several of them; a manual-pad
     * OK, for example, goes through its own block and then the general RESULT_OK block, which sets
     * the submit button's final text and listener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rectangle and icon are hidden for every result and shown again only on cancel, so the
        // user can pick a spot and try again.
        signatureRectangle.setVisibility(View.INVISIBLE);
        signIcon.setVisibility(View.INVISIBLE);

        if (resultCode == Activity.RESULT_CANCELED) {
            signatureRectangle.setVisibility(View.VISIBLE);
            signIcon.setVisibility(View.VISIBLE);
        }

        if (requestCode == Constants.MANUAL_DIGITAL_SIGNATURE && resultCode == Activity.RESULT_OK) {
            try {
                signedDoc = FileUtils.readFileToBytes(new File(this.getFilesDir(), "signature_image"));
                // Overwriting document.pdf makes the next signing activity stamp on top of this
                // signature.
                FileUtils.writeBytesToFile(new File(this.getFilesDir(), "document.pdf"), signedDoc);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // Reloads the view with the signed bytes at the current page; the RESULT_OK block
            // below then replaces the button text and listener that this sets.
            setupSignButton();
        } else if (requestCode == Constants.CHAVE_MOVEL_DIGITAL && resultCode == Activity.RESULT_OK) {
            try {
                signedDoc = FileUtils.readFileToBytes(new File(this.getFilesDir(), "signature_image"));
                submitButton = findViewById(R.id.submit);
                submitButton.setVisibility(View.VISIBLE);
                submitButton.setText(getResources().getString(R.string.go_back));
                // Unlike the other methods, this branch leaves document.pdf unchanged and only
                // displays the result.
                setPdfview(signedDoc, 0);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // The RESULT_OK block below runs after this and assigns a new click listener to the
            // same button.
            submitButton.setOnClickListener(view -> {
                Intent intent = new Intent(this, MainMenuActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
                finish();
            });
        } else if (requestCode == Constants.IMPRESSAO_DIGITAL && resultCode == Activity.RESULT_OK) {
            try {
                signedDoc = FileUtils.readFileToBytes(new File(this.getFilesDir(), "signature_image"));
                FileUtils.writeBytesToFile(new File(this.getFilesDir(), "document.pdf"), signedDoc);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // Reopens the signed document at the page the user was on, converting back to the
            // viewer's zero-based index.
            setPdfview(signedDoc, page - 1);
        }
        // Runs for every OK result, whichever request code produced it.
        if (resultCode == Activity.RESULT_OK) {
            submitButton = findViewById(R.id.submit);
            submitButton.setVisibility(View.VISIBLE);
            // The count drops only when the server accepts a signature, so signing again after
            // a clear does not count twice: a count of 1 means this is the last signature.
            isLastSignature = pendingSignatureCount <= 1;

            // An employee with a pending count of 2 gets "next sign"; a count of 1, or a
            // non-employee, gets "finish".
            if (isEmployee && !isLastSignature){
                submitButton.setText(R.string.next_sign);
            } else {
                submitButton.setText(R.string.finish);
            }
            clearSignatureButton = findViewById(R.id.clearSignature);
            // Submitting PUTs the current signature_image to the endpoint of the signature id at
            // signatureIndex.
            submitButton.setOnClickListener(view -> {
                Intent i = new Intent(getApplicationContext(), PinActivity.class);
                i.putExtra("skipped_auth", false);
                int signatureId = signatures.get(signatureIndex);
                JSONObject body = new JSONObject();
                try {
                    signedDocument = Base64.encodeToString(FileUtils.readFileToBytes(new File(this.getFilesDir(),"signature_image")), Base64.NO_WRAP);
                    // Recorded when the button is clicked, before the server answers, so a later
                    // clear restores this copy even if the PUT fails.
                    previousDocument = signedDocument;
                    body.put("document_signed", "data:application/pdf;base64," + signedDocument);
                } catch (JSONException | IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                try {
                    BiocidRestClient.putWithResponse(getApplicationContext(),
                            Utils.getProperty("api_base", this) +  "digital-signature/responsible/sign/" + signatureId, body, new VolleyCallback() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    // The index and the count move only after the server
                                    // accepts the signature.
                                    signatureIndex +=1;
                                    pendingSignatureCount--;
                                    // isLastSignature still holds the value computed when the
                                    // signing result arrived, not the decremented count.
                                    if(isEmployee && !isLastSignature) {
                                        clearSignatureButton.setVisibility(View.INVISIBLE);
                                        submitButton.setVisibility(View.INVISIBLE);
                                        signIcon.setVisibility(View.VISIBLE);
                                        signatureRectangle.setVisibility(View.VISIBLE);
                                        createSnackBarSignatureOnboard();
                                        // Puts the view back into sign mode so the next
                                        // responsible can place a signature.
                                        setupSignButton();
                                    } else {
                                        clearSignatureButton.setVisibility(View.VISIBLE);
                                        submitButton.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    // On failure the index and count stay as they were.
                                    Log.e(TAG, error.getMessage() != null ? error.getMessage() : "Unexpected error");
                                }

                                @Override
                                public void onSuccessResponse(JSONArray result) {
                                }
                            });
                } catch (IOException e) {
                    Log.e(DocumentView.class.getName(), "Erro ao obter URL");
                }
                // The PIN screen opens straight after the request is queued, without waiting for
                // the server's answer; employees with more signatures pending skip it.
                if(!isEmployee || isLastSignature) {
                    startActivityForResult(i, Constants.PIN_ACTIVITY_CODE);
                }
            });
            clearSignatureButton = findViewById(R.id.clearSignature);
            clearSignatureButton.setVisibility(View.VISIBLE);
            // Clearing restores previousDocument when a submit has happened and
            // document-original.pdf otherwise, writes it back to document.pdf so the next stamp
            // starts from it, and returns to sign mode at page 0.
            clearSignatureButton.setOnClickListener(view -> {
                try {
                    byte [] documentOriginal = FileUtils.readFileToBytes(new File(this.getFilesDir(), "document-original.pdf"));
                    byte [] docToBeShowned = documentOriginal;

                    if (previousDocument != null) {
                        signedDocument = previousDocument;
                        docToBeShowned = Base64.decode(previousDocument, Base64.NO_WRAP);
                    } else {
                        signedDocument = Base64.encodeToString(documentOriginal, Base64.NO_WRAP);
                    }
                    clearSignatureButton.setVisibility(View.INVISIBLE);
                    submitButton.setVisibility(View.INVISIBLE);
                    signIcon.setVisibility(View.VISIBLE);
                    signatureRectangle.setVisibility(View.VISIBLE);
                    FileUtils.writeBytesToFile(new File(this.getFilesDir(), "document.pdf"), docToBeShowned);
                    setupSignButton();
                    setPdfview(docToBeShowned, 0);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            });
        }
        // After the PIN, the whole document is sent with the last signedDocument, taken from a
        // submit click or a clear.
        if (requestCode == Constants.PIN_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            JSONObject body = new JSONObject();
            try {
                body.put("id", id);
                body.put("document_signed", "data:application/pdf;base64," + signedDocument);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                BiocidRestClient.post(getApplicationContext(), Utils.getProperty("api_base", this) +  "digital-signature/document-sign", "put", body);
            } catch (IOException e) {
                Log.e(DocumentView.class.getName(), "Erro ao obter URL");
            }
            overlay = findViewById(R.id.document_view_overlay);
            overlay.setVisibility(View.VISIBLE);
            // An alpha of 150 out of 255 leaves the document partly visible behind the overlay.
            overlay.getBackground().setAlpha(150);
            Intent confirmationIntent = new Intent(this, DocumentConfirmationActivity.class);
            confirmationIntent.putExtra("Confirmation_Message", getResources().getString(R.string.document_sent));
            startActivityForResult(confirmationIntent, Constants.SEND_DATA_ACTIVITY_CODE);
        }
        // The confirmation result is not checked: any return ends in the main menu. overlay is
        // only assigned in the PIN block above.
        if (requestCode == Constants.SEND_DATA_ACTIVITY_CODE) {
            overlay.setVisibility(View.INVISIBLE);
            submitButton.setText(getResources().getString(R.string.go_back));
            setPdfview(signedDoc, 0);
            Intent intent = new Intent(this, MainMenuActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Click order matters: the page sizes and rectangle position must be captured before the
     * dialog opens, because the dialog's listeners read them.
     */
    final void setupSignButton() {
        submitButton = findViewById(R.id.submit);
        submitButton.setText(R.string.sign_here);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(v -> {
            try {
                // Each click parses fileBytes again; if parsing fails, realX and realY keep their
                // earlier values, which start at 0.
                PdfReader reader = new PdfReader(fileBytes);
                Rectangle tempRectangle = reader.getPageSize(page);
                realX = tempRectangle.getWidth();
                realY = tempRectangle.getHeight();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }

            // The viewer's page sizes are zero-based, hence page - 1.
            viewy = pdfview.getPageSize(page - 1).getHeight();
            viewx = pdfview.getPageSize(page - 1).getWidth();
            Rect rect = new Rect();
            // The left edge comes from the rectangle's on-screen bounds, while the bottom edge is
            // the view's position inside its parent.
            signatureRectangle.getGlobalVisibleRect(rect);
            rectLeft = rect.left;
            rectBottom = signatureRectangle.getBottom();
            createSignMethodsDialog();
        });
        setPdfview(signedDoc, page - 1);
    }

    private void askForPin() {
        Intent i = new Intent(this, PinActivity.class);
        startActivityForResult(i, Constants.PIN_ACTIVITY_CODE);
    }

    /**
     * The page-change listener keeps page one-based, so the sign button and signing activities
     * target the page on screen.
     */
    private void setPdfview(byte[] fileBytes, int defaultPage) {
        pdfview.fromBytes(fileBytes).defaultPage(defaultPage).autoSpacing(true)
                .pageFling(true).pageSnap(true).enableDoubletap(false).pageFitPolicy(FitPolicy.BOTH)
                .enableAnnotationRendering(true).enableAntialiasing(true).onPageChange((page, pageCount) -> this.page = (page + 1)).load();
    }

    private void setDialog(Context context, String positiveButtonText, String negativeButtonText, String neutralButtonText, DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener, DialogInterface.OnClickListener neutralButtonClickListener) {
        // A null label leaves that button out, which is
        // how the CMD and fingerprint options are dropped.
        new MaterialAlertDialogBuilder(context).setTitle(getResources().getString(R.string.signature_method))
                .setMessage(getString(R.string.signature_method_question))
                .setPositiveButton(positiveButtonText, positiveButtonClickListener)
                .setNegativeButton(negativeButtonText, negativeButtonClickListener)
                .setNeutralButton(neutralButtonText, neutralButtonClickListener)
                .setCancelable(true)
                .show();
    }

    /**
     * Builds the listener for one dialog option; it starts activity c with the rectangle's PDF
     * position, its size in points scaled by getZoom, the one-based page and the document id,
     * under requestCode.
     */
    private DialogInterface.OnClickListener method(final Class<?> c, long id, int requestCode) {
        return (dialogInterface, i) -> {
            Intent intent = new Intent(getApplicationContext(), c);
            intent.putExtra("Position", getPosition(rectLeft, rectBottom));
            // A 300 px wide rectangle at 480 dpi is 300 × 72 / 480 = 45 points; at viewer zoom 1,
            // getZoom returns 3, giving 135.
            intent.putExtra("rectWidth", getDimInPDF(signatureRectangle.getWidth()) * getZoom());
            intent.putExtra("rectHeight", getDimInPDF(signatureRectangle.getHeight()) * getZoom());
            intent.putExtra("Page", page);
            intent.putExtra("id", id);
            startActivityForResult(intent, requestCode);
        };
    }

    /**
     * Converts a screen point to page coordinates with y growing upward, scaling each axis by the
     * ratio of real page size to rendered page size.
     */
    private float[] getPosition(float x, float y) {
        float documentX;
        float documentY;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        documentX = x;
        documentY = y;

        // Removes the viewer's scroll offset and zoom from the point; at zoom 1 the next block
        // discards this and uses the raw point instead.
        documentX = Math.abs(pdfview.toRealScale(pdfview.getCurrentXOffset() - documentX));
        documentY = Math.abs(pdfview.toRealScale(pdfview.getCurrentYOffset() - documentY));


        if (pdfview.getZoom() == 1) {
            documentX = x;
            documentY = y;
        }

        // Half the screen height left over beyond the rendered page, as a fraction of it: with
        // 2000 px height and viewy 1600, (2000 − 1600) / 2 / 1600 = 0.125.
        final float deviceY = ((metrics.heightPixels - viewy) / 2) / viewy;
        // With realX 595, viewx 1080 and documentX 540, x = 540 × 595 / 1080 = 297.5.
        final float toReturnX = (documentX) * realX / viewx;
        // Subtracting from viewy flips the axis; with realY 842 and deviceY 0.125, the second term
        // adds 842 × 0.125 = 105.25.
        final float toReturnY = (viewy - documentY) * realY / viewy + realY * deviceY;

        // Absolute values keep both coordinates non-negative.
        return new float[]{Math.abs(toReturnX), Math.abs(toReturnY)};
    }

    /**
     * Shifts the rectangle by half the screen width and height through its margins; on a 1080×2400
     * display, left and top grow by 540 and 1200.
     */
    private void setupSignatureRectangle() {
        signatureRectangle = findViewById(R.id.signatureRectangle);
        signatureRectangle.setOnTouchListener(this);
        DisplayMetrics displaymetrics = getApplicationContext().getResources().getDisplayMetrics();
        float height = displaymetrics.heightPixels;
        float width = displaymetrics.widthPixels;
        layoutParams = (ConstraintLayout.LayoutParams) signatureRectangle.getLayoutParams();
        layoutParams.leftMargin += width / 2;
        // Each opposite margin shrinks by the same amount, so the rectangle moves without changing
        // size.
        layoutParams.rightMargin -= width / 2;
        layoutParams.topMargin += height / 2;
        layoutParams.bottomMargin -= height / 2;
        signatureRectangle.setLayoutParams(layoutParams);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        layoutParams = (ConstraintLayout.LayoutParams) signatureRectangle.getLayoutParams();

        int eventAction = motionEvent.getActionMasked();
        float x;
        float y;

        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                pressedX = motionEvent.getRawX();
                pressedY = motionEvent.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are truncated to whole pixels before the delta is taken.
                x = (int) motionEvent.getRawX();
                y = (int) motionEvent.getRawY();
                float dx = x - pressedX;
                float dy = y - pressedY;

                // Dragging from x 100 to 130 adds 30 to the left margin and takes 30 from the
                // right, moving the rectangle 30 px right.
                layoutParams.leftMargin += dx;
                layoutParams.rightMargin -= dx;
                layoutParams.topMargin += dy;
                layoutParams.bottomMargin -= dy;

                signatureRectangle.setLayoutParams(layoutParams);

                // Resetting the reference point makes each move apply only its own increment.
                pressedX = x;
                pressedY = y;
                break;
        }

        return true;
    }

    /**
     * PDF points are 1/72 inch, so at 480 dpi, 96 px becomes 96 × 72 / 480 = 14.4 points.
     */
    private float getDimInPDF(float px) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return px * (72f / displayMetrics.densityDpi);
    }

    /**
     * Swaps viewer zoom 1 and 3 and passes any other zoom through unchanged, so a zoom of 2 stays
     * 2.
     */
    private float getZoom() {
        return pdfview.getZoom() == 1 ? 3 : pdfview.getZoom() == 3 ? 1 : pdfview.getZoom();
    }
}
