/*
 * Shows the text passed in the message extra and, when the button is pressed, opens a portal
 * scheduling address built from the liferay_server property in an ACTION_VIEW intent. When a
 * pedidoId extra is present, that id goes into the query; otherwise the query carries the
 * auth-request flag instead. The activity finishes once the started activity returns to
 * Constants.AUTHENTICATE_CODE, and also on back press.
 */
package pt.opensoft.biocid.authentication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.Objects;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class VCRedirectActivity extends AppCompatActivity {
    private static String TAG = VCRedirectActivity.class.getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redirectvc);
        MaterialButton btn = findViewById(R.id.redirect);
        // 0 is both the default and the value for no request, so a missing extra and an explicit 0
        // take the same branch.
        long pedidoId = getIntent().getLongExtra("pedidoId", 0L);
        TextView text = findViewById(R.id.auth_vc_text);
        text.setText(getIntent().getStringExtra("message"));
        btn.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            try {
                if (pedidoId != 0) {
                    intent.setData(Uri.parse(Utils.getProperty("liferay_server", getApplicationContext()) + "group/portal-consular/marcacoes?p_p_id=marcacoesportlet_WAR_marcacao&p_p_lifecycle=0&pedidoId=" + pedidoId + "&isVc=true&isAuth=true"));
                    // Relabels the button with the schedule string; this runs inside the click
                    // handler, so only after a press.
                    btn.setText(R.string.schedule);
                }
                else {
                    intent.setData(Uri.parse(Utils.getProperty("liferay_server", getApplicationContext()) + "group/portal-consular/marcacoes?p_p_id=marcacoesportlet_WAR_marcacao&p_p_lifecycle=0&_marcacoesportlet_WAR_marcacao_isAuthRequest=true&isVc=true&isAuth=true"));
                }
                startActivityForResult(intent, Constants.AUTHENTICATE_CODE);
            } catch (IOException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are not read, so any return under this request code closes the
        // screen.
        if(requestCode == Constants.AUTHENTICATE_CODE){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
       finish();
    }

}
