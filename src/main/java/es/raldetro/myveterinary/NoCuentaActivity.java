/*
 * Shown when the user has no account, offering a button that opens the password recovery screen.
 * Back does not return to the previous screen but relaunches MainActivity with an EXIT extra.
 */
package es.raldetro.myveterinary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NoCuentaActivity extends Activity {

    private Button olvidoPassButton;
    private View.OnClickListener olvidoPassButtonListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // --- Inflate the View
        this.setContentView(R.layout.no_cuenta_activity);

        // --- Get the controls
        olvidoPassButton = (Button) findViewById(R.id.olvido_pass_button);

        // --- Listeners
        olvidoPassButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // --- Abre la pantalla de recuperación de contraseña
                Intent intent = new Intent(NoCuentaActivity.this, OlvidoPassActivity.class);
                // Starts the recovery screen on top of this one, so this activity stays in the
                // back stack.
                NoCuentaActivity.this.startActivity(intent);
            }
        };
        olvidoPassButton.setOnClickListener(olvidoPassButtonListener);
    }

    @Override
    public void onBackPressed() {

        // super is not called, so back never just finishes this screen; CLEAR_TOP instead removes
        // the activities above an existing MainActivity and hands it EXIT set to true.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
    }
}
