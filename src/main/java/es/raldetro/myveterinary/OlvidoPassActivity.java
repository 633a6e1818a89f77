/*
 * Asks for an email address, checks it, and posts it to Config.ENVIAR_PASS through MVAsyncTask so
 * the server can send the clinic its password. attemptSend validates the field and stores it in
 * email before calling enviarEmail. The background callback posts the address and leaves the
 * server's "result" string in jsonResult, which the post-execute callback then compares. "app" and
 * "noapp" each show a dialog whose button closes this screen and opens LoginActivity, and
 * "nodatos" goes straight to NuevaClinicaActivity. Any other value, including the null left by a
 * failure, produces nothing visible. The on-screen back button opens LoginActivity, and the system
 * back key returns to MainActivity.
 */
package es.raldetro.myveterinary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.securepreferences.SecurePreferences;

import es.raldetro.config.Config;
import es.raldetro.util.MVAsyncTask;
import es.raldetro.util.MVJSONHelper;
import es.raldetro.util.SecureSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/*
 * Clase de recuperación de contraseña para las clínicas que no recuerdan su contraseña.
 */

public class OlvidoPassActivity extends Activity {
    
        /**
         * Server response from the last request, parsed in the background callback.
         */
        private JSONObject mainJson;
        
        private Button sendButton;
        private Button backButton;
        private View.OnClickListener sendButtonListener;
        private View.OnClickListener backButtonListener;

        private EditText emailEditText;
        
        private String email;
        private String password;
       
        /**
         * Result code read by onAsyncTaskPostExecute. It is null after any failure in the request,
         * the parse or the "result" lookup.
         */
        private String jsonResult;

        private SecurePreferences shared;
        private SecureSharedPreferences ssp = new SecureSharedPreferences();

        

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Loads the preferences through the helper, passing the field (still null at this
                // point) and keeping what it returns.
                shared = ssp.getSharedPreferences(shared,
                        OlvidoPassActivity.this
                        );
                setContentView(R.layout.olvido_pass_activity);
                // setFields must follow setContentView so the views exist. It must precede
                // setListeners, which uses the buttons setFields stores.
                setFields();
                setListeners();        
        }

        private void setFields() {
                emailEditText = (EditText) findViewById(R.id.email);                
                
                sendButton = (Button) findViewById(R.id.send_button);
                backButton = (Button) findViewById(R.id.back_button);          
        }

        private void setListeners() {
                sendButtonListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                attemptSend();
                        }
                };
                sendButton.setOnClickListener(sendButtonListener);
                backButtonListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                back();
                        }

                };
                backButton.setOnClickListener(backButtonListener);
        }
        
        /*
         * Tratamiento de entrada activando errores.
         */
        
        public void attemptSend() {
                // Reset errors.
                emailEditText.setError(null);                

                // Store values at the time of the request.
                email = emailEditText.getText().toString();

                // Empty input gets the required-field error, and non-empty input without an "@"
                // gets the invalid-email error. Because of the else-if, only one message shows at
                // a time, and the same field receives focus either way.
                boolean cancel = false;
                View focusView = null;

                // Check for a valid email address.
                if (TextUtils.isEmpty(email)) {
                        emailEditText.setError(getString(R.string.error_field_required));
                        focusView = emailEditText;
                        cancel = true;
                } else if (!isEmailValid(email)) {
                        emailEditText.setError(getString(R.string.error_invalid_email));
                        focusView = emailEditText;
                        cancel = true;
                } 
                

                if (cancel) {
                        // There was an error; don't send and focus the first
                        // form field with an error.
                        focusView.requestFocus();
                } else {
                        // Send the request.
                        enviarEmail();
                }
        }

        private boolean isEmailValid(String email) {
                return email.contains("@");
        }
        
        /*
         * Envio del correo del usuario para su reclamación de contraseña.
         */

        private void enviarEmail() {
                // A new task is created for each send. The listener below reads the email field,
                // so attemptSend must have set it first.
                MVAsyncTask asyncTask = new MVAsyncTask(this);
                asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {

                	  @Override
                	  public void onAsyncTaskPostExecute(MVAsyncTask asyncTask) {
                                // The three checks are separate if statements, but jsonResult
                                // holds a single string, so at most one branch runs. A value that
                                // matches none of them shows nothing and leaves the form open.
                                if ("app".equals(jsonResult)) {
                                	 new AlertDialog.Builder(OlvidoPassActivity.this)
                                     .setTitle("Recuperación de contraseña")
                                     .setMessage("Hemos enviado su contraseña a la dirección de correo indicada")
                                	 // Specifying a listener allows you to take an action before dismissing the dialog.
                                     // The dialog is automatically dismissed when a dialog button is clicked.                                                     
                                     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    	 public void onClick(DialogInterface dialog, int which) { 
                                    		 // finish() only schedules the close, so startActivity
                                    		 // afterwards still opens LoginActivity, and this
                                    		 // screen leaves the back stack.
                                    		 Intent i = new Intent(OlvidoPassActivity.this, LoginActivity.class);
                                        	// Cerramos Activity                                                        
                                    		 OlvidoPassActivity.this.finish();
                                    		 startActivity(i);                            
                                    	 }
                                     })
                                     .show();
                                	
                                	}
                                
                                
                                // For "noapp", the dialog says the clinic has no authorization for
                                // the app, and its button returns to LoginActivity.
                                if ("noapp".equals(jsonResult)) {                                	
                                	 new AlertDialog.Builder(OlvidoPassActivity.this)
                                     .setTitle("Recuperación de contraseña")
                                     .setMessage("Su clínica no tiene autorización para usar la aplicación.\nPor favor, póngase en contacto con su clínica.")
                                     // Specifying a listener allows you to take an action before dismissing the dialog.
                                     // The dialog is automatically dismissed when a dialog button is clicked.                                                     
                                     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    	 public void onClick(DialogInterface dialog, int which) { 
                                    		 Intent i = new Intent(OlvidoPassActivity.this, LoginActivity.class);
                                        	// Cerramos Activity                                                        
                                    		 OlvidoPassActivity.this.finish();
                                    		 startActivity(i);                            
                                    	 }
                                     })
                                     .show();
                                	
                                	} 
                                
                                // For "nodatos", no dialog is shown; the user is sent straight to
                                // the new-clinic form, and this screen is closed.
                                if ("nodatos".equals(jsonResult)) {                                	
                                	Intent i = new Intent(OlvidoPassActivity.this, NuevaClinicaActivity.class);
                                	// Cerramos Activity                                       
                                	OlvidoPassActivity.this.finish();
                                	startActivity(i);  
                                	                                                       
                                    }  
                                
                       }

                        @Override
                        public void onAsyncTaskPreExecute(MVAsyncTask asyncTask) {

                        }

                        @Override
                        public void onAsyncTaskDoInBackground(MVAsyncTask asyncTask) {
                                try {
                                	// Only the address is sent, under the key email.
                                	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                                               	
                                	params.add(new BasicNameValuePair("email", email));
                                	
                                 String response = MVJSONHelper.getJSONFromUrl(Config.ENVIAR_PASS, params);
                                 
                                 mainJson = new JSONObject(response);
                                 // A missing "result" key throws here and is caught below,
                                 // which clears jsonResult.
                                 jsonResult = mainJson.getString("result");
                                
                                } catch (Exception e) {
                                 // Set to null rather than a code, so no branch in
                                 // onAsyncTaskPostExecute matches and the user sees no message.
                                 jsonResult = null;
                                 e.printStackTrace();
                                }
                        }

                        @Override
                        public void onAsyncTaskProgressUpdate(MVAsyncTask asyncTask) {

                        }
                               
                });
                asyncTask.execute();
        }

        /**
         * Ir atrás (Activity anterior).
         */ 
        
        public void back () {
            // Opens LoginActivity without finishing this activity, so this screen remains below it
            // on the back stack.
            Intent i = new Intent(this, LoginActivity.class);
            this.startActivity(i);
        }
        
        @Override
        public void onBackPressed() {
                Intent intent = new Intent(this, MainActivity.class);
                  // If MainActivity is already in the task, CLEAR_TOP removes every activity above
                  // it, this one included; the intent also carries EXIT set to true.
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("EXIT", true);
                startActivity(intent);
        }           
        
      

}
