/*
 * Collects a new clinic's name, city, phone and vet name from a form and posts them to the
 * Config.NUEVA_CLINICA endpoint through MVAsyncTask. Clicking send runs attemptSend, which
 * validates the form, copies the values into the nombre, ciudad, telefono and veterinario fields
 * and then calls enviarDatos. The task's background callback sends those fields, and the
 * post-execute callback reads jsonResult. A result of "ok" shows a success dialog that closes this
 * screen and opens LoginActivity; anything else shows an error dialog and leaves the form as it
 * is. The on-screen back button opens LoginActivity, while the system back key goes to
 * MainActivity.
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

/**
 * Activity que gestiona una nueva clínica.
 */
public class NuevaClinicaActivity extends Activity {

 /**
  * Holds the last parsed server response; it is set in the background callback.
  */
 private JSONObject mainJson;
 
 private Button sendButton;
 private Button backButton;
 private View.OnClickListener sendButtonListener;
 private View.OnClickListener backButtonListener;

 private EditText nombreClinica;
 private EditText ciudadClinica;
 private EditText telefonoClinica;
 private EditText nombreVet;
 
 /**
  * Snapshots of the form taken by attemptSend. The background callback sends these instead of
  * reading the EditTexts, so they must be set before enviarDatos runs.
  */
 private String nombre;
 private String ciudad;
 private String telefono;
 private String veterinario;
 
 private String jsonResult;

 private SecurePreferences shared;
 private SecureSharedPreferences ssp = new SecureSharedPreferences();

 

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Loads the preferences through the helper, passing the field (still null at this point) and
  // storing what it returns.
  shared = ssp.getSharedPreferences(shared,
    NuevaClinicaActivity.this
    );
  setContentView(R.layout.nueva_clinica_activity);
  // setFields must run after setContentView so that findViewById can find the views. It must also
  // run before setListeners, which attaches listeners to the buttons it stores.
  setFields();
  setListeners();        
 }

 private void setFields() {
	 nombreClinica = (EditText) findViewById(R.id.nombreclinica);
	 ciudadClinica = (EditText) findViewById(R.id.ciudadclinica);
	 telefonoClinica = (EditText) findViewById(R.id.telefonoclinica);
	 nombreVet = (EditText) findViewById(R.id.nombrevet);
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
  * Tratamiento de envío activando errores.
  */
 
 public void attemptSend() {       
	 // Reset errors.
	 nombreClinica.setError(null);
	 ciudadClinica.setError(null);
	 
	 // Store values at the time of the send attempt.
	 nombre = nombreClinica.getText().toString();
	 ciudad = ciudadClinica.getText().toString();
	 telefono = telefonoClinica.getText().toString();
	 veterinario = nombreVet.getText().toString();
	 
	 // Only name and city are required; phone and vet name may be empty. The checks are chained
	 // with else-if, so when both are empty only the name error shows and gets focus.
	 boolean cancel = false;
	 View focusView = null;
	 
	 // Check for a clinic name.
	 if (TextUtils.isEmpty(nombre)) {
		 nombreClinica.setError(getString(R.string.nombre_clinica_required));
		 focusView = nombreClinica;
		 cancel = true;
	 } else if (TextUtils.isEmpty(ciudad)) {
		 ciudadClinica.setError(getString(R.string.ciudad_clinica_required));
		 focusView = ciudadClinica;
		 cancel = true;
	 }
	 
	 if (cancel) {
		 // There was an error; don't send and focus the first
		 // form field with an error.
		 focusView.requestFocus();
	 } else {
		 // Send the data.
		 enviarDatos();
	 }
 }

 /**
  * Envía los datos .
  */
 private void enviarDatos() {    

  // doInBackground stores the server's "result" in jsonResult, and onAsyncTaskPostExecute reads
  // it. If the request, the JSON parse or the "result" lookup throws, jsonResult is set to "nok".
  MVAsyncTask asyncTask = new MVAsyncTask(this);
  asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {

   @Override
   public void onAsyncTaskPostExecute(MVAsyncTask asyncTask) {       
    // Any value other than "ok" takes the error branch, whether it is the "nok" set on failure or
    // some other server string.
    if ("ok".equals(jsonResult)) {    	    	
    	new AlertDialog.Builder(NuevaClinicaActivity.this)
    	.setTitle("Envío de datos")
    	.setMessage("Los datos han sido enviados correctamente")
    	 // Specifying a listener allows you to take an action before dismissing the dialog.    	
    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) { 
    			// finish() only schedules this activity to close, so startActivity after it still
    			// opens LoginActivity, and the form is not left on the back stack.
    			Intent i = new Intent(NuevaClinicaActivity.this, LoginActivity.class);
    			// Cerramos Activity
    			
    			NuevaClinicaActivity.this.finish();
    			startActivity(i);                            
    		}
    	})
    	.show();
    		
     
    } else {
    	new AlertDialog.Builder(NuevaClinicaActivity.this)
    	.setTitle("Envío de datos")
    	.setMessage("Ha habido un error en el envío de datos, por favor, inténtalo de nuevo")
    	 // Specifying a listener allows you to take an action before dismissing the dialog.    	
    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    		// The listener is empty: the button only closes the dialog, and the user stays on the
    		// form to try again.
    		public void onClick(DialogInterface dialog, int which) { 
    			
    		}
    	})
    	.show();                        
    }       
   }

   @Override
   public void onAsyncTaskPreExecute(MVAsyncTask asyncTask) {

   }

   @Override
   public void onAsyncTaskDoInBackground(MVAsyncTask asyncTask) {
    try {
    	// The form values are sent as name/value pairs under the keys nombre, ciudad, telefono and
    	// nombreVet.
    	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
       	
    	params.add(new BasicNameValuePair("nombre", nombre));
    	params.add(new BasicNameValuePair("ciudad", ciudad));
    	params.add(new BasicNameValuePair("telefono", telefono));
    	params.add(new BasicNameValuePair("nombreVet", veterinario));
     
     String response = MVJSONHelper.getJSONFromUrl(Config.NUEVA_CLINICA, params);
     
     mainJson = new JSONObject(response);
     jsonResult = mainJson.getString("result");
    
    } catch (Exception e) {
     jsonResult = "nok";
     e.printStackTrace();
    }
   }

   @Override
   public void onAsyncTaskProgressUpdate(MVAsyncTask asyncTask) {

   }

  });
  // Each send that passes validation creates and runs its own task.
  asyncTask.execute();
 }

 /**
  * Ir atrás (Activity anterior).
  */ 
 
 public void back () {
  // Opens LoginActivity without finishing this activity, so the form stays beneath it on the back
  // stack.
  Intent i = new Intent(this, LoginActivity.class);
  this.startActivity(i);
}

 @Override
 public void onBackPressed() {
  Intent intent = new Intent(this, MainActivity.class);
  // When MainActivity is already in the task, CLEAR_TOP removes every activity above it, this one
  // included; the intent also carries EXIT set to true.
  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  intent.putExtra("EXIT", true);
  startActivity(intent);
 }           

}
