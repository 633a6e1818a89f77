/*
 * Shows one pet's appointments or reminders, picked by the "tipo" argument ("citas" or any other
 * value), as a list under a header with the pet's image, name, last visit and clinic image.
 * muestraDatos reads everything from SecurePreferences: the pet at "indexMascota" in
 * "datosMascotas", and that pet's entry in "datosCitas" or "datosTratamientos". When a non-empty
 * "badge" argument is passed, it also lowers the pet's and the launcher's unread counts and asks
 * the server to reset that badge. getDatos runs on swipe-to-refresh, or on start when
 * DashboardActivity.fromBackground is set. It downloads the account data, rewrites the cached
 * preferences and calls muestraDatos again. setFields must run before setListeners and
 * muestraDatos, because both use the views it looks up.
 */
package es.raldetro.myveterinary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.securepreferences.SecurePreferences;
import com.squareup.picasso.Picasso;

import es.raldetro.config.Config;
import es.raldetro.util.MVAsyncTask;
import es.raldetro.util.MVJSONHelper;
import es.raldetro.util.SecureSharedPreferences;
import es.raldetro.util.UICircularImage;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MascotaCitasRecordatoriosFragment extends Fragment {
	private View rootView;	
	Typeface typeface;
	Typeface typeface_300;
	
	private ListView listView;
	private TextView noData;	
	private ImageView labelImagen;
	private Button btnPedirCita;
	private UICircularImage Imagen;
	private TextView Titulo;
	private TextView Nombre;
	private TextView UltimaVisita;
	private ImageView ImagenClinica;
	String imgMascota;
	String imgClinica;
	String imagenClinica;	
	private int CodCli;
	private String idclinicas;
	private int CodigoAnimal;
	/**
	 * The chosen pet's list; only its first total entries are turned into rows.
	 */
	private JSONArray arrDatos;
	/**
	 * Row count for getListData; it is set to 0 when the list holds only an empty placeholder
	 * entry.
	 */
	private int total;
	private SwipeRefreshLayout swipeContainer;
	private LinearLayout volver;
	/**
	 * Obtained through ssp.getSharedPreferences, which is passed the current value each time it is
	 * refreshed.
	 */
	private SecurePreferences shared;
	private SecureSharedPreferences ssp = new SecureSharedPreferences();
	private JSONArray arrMascotas = null;
	private MascotaCitasRecordatoriosAdapter mAdapter;	

	/**
	 * An element of arrMascotas, so put calls on it change the array that is later saved back.
	 */
	private JSONObject mascotaActual = null;	
		
	private String jsonResult;
	private JSONObject mainJson;	
	/**
	 * Written by the background step and read by the post-execute step of getDatos.
	 */
	private String responseJson;
	private String tipo;
	String token;
	private String badge;
	/**
	 * Position of the current pet; the same index selects its entries in the per-pet appointment
	 * and treatment arrays.
	 */
	int indexMascota;
	int badges;
	int totalBadges;
	
	
	private View.OnClickListener btnPedirCitaListener;
	private View.OnClickListener nombreListener;


	@Override
	public void onStart() {		
		super.onStart();	
		// Only this flag triggers a server reload here; otherwise the list shows the cached data
		// loaded in onCreateView.
		if (DashboardActivity.fromBackground){	
            getDatos();
		}           
    }		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mascotacitasrecordatorios_fragment, container, false);
		
		// The fonts are loaded before setFields, which applies typeface_300 to the header texts.
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "Museo100-Regular.otf");
		typeface_300 = Typeface.createFromAsset(getActivity().getAssets(),"Museo300-Regular.otf");					
		setFields();		
		setListeners();
		muestraDatos();
		
		return rootView;		
	}	
		
	private void getDatos(){
		// onAsyncTaskDoInBackground stores the reply, or "" on any exception, in responseJson, and
		// onAsyncTaskPostExecute parses that same field.
		final MVAsyncTask task = new MVAsyncTask(getActivity());
		task.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {

			@Override
			public void onAsyncTaskPreExecute(MVAsyncTask task) {				
			}

			@Override
			public void onAsyncTaskProgressUpdate(MVAsyncTask task) {				
			}
			
			@Override
			public void onAsyncTaskPostExecute(MVAsyncTask task) {									
				// The fragment is no longer attached, so no dialog or view can be used.
				if (getActivity() == null)
					return;
				// An empty reply is also what the background step leaves after any exception, so
				// both cases show the connection dialog.
				if (responseJson == null || responseJson.equals("")){
		        	new AlertDialog.Builder(getActivity())
		            .setTitle("Error")
		            .setMessage("La conexión a internet parece estar desactivada")
		            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {		                					                    
		                }
		             })				             
		            .show();
		        	swipeContainer.setRefreshing(false);
		        	return;
		        	}
        		else{
				try {
					mainJson = new JSONObject(responseJson);

                    jsonResult = mainJson.getString("result");

					// Every section below must exist; a missing key throws JSONException before
					// the editor is created, so nothing is saved.
					if (jsonResult.equals("ok")) {

                    JSONObject datosCliente = mainJson.getJSONObject("datosCliente");
                    JSONObject datosClinica = mainJson.getJSONObject("datosClinica");
                    JSONArray arrMascotas = mainJson.getJSONArray("datosMascotas");
					JSONArray arrCitas = mainJson.getJSONArray("datosCitas");
                    JSONArray arrTratamientos = mainJson.getJSONArray("datosTratamientos");
                    JSONArray arrNoticias = mainJson.getJSONArray("datosNoticias");
                    JSONArray arrConsejos = mainJson.getJSONArray("datosConsejos");
                    JSONArray arrCuriosidades = mainJson.getJSONArray("datosCuriosidades");
                    int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));

                    // Kept in fields so that the next refresh sends the values just received.
                    CodCli = Integer.parseInt(datosCliente.getString("CodCli"));
                    idclinicas = datosCliente.getString("idclinicas");

                    SecurePreferences.Editor editor = shared.edit();

                    editor.putString("idclinicas",datosCliente.getString("idclinicas"));
                    editor.putString("CodCli",datosCliente.getString("CodCli"));
                    editor.putString("usuario",datosCliente.getString("Usuario"));
                    editor.putString("imagenClinica",datosClinica.getString("imagenApp"));
                    // Re-saves the existing notification setting, defaulting to true when it has
                    // never been set.
                    editor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));
                    editor.putInt("totalMascotas",totalMascotas);

                    editor.putString("datosCliente",datosCliente.toString());
                    editor.putString("datosClinica",datosClinica.toString());
                    editor.putString("datosMascotas",arrMascotas.toString());
					editor.putString("datosCitas",arrCitas.toString());
                    editor.putString("datosTratamientos",arrTratamientos.toString());
					editor.putString("datosNoticias",arrNoticias.toString());
					editor.putString("datosConsejos",arrConsejos.toString());
					editor.putString("datosCuriosidades",arrCuriosidades.toString());
					
					// commit writes synchronously, so muestraDatos below reads the new data back.
					editor.commit();
				
					getActivity().runOnUiThread(new Runnable() {
						  @Override
						  public void run() {							
							muestraDatos();
						  }
					});

		        }
		        else if (jsonResult.equals("nok")) {
		        	new AlertDialog.Builder(getActivity())
		            .setTitle("Mi Veterinario")
		            .setMessage("Error de conexión")
		            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {		                					                    
		                }
		             })				             
		            .show();

		        }

				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
		// Reached after the "ok" and "nok" branches and after a JSON error. The early return for
		// an empty response stops the spinner itself.
		swipeContainer.setRefreshing(false);	
			}

			@Override
			public void onAsyncTaskDoInBackground(MVAsyncTask task) {

				try {

                    List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                    params.add(new BasicNameValuePair("CodCli",String.valueOf(CodCli)));
                    params.add(new BasicNameValuePair("idclinicas",idclinicas));

                    // The preferences handle is fetched again before the stored token is read.
                    shared = ssp.getSharedPreferences(shared,getActivity());
                    params.add(new BasicNameValuePair("token", shared.getString("token", "")));

                    // CodCli and idclinicas are whatever muestraDatos or the last refresh set.
                    responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL, params);

				} catch (Exception e) {                    
					responseJson = "";
					e.printStackTrace();
				}				
			}

		});
		task.execute();		
	}	
	
	private void muestraDatos(){

		tipo = getArguments().getString("tipo");
		shared = ssp.getSharedPreferences(shared,getActivity());

        idclinicas = shared.getString("idclinicas","");

		imgClinica = shared.getString("imagenClinica", "");
        // Parses the stored client code; the empty default cannot be parsed, so the code must have
        // been saved first.
        CodCli = Integer.parseInt(shared.getString("CodCli", ""));
        token = shared.getString("token", "");
        String sMascotas = shared.getString("datosMascotas", null);
        // With no stored index, the first pet is used.
        indexMascota = shared.getInt("indexMascota", 0);
		// Without cached pets, mascotaActual, imgMascota and CodigoAnimal keep their previous
		// values.
		if (sMascotas!=null){
            try {
                arrMascotas = new JSONArray(sMascotas);
                mascotaActual = arrMascotas.getJSONObject(indexMascota);
                imgMascota = Config.MASCOTA_IMAGEN_URL + mascotaActual.getString("Imagen");
                CodigoAnimal = mascotaActual.getInt("CodigoAnimal");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		
		badge = getArguments().getString("badge");
		totalBadges = shared.getInt("totalBadges", 0);
		
		// Any non-empty "badge" argument clears this section's counter, under the key "badge" plus
		// tipo, such as "badgecitas"; the argument must not be null.
		if (!badge.equals("")){
			JSONObject datosBadges;
			try {
				datosBadges = mascotaActual.getJSONObject("datos_badges");
				int badgeActual = datosBadges.getInt("badge" + tipo);
				datosBadges.put("badge" + tipo, 0);
				badges = mascotaActual.getInt("Badges");
				// Pet badges 5 with badgeActual 2 gives 3, and 1 with 2 is clamped to 0; a pet
				// count of 0 is left unchanged.
				if (badges > 0){
					badges -= badgeActual;
					if (badges < 0) badges = 0;
				}
				mascotaActual.put("Badges", badges);
				// Launcher total 4 with badgeActual 2 gives 2, and it is clamped to 0 if it goes
				// negative.
				totalBadges -= badgeActual;
				if (totalBadges < 0) totalBadges = 0;
				ShortcutBadger.with(getActivity()).count(totalBadges);
				
				SecurePreferences.Editor editor = shared.edit();
				// Saving arrMascotas persists the zeroed section badge and the new Badges value,
				// because mascotaActual belongs to that array.
				editor.putString("datosMascotas",arrMascotas.toString());
				editor.putInt("totalBadges", totalBadges);
				editor.commit();
				
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Called outside the try, so the server reset is requested even if the local update
			// threw.
			resetBadge();
		}
		
		// ic_subirfoto is shown until the pet image loads.
		Picasso.with(getActivity())
        .load(imgMascota)
        .placeholder(R.drawable.ic_subirfoto)
        .into(Imagen);
		
		// The clinic image is loaded only when a clinic image name is stored; otherwise its view
		// is left as it was.
		if (!shared.getString("imagenClinica", "").equals("")){
			imgClinica = Config.IMAGEN_CLINICA_URL + shared.getString("imagenClinica", "");		
			Picasso.with(getActivity())
	        .load(imgClinica)
	        .into(ImagenClinica);
			
		}
		
		try {
			Nombre.setText(mascotaActual.getString("Nombre"));
		
			// Any tipo other than "citas" gets the reminders title and label.
			if (tipo.equals("citas")){
				Titulo.setText(getActivity().getResources().getString(R.string.titulo_citas));
				Picasso.with(getActivity())
		        .load(R.drawable.citaslabel)
		        .into(labelImagen);
			}
			else{
				Titulo.setText(getActivity().getResources().getString(R.string.titulo_recordatorios));
				Picasso.with(getActivity())
		        .load(R.drawable.recordatorioslabel)
		        .into(labelImagen);
			}

            UltimaVisita.setText(getActivity().getResources().getString(R.string.ultima_visita) + ": " + mascotaActual.getString("UltimaVisita"));			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    
	    
	    	    	    
	    // datosCitas and datosTratamientos hold one array per pet, so the pet's own list is taken
	    // at indexMascota.
	    if (tipo.equals("citas")){	    	
	    	
	    	try {
				arrDatos = new JSONArray(shared.getString("datosCitas", null));
				arrDatos = (JSONArray) arrDatos.get(indexMascota);				
			} catch (JSONException e) {
				e.printStackTrace();			
			}
	    	
	    }
	    else{
	    	try {
				arrDatos = new JSONArray(shared.getString("datosTratamientos", null));
				arrDatos = (JSONArray) arrDatos.get(indexMascota);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
				
		
		total = arrDatos.length();
		noData.setVisibility(View.GONE);
		
		// A lone entry with an empty Fecha counts as no data: total becomes 0, getListData builds
		// an empty list, and the "no appointments" or "no reminders" text is shown.
		if (total == 1)
		{
			
			try {
				if (((JSONObject) arrDatos.get(0)).getString("Fecha").equals("")){
					total = 0;
					String tip = "";
					
					if (tipo.equals("citas"))
						tip = getActivity().getResources().getString(R.string.no_citas);
					else tip = getActivity().getResources().getString(R.string.no_recordatorios);	 
					
					noData.setText(tip);
					noData.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}    
	    
	    // A new adapter is built on every call, including after each refresh.
	    mAdapter = new MascotaCitasRecordatoriosAdapter(getActivity(), getListData(), tipo);
		listView.setAdapter(mAdapter);
		
		
	}
	
	/**
	 * Needs the fonts already loaded, because the header texts get typeface_300 here.
	 */
	private void setFields() {
		listView = (ListView) rootView.findViewById(R.id.listView);		
		noData = (TextView) rootView.findViewById(R.id.noData);		
		labelImagen = (ImageView) rootView.findViewById(R.id.labelImagen);
		btnPedirCita = (Button) rootView.findViewById(R.id.btnPedirCita);
		Imagen = (UICircularImage) rootView.findViewById(R.id.Imagen);
		Titulo = (TextView) rootView.findViewById(R.id.titulo);		
		Nombre = (TextView) rootView.findViewById(R.id.Nombre);
		UltimaVisita = (TextView) rootView.findViewById(R.id.UltimaVisita);		
		ImagenClinica = (ImageView) rootView.findViewById(R.id.ImagenClinica);
		swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.ContenedorSwipe);
		volver = (LinearLayout) rootView.findViewById(R.id.volver);		
		Titulo.setTypeface(typeface_300);		
		Nombre.setTypeface(typeface_300);		
        UltimaVisita.setTypeface(typeface_300);
	}

	private void setListeners() {    
		// Tapping the name or the image opens the pet's main screen for the same index, just like
		// the back control.
		nombreListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bdl = new Bundle();                
                bdl.putInt("indexMascota", indexMascota);     
            	
    			Fragment newContent = new MascotaPrincipalFragment();
    			newContent.setArguments(bdl);
    			switchFragment(newContent);
            }
        };
        Nombre.setOnClickListener(nombreListener);
		Imagen.setOnClickListener(nombreListener);
		
		btnPedirCitaListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
            	try {
					// Reads the clinic data cached by login or the last refresh; it must already
					// be stored.
					JSONObject datosClinica = new JSONObject(shared.getString("datosClinica", null));

					Fragment newFragment = null;
					
					// When permitircitas is "1", the in-app booking screen opens; any other value
					// opens the phone screen. Both get the pet index, the animal code and the
					// clinic phone.
					if (datosClinica.getString("permitircitas").equals("1")){
            			newFragment = new MascotaPedirCitaFragment();
            		}
            		else{
            			newFragment = new MascotaPedirCitaTelefonoFragment();
            		}    
            		
            		Bundle bdl = new Bundle();                
                    bdl.putInt("indexMascota", indexMascota);                    
                    bdl.putInt("CodigoAnimal", CodigoAnimal);
                    bdl.putString("telefono", datosClinica.getString("telefono"));
                    newFragment.setArguments(bdl);                    
        			switchFragment(newFragment);	                    
	                    	    			
				} catch (JSONException e) {					
					e.printStackTrace();
				}	            	
	             			
			}
		};
		btnPedirCita.setOnClickListener(btnPedirCitaListener);
		// Swiping down refreshes from the server; the spinner is stopped in getDatos's
		// post-execute step.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				
				getDatos();
				
			}
		});
		swipeContainer.setColorSchemeResources(R.color.blue, R.color.green, R.color.blue, R.color.green);
		
		volver.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Bundle bdl = new Bundle();                
                bdl.putInt("indexMascota", indexMascota);    
            	            	
    			Fragment newContent = new MascotaPrincipalFragment();
    			newContent.setArguments(bdl);
    			switchFragment(newContent);
    			

            }
        });
	}
	
	/**
	 * Builds one item per entry from Fecha and Asunto, the latter shown as the row text; a
	 * JSONException stops the loop and returns the items built so far.
	 */
	private ArrayList<MascotaCitasRecordatoriosItem> getListData() {
        JSONObject object;
        
        ArrayList<MascotaCitasRecordatoriosItem> results = new ArrayList<MascotaCitasRecordatoriosItem>();
        results.clear();
        
        try {
        	for(int i = 0; i < total; i++)
            {
                object = (JSONObject) arrDatos.get(i);
                results.add(new MascotaCitasRecordatoriosItem(object.getString("Fecha"), object.getString("Asunto")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return results;
    }
	
	/**
	 * Runs doReset off the main thread and ignores the server's reply.
	 */
	private void resetBadge()
	{
		AsyncTask<Void, Void, String> read = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				return doReset();
			}

			@Override
			protected void onPostExecute(String result) {

			}

		};
		read.execute(null, null, null);
	}
	
	/**
	 * Asks the server to reset the counter "badge" plus tipo for this pet, client and clinic,
	 * using the ids and token read in muestraDatos.
	 */
	private String doReset()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("tipo", "reset"));
		params.add(new BasicNameValuePair("badge", "badge" + tipo));
		params.add(new BasicNameValuePair("idmascotas", String.valueOf(CodigoAnimal)));
		params.add(new BasicNameValuePair("idclientes", String.valueOf(CodCli)));
		params.add(new BasicNameValuePair("idclinicas", idclinicas));
		params.add(new BasicNameValuePair("token", token));
		return MVJSONHelper.getJSONFromUrl(Config.BADGES_ANDROID_URL, params);
				
	}
	
	/**
	 * Switches screens only when hosted by DashboardActivity; otherwise, or when detached, it does
	 * nothing.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof DashboardActivity) {
			DashboardActivity dashboard = (DashboardActivity) getActivity();
			dashboard.switchContent(fragment, true, true);
		}       
	}
}
