/*
 * Routes the user at start-up: it opens secure preferences, then starts DashboardActivity when
 * both CodCli and idclinicas are stored and LoginActivity otherwise. An "EXIT" extra set to true
 * makes onCreate and the start, resume and restart callbacks finish the activity instead of
 * routing. onCreate then asks for the notification permission when it is missing.
 */
package es.raldetro.myveterinary;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.securepreferences.SecurePreferences;

import es.raldetro.util.SecureSharedPreferences;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    public FragmentManager fragmentManager;
    private List<Message> messages;
    /**
     * Assigned in onCreate before muestraDatos reads the stored ids.
     */
    SecurePreferences shared;
    SecureSharedPreferences ssp = new SecureSharedPreferences();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		shared = ssp.getSharedPreferences(shared, MainActivity.this);
		muestraDatos();
        // Solicita el permiso de notificaciones si no está concedido y el sistema no indica mostrar la justificación
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // Request code 100 identifies this permission request in its result.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    100);
        }
	}



	private class ProgressTask extends AsyncTask<String, Void, Boolean>{
		private ProgressDialog dialog;
		private Context context;
		private AppCompatActivity activity;
		
		public ProgressTask( AppCompatActivity activity){
			this.activity = activity;
			context = activity;
			dialog = new ProgressDialog(context);
		}
		
		@Override
		protected void onPreExecute(){
			this.dialog.setTitle("Mi Veterinario");
			this.dialog.setMessage("Actualizando aplicación");
			this.dialog.show();
		}
		
		@Override
		protected void onPostExecute(final Boolean success){
			if(this.dialog.isShowing()){
				this.dialog.dismiss();
			}
		}
		
		@Override
		protected Boolean doInBackground(final String... args){
			try {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			} catch (Exception e) {
				Log.e("tag", "error", e);
				return false;
			}
		}
	}
	
	private void muestraDatos() {

 		// A missing extra counts as false.
 		Boolean close = getIntent().getBooleanExtra("EXIT", false);
		Log.d("MiVet", "Main onCreate"+ close);
 		if (close) {
 			finish();
 		} else {

 	        String CodCli = shared.getString("CodCli", null);
 			String idclinicas = shared.getString("idclinicas", null);
 			// Both ids must be non-null; if either is missing the user goes to LoginActivity,
 			// whose successful login stores them.
 			if (CodCli!=null && idclinicas!=null){
				Intent dashboardIntent=new Intent(this, DashboardActivity.class); 
				startActivity(dashboardIntent);
 			}else{
				Intent loginIntent=new Intent(this, LoginActivity.class); 
				startActivity(loginIntent);
 			}
 			
 			// Only assigned on the routing path, so it stays null when EXIT is set.
 			fragmentManager = getSupportFragmentManager();
 		}
	}


	@Override
	protected void onStart() {
		Boolean close = getIntent().getBooleanExtra("EXIT", false);
		Log.d("MiVet", "Main onStart"+ close);
		if (close) {
			finish();
		} else {
			super.onStart();
		}
	}


	@Override
	protected void onResume() {
		Boolean close = getIntent().getBooleanExtra("EXIT", false);
		Log.d("MiVet", "Main onResume"+ close);
		if (close) {
			finish();
		} else {
			super.onResume();
		}
	}


	@Override
	protected void onRestart() {
		Boolean close = getIntent().getBooleanExtra("EXIT", false);

		Log.d("MiVet", "Main onRestart"+ close);
		if (close) {
			finish();
		} else {
			super.onRestart();
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
          switch (requestCode) {
	        case 101:

	          break;
	
	        case 201:
	    	break;
	
	        default:
	          break;
          }
        }
    }

}
