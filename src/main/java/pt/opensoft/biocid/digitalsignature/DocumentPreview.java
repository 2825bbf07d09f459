/*
 * Fetches one digital-signature document named by the "id" intent extra, decodes its base64 PDF
 * data URLs into app-private files and renders them in a PDFView. If a signed copy exists and
 * either the server state is not "AWAITING" or the caller passed "signedByUser", a toggle button
 * switches between the signed and original renderings, rereading the original from disk. For
 * documents the server does not mark as signed, reaching the last page reveals a sign button. That
 * button gathers the pending signatures this user may sign and hands them to DocumentView, then
 * finishes. The success callback sets pdfview, signedDocument and changePreview, which
 * changePreview() later relies on.
 */
package pt.opensoft.biocid.digitalsignature;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.api.BiocidRestClient;
import pt.opensoft.biocid.api.VolleyCallback;
import pt.opensoft.biocid.utils.FileUtils;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class DocumentPreview extends AppCompatActivity {
    private PDFView pdfview;

    private String document;

    /**
     * Signed data URL as received; it stays null unless the response carries a non-empty
     * "document_signed", and "non-null and non-empty" is the test used throughout for whether a
     * signed copy exists.
     */
    private String signedDocument;

    private MaterialButton mds;

    private MaterialButton changePreview;

    /**
     * Tracks which version pdfview currently shows for the toggle; it is set true when the toggle
     * appears, so the first tap switches to the original.
     */
    private boolean isSigned = false;

    /**
     * Employees may pick any pending signature entry, while other users only get entries whose
     * userId matches their own.
     */
    private boolean isEmployee;

    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_preview);
        final FrameLayout frameLayout = findViewById(R.id.document_preview_layout);
        // Alpha runs from 0 to 255, so 162 leaves the background partly translucent.
        frameLayout.getBackground().setAlpha(162);
        frameLayout.setClipToOutline(true);

        progressBar = findViewById(R.id.loader_pdf);

        isSigned = false;
        // A missing extra falls back to -1, and the request below still goes out with that value
        // in its path.
        final long id = getIntent().getLongExtra("id", -1);

        final long userId = getIntent().getLongExtra("userId", -1);

        boolean isSignedByUser = getIntent().getBooleanExtra("signedByUser", false);

        isEmployee = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE).getBoolean("Employee", false);

        progressBar.setVisibility(View.VISIBLE);

        try {
            // The request is asynchronous, so every field filled in the callbacks is unset until
            // onSuccess runs; Utils.getProperty can throw the IOException handled at the end of
            // onCreate.
            BiocidRestClient.get(getApplicationContext(), Utils.getProperty("api_base", this) + "digital-signature/document/" + id, new VolleyCallback() {
                @Override
                public void onSuccessResponse(JSONArray jsonArray) {

                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        progressBar.setVisibility(View.GONE);
                        document = jsonObject.getString("document_original");
                        // A literal "null" string from the server counts as "no document": the
                        // user sees the error toast and the activity closes.
                        if (document.equals("null")) {
                            showError();
                            finish();
                            return;
                        }
                        // Keeps only the text after the data-URL prefix before decoding; flag 0 is
                        // Base64.DEFAULT.
                        byte[] decodedBytes = Base64.decode(document.split("data:application/pdf;base64,")[1], 0);
                        File file = new File(getFilesDir(), "document.pdf");
                        byte[] signedDecodedBytes = new byte[0];

                        // document.pdf receives the signed bytes when present, otherwise the
                        // original; the original is always written separately to
                        // document-original.pdf so changePreview() can reread it.
                        if (jsonObject.isNull("document_signed") || jsonObject.getString("document_signed").equals("")) {
                            FileUtils.writeBytesToFile(file, decodedBytes);
                        } else {
                            signedDocument = jsonObject.getString("document_signed");
                            signedDecodedBytes = Base64.decode(signedDocument.split("data:application/pdf;base64,")[1], 0);
                            FileUtils.writeBytesToFile(file, signedDecodedBytes);
                        }

                        File fileOriginal = new File(getFilesDir(), "document-original.pdf");
                        FileUtils.writeBytesToFile(fileOriginal, decodedBytes);
                        ((TextView) findViewById(R.id.title)).setText(jsonObject.getString("name"));

                        // Example: state "SIGNED" with a non-empty signed copy gives true; state
                        // "awaiting" in any letter case gives false whatever the signed copy
                        // holds.
                        boolean isJsonSigned = !"AWAITING".equalsIgnoreCase(jsonObject.getString("state")) && signedDocument != null && !signedDocument.equals("");

                        if (isJsonSigned || isSignedByUser) {
                            isSigned = true;

                            // The toggle needs signed bytes to switch to, and its first label
                            // offers the original because the signed copy is what loads first.
                            if (signedDocument != null && !signedDocument.equals("")) {
                                changePreview = findViewById(R.id.change_preview);
                                changePreview.setVisibility(View.VISIBLE);
                                changePreview.setText(R.string.view_original_document);
                                changePreview.setOnClickListener((event) -> changePreview());
                            }
                        }

                        pdfview = findViewById(R.id.docPreview);
                        // Shows the signed bytes when they exist, else the original;
                        // signedDecodedBytes is only filled in that same case.
                        pdfview.fromBytes(signedDocument != null && !signedDocument.equals("") ? signedDecodedBytes : decodedBytes)
                                .defaultPage(0).onPageChange((page, pageCount) -> {
                                    // Show the sign button once the last page is reached
                                    if (((page + 1) == pageCount) && !isJsonSigned){

                                        // Pages are zero-based, so with pageCount 3 the button
                                        // appears on page 2; each time the last page is reached
                                        // again, the click listener is simply replaced.
                                        mds = findViewById(R.id.mds);
                                        mds.setVisibility(View.VISIBLE);
                                        mds.setOnClickListener((view) -> {
                                            try {
                                                // A null "signatures" becomes an empty array, so
                                                // createDocumentPreview loops zero times over it.
                                                boolean hasSignatures = !jsonObject.isNull("signatures");
                                                JSONArray signaturesJsonArray = hasSignatures ? jsonObject.getJSONArray("signatures") : new JSONArray();

                                                boolean hasMoreThanOneSignatures = hasSignatures && signaturesJsonArray.length() > 1;

                                                // If this key is missing, getLong throws; the
                                                // exception is logged below and no navigation
                                                // happens.
                                                long pendingSignaturesCount = jsonObject.getLong("pendingSignaturesCount");

                                                // Employees on a document with more than one
                                                // signature entry see an informational dialog first,
                                                // and only its OK button continues.
                                                if (isEmployee && hasMoreThanOneSignatures) {
                                                    new MaterialAlertDialogBuilder(DocumentPreview.this)
                                                            .setTitle(R.string.document_multiple_signatures_title)
                                                            .setIcon(R.drawable.groups)
                                                            .setMessage(R.string.document_multiple_signatures)
                                                            .setPositiveButton(android.R.string.ok, (buttonView, b) -> {
                                                                createDocumentPreview(id, userId, pendingSignaturesCount, signaturesJsonArray);
                                                                buttonView.dismiss();
                                                            })
                                                            .show();
                                                } else {
                                                    createDocumentPreview(id, userId, pendingSignaturesCount, signaturesJsonArray);
                                                }
                                            } catch (Exception exception) {
                                                Log.e("Document_Prev_Error: ", exception.getMessage());
                                            }
                                        });
                                    }
                                }).enableAnnotationRendering(true)
                                .enableAntialiasing(true).scrollHandle(new DefaultScrollHandle(DocumentPreview.this)).load();
                    } catch (JSONException | IOException jsonException) {
                        Log.e("Document_Prev_Error: ", jsonException.getMessage());
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // Any network or server failure hides the loader and shows the same toast as
                    // an empty document, but unlike that case the activity stays open.
                    progressBar.setVisibility(View.GONE);
                    showError();
                    Log.e("Document_Prev_Error: ", error.getMessage() != null ? error.getMessage() : "Unexpected error");
                }
            });
        } catch (IOException e) {
            Log.e(DocumentPreview.class.getName(), "Erro ao obter URL");
        }
    }

    private void showError() {
        // Posting to the UI thread lets showError be called from any thread, since a Toast must be
        // shown from the main thread.
        runOnUiThread(() -> {
            Toast.makeText(getApplicationContext(),"Erro ao abrir o documento, por favor tente mais tarde.", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Collects the signature entries to pass on, or stops early with an "already signed" dialog
     * whose OK button finishes the activity without starting DocumentView.
     */
    private void createDocumentPreview(long id, long userId, long pendingSignaturesCount, JSONArray signaturesJsonArray) {
        try {
            Intent intent = new Intent(getApplicationContext(), DocumentView.class);
            intent.putExtra("id", id);
            intent.putExtra("userId", userId);
            intent.putExtra("pendingSignaturesCount", pendingSignaturesCount);
            Log.w(getLocalClassName(), "PENDING COUNT = " + pendingSignaturesCount);
            ArrayList<String> responsibles = new ArrayList<>();
            ArrayList<Integer> signaturesIds = new ArrayList<>();
            for (int i = 0; i < signaturesJsonArray.length(); i++) {
                JSONObject jsonObjectIn = signaturesJsonArray.getJSONObject(i);
                // A null userId becomes 0, so that entry matches only when the caller's userId is
                // also 0.
                long itemId = jsonObjectIn.isNull("userId") ? 0 : jsonObjectIn.getLong("userId");
                Long propId = jsonObjectIn.isNull("cidadaoId") ? null : jsonObjectIn.getLong("cidadaoId");

                // Example: for entries {pending, userId 5} and {pending, userId 7}, an employee
                // collects both, while a non-employee with userId 5 collects only the first.
                if (jsonObjectIn.getBoolean("pendingSignature") && (isEmployee || userId == itemId)) {
                    signaturesIds.add(jsonObjectIn.getInt("id"));
                    responsibles.add(jsonObjectIn.isNull("responsible") ? "" :jsonObjectIn.getString("responsible"));

                } else if (!jsonObjectIn.getBoolean("pendingSignature") && propId != null && userId == itemId) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.document_multiple_signatures_signed_title)
                            .setMessage(R.string.document_multiple_signatures_signed_body)
                            .setPositiveButton(android.R.string.ok, (buttonView, b) -> {
                                buttonView.dismiss();
                                finish();
                            })
                            .show();
                    return;
                }
            }

            // Employees with nothing pending get the "already signed" dialog; a non-employee in
            // the same situation still goes on to DocumentView with empty lists.
            if (isEmployee && signaturesIds.isEmpty()) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.document_multiple_signatures_signed_title)
                        .setMessage(R.string.document_multiple_signatures_signed_body)
                        .setPositiveButton(android.R.string.ok, (buttonView, b) -> {
                            buttonView.dismiss();
                            finish();
                        })
                        .show();
                return;
            }

            intent.putStringArrayListExtra("responsibles", responsibles);
            // These lists run in parallel: index i of each comes from the same signature entry.
            intent.putIntegerArrayListExtra("signatureIds", signaturesIds);

            startActivity(intent);
            // Finishing removes this preview from the back stack, so Back from DocumentView does
            // not return here.
            finish();
        } catch (JSONException e) {
            Log.e("Document_Prev_Error: ", e.getMessage());
        }
    }

    /**
     * Flips isSigned and then renders the matching version; the signed one is decoded again from
     * the stored string, and the original is read from the file written in onSuccess.
     */
    private void changePreview() {
        isSigned = !isSigned;
        if (isSigned) {
            String[] parts = signedDocument.split("data:application/pdf;base64,");
            byte[] decodedBytes = Base64.decode(parts[1], 0);
            pdfview.fromBytes(decodedBytes).defaultPage(0)
                    .scrollHandle(new DefaultScrollHandle(DocumentPreview.this))
                    .enableAnnotationRendering(true).enableAntialiasing(true).load();
            changePreview.setText(R.string.view_original_document);
        } else {
            try {
                File originalFile = new File(getFilesDir(), "document-original.pdf");
                // Reads the copy saved in onSuccess rather than decoding the original data URL
                // again, since that string is kept only in the field document.
                byte[] originalFileBytes = FileUtils.readFileToBytes(originalFile);
                pdfview.fromBytes(originalFileBytes).defaultPage(0)
                        .scrollHandle(new DefaultScrollHandle(DocumentPreview.this)).load();
                // After switching to the original, the label offers a way back to the signed copy.
                changePreview.setText(R.string.view_signed_document);
            } catch (IOException e) {
                Log.e("Document_Prev_Error: ", e.getMessage());
            }
        }
    }
}
