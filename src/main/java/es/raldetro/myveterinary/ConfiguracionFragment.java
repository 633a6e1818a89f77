/*
 * Settings screen that shows the stored client data, a notification switch and a language choice
 * spread over two radio groups, and lets the client ask to leave the clinic. onCreateView binds
 * the views, attaches listeners and then fills them from secure preferences through muestraDatos.
 * When DashboardActivity.fromBackground is set, onStart also refetches everything in getDatos,
 * rewrites the stored copies and redraws. Switch and radio changes are committed straight to
 * preferences. The leave path runs three confirmation dialogs before enviaInfo posts the request,
 * and on an "ok" reply it drops the stored login keys and opens MainActivity.
 */
package es.raldetro.myveterinary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

public class ConfiguracionFragment extends Fragment {

	private View rootView;
	private Switch switchRecibirNotificaciones;
	private Button btnEnviar;
	Typeface typeface, typeface_300;
	/**
	 * Secure preferences store, refreshed through ssp before reads in muestraDatos and in
	 * getDatos' background step; the listeners write through it, and muestraDatos sets it before
	 * the first listener can fire.
	 */
	private SecurePreferences shared;
	private SecureSharedPreferences ssp = new SecureSharedPreferences();
	private JSONObject mainJson;
	/**
	 * Raw server reply, written by getDatos' background step ("" on any exception) and read in its
	 * post-execute step.
	 */
	private String responseJson;
	/**
	 * Last "result" value; getDatos and enviaInfo both write this field, and enviaInfo's post step
	 * reads what its own background step just set.
	 */
	private String jsonResult;
	/**
	 * Client code parsed from the stored "CodCli" string; getDatos sends it as "CodCli" and
	 * enviaInfo as "idclientes".
	 */
	private int CodCli;
	private String idclinicas;
	private String idclientes;
	private int indexIdioma;
	private Boolean recibirNotificaciones;
	private String nombreclinica;
	
	/**
	 * The first checked-change from either radio group only clears this flag and does not call
	 * setLang; muestraDatos checks the stored language right after the listeners are attached, so
	 * that restore comes through this path.
	 */
	private Boolean primeraejecucion=true;
	
	TextView titulo, labelrecibirnotificaciones, labelidioma;
	private RadioGroup rdgGrupo, rdgGrupo2;
	private RadioButton rdbEs, rdbCa, rdbEu, rdbGa, rdbVa, rdbAl, rdbEn, rdbPo;

	private View.OnClickListener btnEnviarListener;
	private CompoundButton.OnCheckedChangeListener switchRecibirNotificacionesListener;

	private AdapterView.OnItemSelectedListener spinnerListener;

	protected boolean inhibit_spinner = true;

	@Override
	public void onStart() {
		super.onStart();
		if (DashboardActivity.fromBackground) {
			getDatos();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.configuracion_fragment, container,
				false);
		// Typefaces are loaded before setFields, which applies typeface to the labels, switch and
		// button.
		typeface = Typeface.createFromAsset(getActivity().getAssets(),
				"Museo100-Regular.otf");
		typeface_300 = Typeface.createFromAsset(getActivity().getAssets(),
				"Museo300-Regular.otf");
		setFields();
		setAdapters();
		// Listeners are attached before muestraDatos, so the restored switch state passes once
		// through switchNotificaciones (rewriting the same value) and the restored radio consumes
		// primeraejecucion.
		setListeners();
		
		muestraDatos();

		return rootView;
	}

	/**
	 * Posts the stored CodCli, idclinicas and token to the login URL in the background, then in
	 * post-execute parses the full client snapshot, stores every section in preferences, sets the
	 * launcher badge and redraws through muestraDatos.
	 */
	private void getDatos() {
		MVAsyncTask asyncTask = new MVAsyncTask(getActivity());
		asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {

			@Override
			public void onAsyncTaskProgressUpdate(MVAsyncTask asyncTask) {

			}

			@Override
			public void onAsyncTaskPreExecute(MVAsyncTask asyncTask) {

			}

			@Override
			public void onAsyncTaskPostExecute(MVAsyncTask asyncTask) {
				// The fragment may be detached when the request ends; the dialogs and
				// runOnUiThread below need a live activity.
				if (getActivity() == null)
					return;
				// An empty reply means the background request threw (responseJson set to "") or
				// returned nothing.
				if( responseJson == null || responseJson.equals("") ){
					new AlertDialog.Builder(getActivity())
					.setTitle("Error")
				    .setMessage("La conexión a internet parece estar desactivada")
				    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            
				        }
				     })
					     .show();
				} else {
					try {
						mainJson = new JSONObject(responseJson);
						//a partir de aqui son los resultados del login
						jsonResult = mainJson.getString("result");
						// Only "ok" and "nok" are handled; any other value, or a missing key that
						// raises JSONException, leaves just a stack trace.
						if (jsonResult.equals("ok")) {
							//sesión ok
							JSONObject jsonCliente = mainJson.getJSONObject("datosCliente");
							JSONObject jsonClinica = mainJson.getJSONObject("datosClinica");
							JSONArray jsonMascotas = mainJson.getJSONArray("datosMascotas");
							JSONArray jsonCitas = mainJson.getJSONArray("datosCitas");
							JSONArray jsonTratamientos = mainJson.getJSONArray("datosTratamientos");
							JSONArray jsonNoticias = mainJson.getJSONArray("datosNoticias");
							JSONArray jsonConsejos = mainJson.getJSONArray("datosConsejos");
							JSONArray jsonCuriosidades = mainJson.getJSONArray("datosCuriosidades");
							int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));
								
							CodCli = Integer.parseInt(jsonCliente.getString("CodCli"));
							idclinicas = jsonCliente.getString("idclinicas");
							// All writes go into one editor and take effect together at the commit
							// after the badge total is added.
							SecurePreferences.Editor mSharedEditor=shared.edit();
							mSharedEditor.putString("idclinicas", jsonCliente.getString("idclinicas"));
							mSharedEditor.putString("CodCli", jsonCliente.getString("CodCli"));
							mSharedEditor.putString("usuario", jsonCliente.getString("Usuario"));
							mSharedEditor.putString("imagenClinica", jsonClinica.getString("imagenApp"));							
							// The user's choice is kept, and muestraDatos then shows it on the switch.
							mSharedEditor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));
							mSharedEditor.putInt("totalMascotas", totalMascotas);
							mSharedEditor.putString("datosCliente", jsonCliente.toString());
							mSharedEditor.putString("datosClinica", jsonClinica.toString());
							mSharedEditor.putString("datosMascotas", jsonMascotas.toString());
							mSharedEditor.putString("datosCitas", jsonCitas.toString());
							mSharedEditor.putString("datosTratamientos", jsonTratamientos.toString());
							mSharedEditor.putString("datosNoticias", jsonNoticias.toString());
							mSharedEditor.putString("datosConsejos", jsonConsejos.toString());
							mSharedEditor.putString("datosCuriosidades", jsonCuriosidades.toString());
							
						    // Sums "Badges" over all pets, e.g. pets with 2 and 3 give 5; if a pet
						    // lacks the key, getInt throws, the loop stops and the sum so far is
						    // kept (2 if the first pet was fine).
						    int globalBadges = 0;
						    try{
	                        	for(int i=0;i<jsonMascotas.length();i++){
	                        		 globalBadges = globalBadges + jsonMascotas.getJSONObject(i).getInt("Badges");
	
	                        	} 
                        	} catch (JSONException e){
                        		e.printStackTrace();
                        	}
                        	// The launcher icon badge shows the same total that is stored as
                        	// "totalBadges".
                        	ShortcutBadger.with(getActivity()).count(globalBadges);
							
							mSharedEditor.putInt("totalBadges", globalBadges);
							mSharedEditor.commit();
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Rereads the values committed just above, so the switch and
									// radio reflect the new snapshot.
									muestraDatos();
								}
							});
							
						} else if (jsonResult.equals("nok")) {
							new AlertDialog.Builder(getActivity())
							.setTitle("Mi Veterinario")
						    .setMessage("Error de conexión")
						    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	
						        	
						        }
						     })
							     .show();							
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
	
				
			}
			

			@Override
			public void onAsyncTaskDoInBackground(MVAsyncTask asyncTask) {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(2);
					params.add(new BasicNameValuePair("CodCli", String.valueOf(CodCli)));
					params.add(new BasicNameValuePair("idclinicas", idclinicas));
					// The token is read from the refreshed store; any exception in this block
					// leaves responseJson empty, which post-execute reports as no connection.
					shared=ssp.getSharedPreferences(shared, getActivity());
					params.add(new BasicNameValuePair("token", shared.getString("token", "")));
					responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL , params);

				} catch (Exception e) {
					responseJson = "";
					e.printStackTrace();
				}
			}
		});
		asyncTask.execute();
	
	}

	/**
	 * Reads the language index (default 0), notification flag (default true), idclinicas and
	 * CodCli from preferences and pushes them into the views. CodCli must be stored as a decimal
	 * string. If "datosClinica" is absent, the empty string fails to parse and nombreclinica keeps
	 * its previous value.
	 */
	private void muestraDatos() {

		shared = ssp.getSharedPreferences(shared, getActivity());

		indexIdioma = shared.getInt("indexIdioma", 0);
		recibirNotificaciones = shared.getBoolean("recibirNotificaciones", true);
		idclinicas = shared.getString("idclinicas", "");
		CodCli = Integer.parseInt(shared.getString("CodCli", null));
		try {
			JSONObject jsonClinica = new JSONObject(shared.getString("datosClinica",""));
			nombreclinica = jsonClinica.getString("Nombre");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		switchRecibirNotificaciones.setChecked(recibirNotificaciones);
		
		// Index to button: 0 Es, 1 Ca, 2 Eu, 3 Ga, 4 Va, 5 Al, 6 En, 7 Po, the same order setLang
		// stores; e.g. 6 checks rdbEn, and any value outside 0 to 7 falls back to rdbEs.
		switch (indexIdioma) {
		case 0:
			rdbEs.setChecked(true);
			break;
		case 1:
			rdbCa.setChecked(true);
			break;
		case 2:
			rdbEu.setChecked(true);
			break;
		case 3:
			rdbGa.setChecked(true);
			break;
		case 4:
			rdbVa.setChecked(true);
			break;
		case 5:
			rdbAl.setChecked(true);
			break;
		case 6:
			rdbEn.setChecked(true);
			break;
		case 7:
			rdbPo.setChecked(true);
			break;
		default:
			rdbEs.setChecked(true);
			break;
		}
	}

	private void setFields() {
		switchRecibirNotificaciones = (Switch) rootView.findViewById(R.id.switchIdioma);
		titulo = (TextView) rootView.findViewById(R.id.titulo);
		labelrecibirnotificaciones = (TextView) rootView.findViewById(R.id.labelrecibirnotificaciones);
		labelidioma = (TextView) rootView.findViewById(R.id.labelidioma);
		btnEnviar = (Button) rootView.findViewById(R.id.btnEnviar);
		
		switchRecibirNotificaciones.setTypeface(typeface);
		titulo.setTypeface(typeface);
		labelrecibirnotificaciones.setTypeface(typeface);
		labelidioma.setTypeface(typeface);
		btnEnviar.setTypeface(typeface);
		
		// The eight language buttons sit in two groups; uncheckGrupo1 and uncheckGrupo2 clear four
		// each.
		rdgGrupo = (RadioGroup) rootView.findViewById(R.id.rdgGrupo);
		rdgGrupo2 = (RadioGroup) rootView.findViewById(R.id.rdgGrupo2);
		
		rdbEs = (RadioButton) rootView.findViewById(R.id.radio_es);
		rdbCa = (RadioButton) rootView.findViewById(R.id.radio_ca);
		rdbEu = (RadioButton) rootView.findViewById(R.id.radio_eu);
		rdbGa = (RadioButton) rootView.findViewById(R.id.radio_ga);
		rdbVa = (RadioButton) rootView.findViewById(R.id.radio_va);
		rdbAl = (RadioButton) rootView.findViewById(R.id.radio_al);
		rdbEn = (RadioButton) rootView.findViewById(R.id.radio_en);
		rdbPo = (RadioButton) rootView.findViewById(R.id.radio_po);

	}

	private void setListeners() {
		// Each toggle is committed at once through switchNotificaciones.
		switchRecibirNotificacionesListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean recibir) {
				switchNotificaciones(recibir);
			}
		};
		switchRecibirNotificaciones.setOnCheckedChangeListener(switchRecibirNotificacionesListener);
		
		rdgGrupo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// A pick in this group clears the four buttons of the other group so only one
				// language shows as chosen across both, then setLang stores it.
				if (!primeraejecucion) {
					
					//Deseleccionem l'altre grup
					uncheckGrupo2();
					
					//Assignem la nova localització actual
					setLang(checkedId);
						
				}
				primeraejecucion=false;
				
			}
		});	
		
		rdgGrupo2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// Mirror of the first group: clears Es, Ca, Eu and Ga before storing the pick.
				if (!primeraejecucion) {
					
					//Deseleccionem l'altre grup
					uncheckGrupo1();
					
					//Assignem la nova localització actual
					setLang(checkedId);
						
				}
				primeraejecucion=false;
				
			}
		});
		
		// The button starts the leave confirmation chain.
		btnEnviarListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialogo();
			}
		};
		btnEnviar.setOnClickListener(btnEnviarListener);
	}

	//DIALOGOS PARA LA BAJA
	
	private void showDialogo() {
		// First of three confirmations; each "yes" closes the current dialog and opens the next,
		// and any "no" ends the chain with nothing sent.
		new AlertDialog.Builder(getActivity())
	    .setMessage(getString(R.string.baja1))
	    .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	            showDialogo2();
	        }
	     })
	    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	     })
	     .show();
	}
	
	private void showDialogo2() {
		new AlertDialog.Builder(getActivity())
	    .setMessage(getString(R.string.baja2))
	    .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	            showDialogo3();
	        }
	     })
	    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	     })
	     .show();
	}
	
	private void showDialogo3() {
		// The final message embeds nombreclinica as read by muestraDatos; only "Continuar" here
		// calls enviaInfo.
		new AlertDialog.Builder(getActivity())
	    .setMessage(getString(R.string.baja3a) + " " + nombreclinica + getString(R.string.baja3b))
	    .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	            enviaInfo();
	        }
	     })
	    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	     })
	     .show();
	}
	
	private void switchNotificaciones(Boolean recibir) {
		// commit writes synchronously, so the value is stored before the callback returns.
		shared.edit().putBoolean("recibirNotificaciones", recibir).commit();
	}

	
	/**
	 * Clears Es, Ca, Eu and Ga; called after a pick in rdgGrupo2.
	 */
	private void uncheckGrupo1(){
		rdbEs.setChecked(false);
		rdbCa.setChecked(false);
		rdbEu.setChecked(false);
		rdbGa.setChecked(false);
	}
	
	/**
	 * Clears Va, Al, En and Po; called after a pick in rdgGrupo.
	 */
	private void uncheckGrupo2(){
		rdbVa.setChecked(false);
		rdbAl.setChecked(false);
		rdbEn.setChecked(false);
		rdbPo.setChecked(false);
	}

	/**
	 * Maps the checked radio id to the stored index and a language code, e.g. radio_en stores 6
	 * and passes "en". lang starts as "es", so radio_es and unknown ids both store 0 and pass
	 * "es".
	 */
	private void setLang(int checkedId) {
		
		String lang = "es";
		switch (checkedId) {
		case R.id.radio_es:
			shared.edit().putInt("indexIdioma", 0).commit();
			break;
		case R.id.radio_ca:
			shared.edit().putInt("indexIdioma", 1).commit();
			lang = "ca";
			break;
		case R.id.radio_eu:
			shared.edit().putInt("indexIdioma", 2).commit();
			lang = "eu";
			break;
		case R.id.radio_ga:
			shared.edit().putInt("indexIdioma", 3).commit();
			lang = "ga";
			break;
		case R.id.radio_va:
			shared.edit().putInt("indexIdioma", 4).commit();
			lang = "va";
			break;
		case R.id.radio_al:
			shared.edit().putInt("indexIdioma", 5).commit();
			lang = "al";
			break;
		case R.id.radio_en:
			shared.edit().putInt("indexIdioma", 6).commit();
			lang = "en";
			break;
		case R.id.radio_po:
			shared.edit().putInt("indexIdioma", 7).commit();
			lang = "po";
			break;
		default:
			shared.edit().putInt("indexIdioma", 0).commit();
			break;
		}
		
		if (lang != "") {

			// The locale change reaches only a hosting DashboardActivity; a detached fragment
			// stops after storing the index.
			if(getActivity() == null) {
	            return;
	        }

	        if (getActivity() instanceof DashboardActivity) {
	        	((DashboardActivity) getActivity()).setLocale(lang);
	        }	
		}
	}

	/**
	 * Posts idclinicas and CodCli (as "idclientes") to the leave URL, then shows a success or
	 * error dialog from jsonResult.
	 */
	private void enviaInfo() {
		MVAsyncTask asyncTask = new MVAsyncTask(getActivity());
		asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
			
			@Override
			public void onAsyncTaskProgressUpdate(MVAsyncTask asyncTask) {

			}

			@Override
			public void onAsyncTaskPreExecute(MVAsyncTask asyncTask) {

			}

			@Override
			public void onAsyncTaskPostExecute(MVAsyncTask asyncTask) {
				// On success the dialog cannot be dismissed without "Aceptar", which removes the
				// login and client keys; other stored keys such as "token" and "datosClinica" are
				// left in place.
				if("ok".equals(jsonResult)){
				    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    builder.setTitle("Petición de baja");
				    builder.setMessage("Información enviada correctamente");
				    builder.setCancelable(false);
				    builder.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which)
				        {
				            dialog.cancel();
				            
				            //borrar datos de preferencias
							shared.edit().remove("usuario")
							  .remove("password")
							  .remove("CodCli")
							  .remove("idclinicas")
							  .remove("nombreCliente")
							  .remove("datosCliente")
							  .remove("datosMascotas")
							  .remove("totalMascotas")
							  .commit();

							// Saltar a MainActivity
							Intent intent = new Intent(getActivity(), MainActivity.class);
							// Opens MainActivity on top; the current activity is not finished
							// here.
							startActivity(intent);
				        }
				    });    
				    AlertDialog alertDialog = builder.create();
				    alertDialog.show();

				}else if("nok".equals(jsonResult)){
				    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    builder.setTitle("Petición de baja");
				    builder.setMessage("Error de conexión, por favor, inténtalo más tarde o ponte en contacto con tu clínica");
				    builder.setCancelable(false);
				    builder.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which)
				        {
				            dialog.cancel();
				            
				        }
				    });    
				    AlertDialog alertDialog = builder.create();
				    alertDialog.show();
				}
			}

			@Override
			public void onAsyncTaskDoInBackground(MVAsyncTask asyncTask) {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(2);
					params.add(new BasicNameValuePair("idclinicas", idclinicas));
					params.add(new BasicNameValuePair("idclientes", String.valueOf(CodCli)));
					String response = MVJSONHelper.getJSONFromUrl(Config.BAJA_URL, params);
					// Prints the raw server reply before parsing. A failed request or a reply without
					// a "result" key lands in the catch, which sets jsonResult to "nok".
					System.out.print(response);
					JSONObject json=new JSONObject(response);
					jsonResult=json.getString("result");					
				} catch (Exception e) {
					jsonResult = "nok";
					e.printStackTrace();
				}
			}
		});
		asyncTask.execute();
		
	}

	
	private void setAdapters() {

	}


}
