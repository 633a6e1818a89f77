/*
 * Lets a client choose one of their pets from a spinner and send the clinic a free-text
 * appointment request. onCreateView loads the fonts, binds the views, attaches the listeners and
 * then fills the screen through muestraDatos, which reads only data cached in secure preferences.
 * When DashboardActivity.fromBackground is set, onStart calls getDatos, which posts the client and
 * clinic ids with the stored token, rewrites the whole cache, updates the launcher badge and
 * redraws. Choosing a pet stores its name, and the send button posts that name with the typed text
 * through enviaInfo. The fields CodCli, idclinicas, shared and jsonResult are shared between the
 * background and post-execute steps of these tasks.
 */
package es.raldetro.myveterinary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.securepreferences.SecurePreferences;
import com.squareup.picasso.Picasso;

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

public class MascotaPedirCitaFragment extends Fragment {
	
	private JSONObject mainJson;
	/**
	 * Helper that hands back the SecurePreferences instance. Every read of shared is preceded by a
	 * reassignment through this helper.
	 */
	private SecureSharedPreferences ssp = new SecureSharedPreferences();
	private JSONArray arrMascotas = null;
	private String jsonResult = null;
	private SecurePreferences shared;
	/**
	 * CodCli and idclinicas identify the client and clinic in the refresh request. muestraDatos
	 * fills them from the cached datosCliente, and a successful refresh overwrites them.
	 */
	private int CodCli;
	String idclinicas;
	private String responseJson;
	/**
	 * Spinner position of the selected pet. It starts from the "indexMascota" fragment argument
	 * and is then updated by switchMascota.
	 */
	private int indexMascota;
	private int totalMascotas;
	private View rootView;
	private Spinner spinnerMascota;	
	private TextView titulo;
	private TextView titulo_observaciones;
	private TextView texto_observaciones;
	private EditText observaciones;
	private Button btnVer;
	private Button btnEnviar;
	private ImageView ImagenClinica;
	Typeface typeface;
	Typeface typeface_300;
	String nombreCliente;
	String idclientes;	
	/**
	 * Name of the selected pet. Only switchMascota sets it, and enviaInfo posts it.
	 */
	String NombreMascota;
	/**
	 * Pet names in the same order as arrMascotas, so a spinner position also indexes arrMascotas.
	 */
	String[] arrNombres;
	String imgClinica;
	
    private AdapterView.OnItemSelectedListener spinnerListener;
    private View.OnClickListener btnVerListener, btnEnviarListener;
    
    @Override
    public void onStart() {
    	super.onStart();
		// The static flag decides whether each start fetches fresh data from the server. Otherwise
		// the view keeps what onCreateView drew from the cache.
		if(DashboardActivity.fromBackground){
			getDatos();
		}    		
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.mascotapedircita_fragment, container, false);
		
		// The mode is set on the activity's window, not on this fragment's view. It therefore
		// stays in force after this fragment is replaced.
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Set font types
		typeface = Typeface.createFromAsset(getActivity().getAssets(),"Museo100-Regular.otf");
		typeface_300 = Typeface.createFromAsset(getActivity().getAssets(),"Museo300-Regular.otf");
		
		// The order matters. setFields needs the typefaces loaded above. The listeners must be
		// attached before muestraDatos sets the adapter, so the spinner's initial selection
		// reaches switchMascota and fills NombreMascota.
		setFields();
		setListeners();
		muestraDatos();
		
		return rootView;
	}
	
	/**
	 * Refreshes the cache. The background step posts CodCli, idclinicas and token, and the post
	 * step parses the reply and stores every section under its own key.
	 */
	private void getDatos(){
		MVAsyncTask asyncTask = new MVAsyncTask(getActivity());
		asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
			
			@Override
			public void onAsyncTaskProgressUpdate(MVAsyncTask task) {
				
			}
			
			@Override
			public void onAsyncTaskPreExecute(MVAsyncTask task) {
				
			}
			
			@Override
			public void onAsyncTaskPostExecute(MVAsyncTask task) {
				// The fragment may have been detached before the reply arrived. Without an
				// activity, neither the dialogs nor the badge can be created.
				if (getActivity() == null)
					return;
				// An empty response comes from the background catch block or from an empty server
				// reply. Both are reported as no connection.
				if(responseJson == null || responseJson.equals("")){
					new AlertDialog.Builder(getActivity())
			        .setTitle("Error")
			        .setMessage("La conexión a internet parece estar desactivada")
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {}})
			         .show();
				}else{
					try{				
						mainJson = new JSONObject(responseJson);				
						jsonResult = mainJson.getString("result");				
						// "ok" replaces the cache, and "nok" shows an error. Any other result
						// value is ignored, and the screen stays as it was.
						if (jsonResult.equals("ok")){
						
							JSONObject datosCliente = mainJson.getJSONObject("datosCliente");
							JSONObject datosClinica = mainJson.getJSONObject("datosClinica");
							JSONArray datosMascotas = mainJson.getJSONArray("datosMascotas");
							JSONArray datosCitas = mainJson.getJSONArray("datosCitas");
							JSONArray datosTratamientos = mainJson.getJSONArray("datosTratamientos");
							JSONArray datosNoticias = mainJson.getJSONArray("datosNoticias");
							JSONArray datosConsejos = mainJson.getJSONArray("datosConsejos");
							JSONArray datosCuriosidades = mainJson.getJSONArray("datosCuriosidades");
							
							// The count arrives as a string field, so it is parsed before being
							// stored.
							int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));
							
							CodCli = Integer.parseInt(datosCliente.getString("CodCli"));
							idclinicas = datosCliente.getString("idclinicas");
							
							SecurePreferences.Editor preferencesEditor = shared.edit();
							
							preferencesEditor.putString("idclinicas", datosCliente.getString("idclinicas"));
							preferencesEditor.putString("CodCli", datosCliente.getString("CodCli"));
							preferencesEditor.putString("usuario", datosCliente.getString("Usuario"));
							preferencesEditor.putString("imagenClinica", datosClinica.getString("imagenApp"));
							// The notifications choice stored by the user is kept.
							preferencesEditor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));
							preferencesEditor.putInt("totalMascotas", totalMascotas);
							preferencesEditor.putString("datosCliente", datosCliente.toString());
							preferencesEditor.putString("datosClinica", datosClinica.toString());
							preferencesEditor.putString("datosMascotas", datosMascotas.toString());
							preferencesEditor.putString("datosCitas", datosCitas.toString());
							preferencesEditor.putString("datosTratamientos", datosTratamientos.toString());
							preferencesEditor.putString("datosNoticias", datosNoticias.toString());
							preferencesEditor.putString("datosConsejos", datosConsejos.toString());
							preferencesEditor.putString("datosCuriosidades", datosCuriosidades.toString());
							
							// Sums the Badges value of every pet. For example, pets with 2 and 3
							// give 5 on the launcher icon. The catch sits outside the loop, so a
							// pet without an integer Badges value stops the sum at the total
							// reached so far.
							int totalBadges = 0;					
							
							try{    		
								for (int i = 0; i < datosMascotas.length(); i++) {
									JSONObject jsonObj = datosMascotas.getJSONObject(i);
                                
				                    totalBadges += jsonObj.getInt("Badges");
				                }
							}catch(JSONException e){
								e.printStackTrace();
							}						
							
							ShortcutBadger.with(getActivity()).count(totalBadges);
				            preferencesEditor.putInt("totalBadges", totalBadges);
							
							// commit writes all the keys synchronously, before muestraDatos reads
							// them back below.
							preferencesEditor.commit();
							
							// Rebuilds the spinner adapter from the freshly committed data on the
							// UI thread.
							getActivity().runOnUiThread(new Runnable() {
		                        @Override
		                        public void run() {
		                        	muestraDatos();    
		                        }
		                      });	
						}else if(jsonResult.equals("nok")){
					        new AlertDialog.Builder(getActivity())
			    	        .setTitle("Mi Veterinario")
			    	        .setMessage("Error de conexión")
			    	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    	            public void onClick(DialogInterface dialog, int which) {}})
			    	         .show();
						}	
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onAsyncTaskDoInBackground(MVAsyncTask task) {
				try {
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		            nameValuePairs.add(new BasicNameValuePair("CodCli",String.valueOf(CodCli)));
		            nameValuePairs.add(new BasicNameValuePair("idclinicas", idclinicas));
					// shared is assigned here on the background thread. The post step depends on
					// this, because it calls shared.edit(). A missing token is sent as an empty
					// string.
					shared = ssp.getSharedPreferences(shared, getActivity());
					nameValuePairs.add(new BasicNameValuePair("token", shared.getString("token", "")));
		            responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL, nameValuePairs);
		        } catch (Exception e) {
		            // Any failure leaves an empty response, which the post step reports as no
		            // internet.
		            responseJson = "";
		            e.printStackTrace();
		        }
			}
		});
		
		asyncTask.execute();
		
	}
	
	/**
	 * Draws the screen from the cache alone, with no network call. It is used both on first
	 * creation and after a refresh.
	 */
	private void muestraDatos(){
		shared = ssp.getSharedPreferences(shared, getActivity());
		
		String datosMascotas = shared.getString("datosMascotas", null);
		
		try{				
			// A missing datosCliente is parsed as "" and throws. The client name and ids then keep
			// their previous values.
			JSONObject datosCliente = new JSONObject(shared.getString("datosCliente", ""));
			nombreCliente = datosCliente.getString("NomClte");	
			CodCli = Integer.parseInt(datosCliente.getString("CodCli"));	
			idclientes = datosCliente.getString("CodCli");
		}catch (JSONException e) {
			e.printStackTrace();
		} 
		
		totalMascotas = Integer.parseInt(shared.getString("totalMascotas", "0"));
		// Without arguments, or without the key, the first pet is preselected.
		indexMascota = (getArguments() != null) ? getArguments().getInt("indexMascota", 0) : 0;
		idclinicas = shared.getString("idclinicas", "");
		
		if(datosMascotas != null){						
			try {					
				arrMascotas = new JSONArray(datosMascotas);
				
				// Names are read for indexes 0 to totalMascotas-1. For example, a count of 2 fills
				// arrNombres[0] and arrNombres[1] from the first two pets.
				arrNombres = new String[totalMascotas];
				
				for(int i=0; i<totalMascotas; i++){
					arrNombres[i] = arrMascotas.getJSONObject(i).getString("Nombre");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}									
		}
		
		// The image URL is IMAGEN_CLINICA_URL followed by the cached file name. It is loaded only
		// when a name is cached.
		if(!shared.getString("imagenClinica", "").equals("")){
			imgClinica = Config.IMAGEN_CLINICA_URL + shared.getString("imagenClinica", "");
			Picasso.with(getActivity()).load(imgClinica).into(ImagenClinica);
		}		
		
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arrNombres);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMascota.setAdapter(adapter);
        // The selection is reported to spinnerListener, which calls switchMascota so NombreMascota
        // matches the pet shown.
        spinnerMascota.setSelection(indexMascota);
	}
	
	/**
	 * Must run after inflation. Titles, texts and the input use the Museo100 face, and the two
	 * buttons use Museo300.
	 */
	private void setFields() {		
		spinnerMascota = (Spinner) rootView.findViewById(R.id.spinnerMascota);		
		titulo = (TextView) rootView.findViewById(R.id.titulo);
		titulo_observaciones = (TextView) rootView.findViewById(R.id.titulo_observaciones);
		texto_observaciones = (TextView) rootView.findViewById(R.id.texto_observaciones);
		observaciones = (EditText) rootView.findViewById(R.id.observaciones);
		btnVer = (Button) rootView.findViewById(R.id.btnVer);
		btnEnviar = (Button) rootView.findViewById(R.id.btnEnviar);	
		ImagenClinica = (ImageView) rootView.findViewById(R.id.ImagenClinica);
		
		titulo.setTypeface(typeface);
		titulo_observaciones.setTypeface(typeface);
		texto_observaciones.setTypeface(typeface);
		observaciones.setTypeface(typeface);
		btnVer.setTypeface(typeface_300);
		btnEnviar.setTypeface(typeface_300);
	}	
	
	private void setListeners() {
        btnEnviarListener = new View.OnClickListener() {            
            public void onClick(View v) {	
            	enviaInfo();
            }
        };
        btnEnviar.setOnClickListener(btnEnviarListener);
        
        btnVerListener = new View.OnClickListener() {            
            public void onClick(View v) {
            	// Opens the appointments list with tipo "citas" and badge "0" through the
            	// dashboard's content switcher.
            	Bundle bundle = new Bundle();
		    	bundle.putString("tipo", "citas");
		    	bundle.putString("badge", "0");
		    	
    			MascotaCitasRecordatoriosFragment mascotaCitasRecordatoriosFragment = new MascotaCitasRecordatoriosFragment();
    			mascotaCitasRecordatoriosFragment.setArguments(bundle);
		    	
        		switchFragment(mascotaCitasRecordatoriosFragment);
            }
        };
        btnVer.setOnClickListener(btnVerListener);
        
        spinnerListener = new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {				
				switchMascota(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		};
		spinnerMascota.setOnItemSelectedListener(spinnerListener);   
        
	}
	
	/**
	 * Sends the request. The background step stores the server's result string in jsonResult, and
	 * the post step reads it on the UI thread to choose a dialog.
	 */
	private void enviaInfo() {
		MVAsyncTask asyncTask = new MVAsyncTask(getActivity());
		asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
			
			@Override
			public void onAsyncTaskProgressUpdate(MVAsyncTask task) {
				
			}
			
			@Override
			public void onAsyncTaskPreExecute(MVAsyncTask task) {
				
			}
			
			@Override
			public void onAsyncTaskPostExecute(MVAsyncTask task) {
				// Any exception in the background step sets "nok", so failures show the error
				// dialog. Other result values show nothing.
				if (jsonResult.equals("ok")){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        builder.setTitle("Petición de cita");
			        builder.setMessage("Información enviada correctamente");
			        builder.setCancelable(false);
			        builder.setNeutralButton("Aceptar", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int id) {
			                dialog.cancel();
			            }
			        });
			        AlertDialog alert = builder.create();
			        alert.show();
			        
			        // The text is cleared only on success, so a failed request keeps what the user
			        // typed for another try.
			        observaciones.setText("");
			        
				}else if(jsonResult.equals("nok")){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        builder.setTitle("Petición de cita");
			        builder.setMessage("Error de conexión");
			        builder.setCancelable(false);
			        builder.setNeutralButton("Aceptar", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int id) {
			                dialog.cancel();
			            }
			        });
			        AlertDialog alert = builder.create();
			        alert.show();
			        
				}
			}
			
			@Override
			public void onAsyncTaskDoInBackground(MVAsyncTask task) {
				try {
		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);            
		            
		            // Posts the cached client name, the selected pet name, the typed text, the
		            // clinic id and the client code as a string.
		            nameValuePairs.add(new BasicNameValuePair("nombre", nombreCliente));								
		            nameValuePairs.add(new BasicNameValuePair("NombreMascota", NombreMascota));		
		            nameValuePairs.add(new BasicNameValuePair("texto", observaciones.getText().toString()));		
					nameValuePairs.add(new BasicNameValuePair("idclinicas", idclinicas));	
		            nameValuePairs.add(new BasicNameValuePair("idclientes", idclientes));		            
		            
		            String result = MVJSONHelper.getJSONFromUrl(Config.MASCOTA_PEDIRCITA_URL, nameValuePairs);			
		            
		            System.out.print(result);
		            
		            // The reply must be a JSON object with a "result" field. Anything else throws
		            // and becomes "nok".
		            JSONObject json = new JSONObject(result);	
		            jsonResult = json.getString("result");              
		        } catch (Exception e) {
		            jsonResult = "nok";
		            e.printStackTrace();
		        }
			}
		});
		
		asyncTask.execute();
		
	}
	
	
	/**
	 * The index is a spinner position. It maps directly into arrMascotas because arrNombres was
	 * built in the same order.
	 */
	private void switchMascota(int index) {
		indexMascota = index;
		try {
			NombreMascota = arrMascotas.getJSONObject(index).getString("Nombre");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the content only when the host is DashboardActivity. For a detached fragment or any
	 * other host, nothing happens.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null){
			return;
		}
		
		if (getActivity() instanceof DashboardActivity) {
			DashboardActivity dashboard = (DashboardActivity) getActivity();
			dashboard.switchContent(fragment, true, true);
		}
	}
	
}
