/*
 * Dialog-sized activity that shows a progress bar for two seconds, then replaces it with the
 * message from the "Confirmation_Message" extra, an animated check mark and a visible OK button.
 * Pressing OK finishes with RESULT_OK.
 */
package pt.opensoft.biocid.digitalsignature.confirmation;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cdflynn.android.library.checkview.CheckView;

import pt.opensoft.biocid.R;

public class DocumentConfirmationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sizes the window to 80% of screen width and 30% of height; on a 1080x1920 display that
        // is 864x576.
        getWindow().setLayout((int) (width * .8), (int) (height * .3));
        setContentView(R.layout.activity_document_confirmation);
        final TextView message = findViewById(R.id.document_confirmation_dialog_text);
        final ProgressBar progressBar = findViewById(R.id.document_confirmation_dialog_progress);
        final Button okButton = findViewById(R.id.document_confirmation_dialog_ok);
        final CheckView documentCheck = findViewById(R.id.document_check);
        // Runs once on the main thread 2000 ms after creation.
        new Handler().postDelayed(() -> {
            message.setText(getIntent().getStringExtra("Confirmation_Message"));
            okButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            documentCheck.check();
        }, 2000);

        okButton.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });

    }
}
