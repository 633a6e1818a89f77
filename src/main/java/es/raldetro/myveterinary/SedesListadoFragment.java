/*
 * Shows a clinic's locations in a list built from JSON cached in secure preferences, and refreshes
 * that cache from the server. onCreateView binds the views, wires the listeners and then calls
 * muestraDatos. muestraDatos loads the cached "datosSedes" array into arrDatos and total, and
 * getListData turns the first total entries into adapter items. Pull-to-refresh, and onStart when
 * DashboardActivity.fromBackground is set, call getDatos. getDatos posts CodCli, idclinicas and
 * the token, rewrites every cached data key on an "ok" reply and calls muestraDatos again. Tapping
 * a row opens SedeFragment with that entry's fields.
 */
package es.raldetro.myveterinary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.securepreferences.SecurePreferences;

import es.raldetro.config.Config;
import es.raldetro.util.MVAsyncTask;
import es.raldetro.util.MVJSONHelper;
import es.raldetro.util.SecureSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SedesListadoFragment extends Fragment{
	private String tipo;
	private ListView listView;
	private View.OnClickListener nombreListener;
	private TextView noData, titulo, tituloNombre;
	private SedesListadoAdapter mAdapter;
	private View rootView;
	private JSONObject mainJson;
	private String jsonResult, responseJson;
	private int CodCli, badges, total;
	private String idclinicas, nombre, badge;
	private SwipeRefreshLayout swipeContainer;
	Typeface typeface;
	Typeface typeface_300;
	private int CodigoAnimal;
	private SecureSharedPreferences ssp = new SecureSharedPreferences();
	private SecurePreferences shared;
	private LinearLayout volver;
	private JSONArray arrDatos;
	private JSONArray arr = null;
	private JSONObject mascotaActual = null;
	private ImageView ImagenClinica;
	String imagenClinica, imgClinica, token;
	int indexMascota, totalBadges;
	@Override
	public void onStart(){
        super.onStart();
		        // Refreshes from the server only when the flag is set; otherwise the cached list
		        // shown by onCreateView stays as it is.
		        if (DashboardActivity.fromBackground){
		        	getDatos();
		        }			
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.sedeslistado_fragment, container, false);
        
        // Both fonts must be loaded before setFields, which applies the first one to the two title
        // views.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "Museo100-Regular.otf");
    	typeface_300 = Typeface.createFromAsset(getActivity().getAssets(), "Museo300-Regular.otf");
   	
        // setFields must run first, because setListeners and muestraDatos use the view fields it
        // assigns.
        setFields();
        setListeners();
        muestraDatos();
        
        return rootView;
	}
	
	private void setFields(){
		listView 		= (ListView) rootView.findViewById(R.id.listView);
		noData			= (TextView) rootView.findViewById(R.id.noData);
		titulo			= (TextView) rootView.findViewById(R.id.titulo);	
		tituloNombre	= (TextView) rootView.findViewById(R.id.titulonombre);	
		swipeContainer	= (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
		volver			= (LinearLayout) rootView.findViewById(R.id.volver);
		titulo.setTypeface(typeface);
		tituloNombre.setTypeface(typeface);

	}
	
	private void setListeners(){
		// The row position indexes arrDatos directly, which works because the adapter is built
		// from the first total entries of that same array. If any of the seven keys is missing,
		// the JSONException is printed and no navigation happens.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   public void onItemClick(AdapterView<?> parent, final View view,
			     int position, long id) {
				try {
				 	Bundle mBundle = new Bundle();
		    		Fragment nextFrag = new SedeFragment();
					JSONObject sede = (JSONObject) arrDatos.get(position);	
		    		mBundle.putString("Alias", sede.getString("Alias"));
		    		mBundle.putString("Direccion", sede.getString("Direccion"));
		    		mBundle.putString("Horario", sede.getString("Horario"));
		    		mBundle.putString("telefono", sede.getString("telefono"));
		    		mBundle.putString("movil", sede.getString("movil"));
		    		mBundle.putString("Latitud", sede.getString("Latitud"));
		    		mBundle.putString("Longitud", sede.getString("Longitud"));
		    		nextFrag.setArguments(mBundle);
		    		switchFragment(nextFrag);
		    		
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
		});			
	    	    
	       // A single listener is shared by both title views, so tapping the clinic name or its
	       // heading opens MiClinicaFragment.
	       nombreListener = new View.OnClickListener(){
		        @Override
				public void onClick(View v) {		        	
	    		Fragment nextFrag = new MiClinicaFragment();
	    		switchFragment(nextFrag);
	    		
		        }
	       };
		   // The spinner started by this gesture is stopped at the end of getDatos's post-execute
		   // callback.
		   swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			   @Override
			   public void onRefresh() {
				   getDatos();
			   }
		   });
	       swipeContainer.setColorSchemeResources(R.color.blue,
               R.color.green,
               R.color.blue,
               R.color.green);
		titulo.setOnClickListener(nombreListener);
		tituloNombre.setOnClickListener(nombreListener);
		volver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment nextFrag = new MiClinicaFragment();
	    		switchFragment(nextFrag);
			}
		});
	}
	
	private void muestraDatos(){
		
		// The shared field is passed in and reassigned on each call, and the task in getDatos
		// reuses the instance assigned here.
		shared = ssp.getSharedPreferences(shared, getActivity());
		idclinicas = shared.getString("idclinicas","");
		imgClinica = shared.getString("imagenClinica","");
		// CodCli is cached as a string and parsed here into the int sent with each refresh.
		CodCli = Integer.parseInt(shared.getString("CodCli",""));
		
		// A null default tells an absent key apart from a stored value; when the key is absent,
		// arrDatos keeps whatever it held before.
		String jsonDatos = shared.getString("datosSedes",null);
		indexMascota = shared.getInt("indexMascota",0);
		
		
		if (jsonDatos!=null){
			try {
				arrDatos = new JSONArray(jsonDatos);
				// The clinic's name for the title comes from the "datosClinica" object cached next
				// to the locations.
				JSONObject jsonDatosClinica = new JSONObject(shared.getString("datosClinica",""));
				titulo.setText(jsonDatosClinica.getString("Nombre"));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		total = arrDatos.length();
		// The message is hidden first, so a list reloaded after a refresh does not keep an earlier
		// "no data" notice.
		noData.setVisibility(View.GONE);
		
		// A single entry with an empty alias means there are no locations
		if (total==1){
			try {
				JSONObject jsonObject = (JSONObject) arrDatos.get(0);
				// Example: a cached array [{"Alias":"", ...}] gives total 0, so getListData
				// returns an empty list and only the message is shown.
				if (jsonObject.getString("Alias").equals("")){
					total=0;
					noData.setText(getResources().getString(R.string.no_noticias));
					noData.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A new adapter is built on each call, including the reload after a refresh, so the list
		// always mirrors the current arrDatos.
		mAdapter = new SedesListadoAdapter(getActivity(),getListData(),this);
		  listView.setAdapter(mAdapter);       
	}
	
    private ArrayList<SedesListadoItem> getListData() {
        final ArrayList<SedesListadoItem> listSedes = new ArrayList<SedesListadoItem>();
        
        
        try {
        	// Only the first total entries are read, so the single placeholder entry is skipped. A
        	// JSONException ends the loop and returns the items built so far.
        	for (int i=0;i<total;i++){

        		JSONObject jsonObject = (JSONObject) arrDatos.get(i);
        		
        		// Each entry must have Alias, Nombre and Direccion; a missing key throws and ends
        		// the loop at this entry.
        		SedesListadoItem sedeItem = new SedesListadoItem(jsonObject.getString("Alias"),jsonObject.getString("Nombre"),jsonObject.getString("Direccion"));
        		listSedes.add(sedeItem);
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}

        return listSedes;
    }
    
    private void switchFragment(Fragment nextFrag) {
        // Does nothing if the fragment is detached or hosted by any activity other than
        // DashboardActivity.
        if (getActivity() == null)
            return;
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
           dashboardActivity.switchContent(nextFrag,false,true);
        }
    }
    		
	/**
	 * Runs one server round-trip. The request is built in the background callback, and the reply
	 * is stored in responseJson and handled in the post-execute callback.
	 */
	private void getDatos(){
		MVAsyncTask task = new MVAsyncTask(getActivity());
		task.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
			@Override
			public void onAsyncTaskPreExecute(MVAsyncTask task) {

			}

			@Override
			public void onAsyncTaskDoInBackground(MVAsyncTask task) {


				try {	        	
		    		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		    		params.add(new BasicNameValuePair("CodCli", String.valueOf(CodCli)));
		    		params.add(new BasicNameValuePair("idclinicas", idclinicas));
		    		// The token is read from preferences at request time rather than from a field.
		    		shared = ssp.getSharedPreferences(shared, getActivity());
		    		params.add(new BasicNameValuePair("token", shared.getString("token","")));

					responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL, params);
					
				} catch (Exception e) {
					// Any failure leaves an empty reply, which the post-execute step shows as the
					// no-connection dialog.
					responseJson = "";
					e.printStackTrace();
				}
			}

			@Override
			public void onAsyncTaskProgressUpdate(MVAsyncTask task) {

			}

			@Override
			public void onAsyncTaskPostExecute(MVAsyncTask task) {
				// The reply can arrive after the fragment has left its activity; dialogs and
				// preferences need the activity.
				if (getActivity() == null)
					return;
				if (responseJson == null || responseJson.equals("")){
	            	new AlertDialog.Builder(getActivity())
	                .setTitle("Error")
	                .setMessage("La conexión a internet parece estar desactivada")
	         
	                // Specifying a listener allows you to take an action before dismissing the dialog.
	                // The dialog is automatically dismissed when a dialog button is clicked.
	                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
	                    public void onClick(DialogInterface dialog, int which) { 
	                    }
	                }).show();
				} else {
				  	try {
						mainJson = new JSONObject(responseJson);
		          	  	jsonResult = mainJson.getString("result");
			          	  // Only "ok" and "nok" are handled; any other result value shows nothing
			          	  // and just stops the spinner.
			          	  if (jsonResult.equals("ok")){
			          		  	// All nine keys are read before the editor is created, so a
			          		  	// missing key throws before anything is stored and the old cache
			          		  	// stays whole.
			          		  	JSONObject jsonCliente = mainJson.getJSONObject("datosCliente");
			          		  	JSONObject jsonClinica = mainJson.getJSONObject("datosClinica");
			          		  	JSONArray jsonSedes = mainJson.getJSONArray("datosSedes");
			          	  		JSONArray jsonMascotas = mainJson.getJSONArray("datosMascotas");
			          	  		JSONArray jsonCitas = mainJson.getJSONArray("datosCitas");
			          	  		JSONArray jsonTratamientos = mainJson.getJSONArray("datosTratamientos");
			          	  		JSONArray jsonNoticias = mainJson.getJSONArray("datosNoticias");
			          	  		JSONArray jsonConsejos = mainJson.getJSONArray("datosConsejos");
			          	  		JSONArray jsonCuriosidades = mainJson.getJSONArray("datosCuriosidades");
		          	  			int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));

			          	  		// The fields are updated so that the next refresh sends the values
			          	  		// the server returned.
			          	  		CodCli = Integer.parseInt(jsonCliente.getString("CodCli"));
			          	  		idclinicas = jsonCliente.getString("idclinicas");
			          	  		
			          	  		SecurePreferences.Editor editor = shared.edit();
			          	  		editor.putString("idclinicas", jsonCliente.getString("idclinicas"));
			          	  		editor.putString("CodCli", jsonCliente.getString("CodCli"));
			          	  		editor.putString("usuario", jsonCliente.getString("Usuario"));
			          	  		editor.putString("imagenClinica", jsonClinica.getString("imagenApp"));
			          	  		// Rewrites the existing notification setting, defaulting to true
			          	  		// when it was never stored.
			          	  		editor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));
			          	  		editor.putInt("totalMascotas", totalMascotas);
			          	  		editor.putString("datosCliente", jsonCliente.toString());
			          	  		editor.putString("datosClinica", jsonClinica.toString());
			          	  		editor.putString("datosSedes", jsonSedes.toString());
			          	  		editor.putString("datosMascotas", jsonMascotas.toString());
			          	  		editor.putString("datosCitas", jsonCitas.toString());
			          	  		editor.putString("datosTratamientos", jsonTratamientos.toString());
			          	  		editor.putString("datosNoticias", jsonNoticias.toString());
			          	  		editor.putString("datosConsejos", jsonConsejos.toString());
			          	  		editor.putString("datosCuriosidades", jsonCuriosidades.toString());

			          	  		// Sums each pet's Badges; for example, pets with 2 and 3 give 5. A
			          	  		// pet without the key stops the sum at the total reached so far.
			          	  		int badgeCount = 0;
			          	  		try {
									for (int j=0;j<jsonMascotas.length();j++){
										
								  		JSONObject jsonMascota = jsonMascotas.getJSONObject(j);
								  		badgeCount += jsonMascota.getInt("Badges");
									}
					  	  		} catch (JSONException e) {
									e.printStackTrace();
					  	  		}

								// Shows the sum on the launcher icon and also stores it as
								// totalBadges.
								ShortcutBadger.with(getActivity()).count(badgeCount);
								editor.putInt("totalBadges", badgeCount);
								// commit writes synchronously, so muestraDatos reads back the new
								// "datosSedes" and "datosClinica" values.
								editor.commit();
			          	  		
			          	  		getActivity().runOnUiThread(new Runnable() {

			          				@Override
			          				public void run() {

										// muestraDatos reloads from preferences rather than from
										// the parsed objects, so the UI shows exactly what was
										// cached.
										muestraDatos();
			          				}
			          			});

			          		  
			          	  }else if (jsonResult.equals("nok")){
			             		 new AlertDialog.Builder(getActivity())
			               .setTitle("Mi Veterinario")
			               .setMessage("Error de conexión")
			               
			               // Specifying a listener allows you to take an action before dismissing the dialog.
			               // The dialog is automatically dismissed when a dialog button is clicked.
			               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
			                   public void onClick(DialogInterface dialog, int which) { 
			                   }
			               }).show();
			          	  }
				 	} catch (JSONException e) {
					e.printStackTrace();
			 		}	
				}
	          	  // Ends the swipe animation whether the reply was empty, parsed or not.
	          	  swipeContainer.setRefreshing(false);
				
			}
		});
		// The listener must be set before execute so that every callback is delivered.
		task.execute();
	}
}
