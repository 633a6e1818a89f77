/*
 * Shows one chosen card image with a form for recipient name, email and message, filled from the
 * fragment's arguments, and sends it. onCreateView loads the fonts, looks up and styles the views,
 * fills them from the arguments, then wires three buttons. Two buttons return to
 * TarjetasListadoFragment: one keeps the typed text and the other clears it. The send button first
 * checks that name and email are not empty. It then posts the form, along with user values read
 * from secure preferences, to TARJETAS_ENVIAR_URL through an MVAsyncTask. A dialog reports the
 * reply; on success the user returns to the list with a blank form.
 */
package es.raldetro.myveterinary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.securepreferences.SecurePreferences;
import com.squareup.picasso.Picasso;

import es.raldetro.config.Config;
import es.raldetro.util.MVAsyncTask;
import es.raldetro.util.MVAsyncTask.OnMVAsyncTaskListener;
import es.raldetro.util.MVJSONHelper;
import es.raldetro.util.SecureSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TarjetaDetalleFragment extends Fragment {

	private View rootView;
	
	private ImageView imagen; 
	private EditText destinatario;
	private EditText email;
	private EditText texto;
	private Button btnCambiarImagen;
	private Button btnVolver;
	private Button btnEnviar;
	private TextView titulo;
	private TextView describa_texto;
	private TextView labelnombre;
	private TextView labelemail;
	private TextView labelimagen_seleccionada;
	Typeface typeface;
	Typeface typeface_300;

	/**
	 * Assigned only inside the send request, so it stays null until the first send.
	 */
	private SecurePreferences shared;	
	private SecureSharedPreferences ssp = new SecureSharedPreferences();
	
	/**
	 * Holds the "result" string of the send reply, or "nok" when anything in the request throws.
	 * It is the only value passed from the background callback to the post-execute callback.
	 */
	private String jsonResult;

	private OnClickListener btnCambiarImagenListener;

	private OnClickListener btnVolverListener;

	private OnClickListener btnEnviarListener;
	
	/**
	 * The typefaces must exist before setFields applies them. setFields must also run before
	 * initData and setListeners, because both use the view fields it looks up.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.tarjetadetalle_fragment, container, false);

		typeface = Typeface.createFromAsset(getActivity().getAssets(), "Museo100-Regular.otf");
		typeface_300 = Typeface.createFromAsset(getActivity().getAssets(), "Museo300-Regular.otf");

		// Esta línea es para que el formulario no se despliegue sobre el teclado al cargar la actividad
		getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setFields();
		initData();
		setListeners();

		return rootView;		
	}	

	/**
	 * Requires arguments carrying destinatario, email, texto and Imagen, as the listing fragment
	 * supplies when a card is tapped. The image URL is TARJETAS_IMAGEN_URL followed by the Imagen
	 * value, and ic_subirfoto shows while it loads.
	 */
	private void initData() {
		
		destinatario.setText(getArguments().getString("destinatario"));
		email.setText(getArguments().getString("email"));
		texto.setText(getArguments().getString("texto"));
		
        Picasso.with(getActivity())
        .load(Config.TARJETAS_IMAGEN_URL + getArguments().getString("Imagen"))
        .placeholder(R.drawable.ic_subirfoto)
        .into(imagen);
	}

	private void setFields() {
	
		imagen = (ImageView)rootView.findViewById(R.id.imagen);
		destinatario = (EditText)rootView.findViewById(R.id.destinatario);
		email = (EditText)rootView.findViewById(R.id.email);
		texto = (EditText)rootView.findViewById(R.id.texto);
		btnCambiarImagen = (Button)rootView.findViewById(R.id.btncambiarimagen);
		btnVolver = (Button)rootView.findViewById(R.id.btnVolver);
		btnEnviar = (Button)rootView.findViewById(R.id.btnEnviar);
		labelimagen_seleccionada = (TextView)rootView.findViewById(R.id.labelimagen_seleccionada);

		titulo = (TextView)rootView.findViewById(R.id.titulo);
		describa_texto = (TextView)rootView.findViewById(R.id.describa_texto);
		labelnombre = (TextView)rootView.findViewById(R.id.labelnombre);
		labelemail = (TextView)rootView.findViewById(R.id.labelemail);

		destinatario.setTypeface(typeface);
		email.setTypeface(typeface);
		texto.setTypeface(typeface);
		btnCambiarImagen.setTypeface(typeface);
		btnVolver.setTypeface(typeface);
		btnEnviar.setTypeface(typeface);
		
		labelimagen_seleccionada.setTypeface(typeface);
		titulo.setTypeface(typeface);
		describa_texto.setTypeface(typeface);
		labelnombre.setTypeface(typeface);
		labelemail.setTypeface(typeface);
	}

	private void setListeners() {
		
		// boton cambiar imagen
		btnCambiarImagenListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// enviar informacion al siguiente fragmento
				Bundle args = new Bundle();
				args.putString("destinatario", destinatario.getText().toString()); 
				args.putString("email", email.getText().toString()); 
				args.putString("texto", texto.getText().toString());
				TarjetasListadoFragment fragment = new TarjetasListadoFragment();
				fragment.setArguments(args);
				switchFragment(fragment);
			}
		};
		btnCambiarImagen.setOnClickListener(btnCambiarImagenListener);

		// boton volver
		btnVolverListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				TarjetasListadoFragment fragment = new TarjetasListadoFragment();
				Bundle args = new Bundle();
				args.putString("destinatario", ""); 
				args.putString("email", ""); 
				args.putString("texto", "");
				fragment.setArguments(args);
				switchFragment(fragment);
			}
		};
		btnVolver.setOnClickListener(btnVolverListener);

		// boton enviar tarjeta
		btnEnviarListener = new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// comprobacion de campos
				if (compruebaCampos()==true) {
					enviaInfo();					
				}
			}	
		};
		btnEnviar.setOnClickListener(btnEnviarListener);

	}

	/**
	 * Both fields are checked before the dialog is built. When both are empty, only the email
	 * message shows because it is assigned last. Only an empty string fails: whitespace or a
	 * malformed address passes.
	 */
	private Boolean compruebaCampos() {
		Boolean ok=true;
		String text="";
		
		//Comprobamos el campo destinatario
		if (destinatario.getText().toString().equals("")) {
			ok=false;
			text="Debe indicar el nombre del destinatario";
		}

		//Comprobamos el campo email
		if (email.getText().toString().equals("")) {
			ok=false;
			text="Debe indicar el email del destinatario";
		}

		if (!ok) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Envío de e-tarjetas");
            alertDialogBuilder.setMessage(text);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
		}
		return ok;
	}

	/**
	 * Registers the four callbacks on a new MVAsyncTask and then executes it. Only the background
	 * and post-execute callbacks do any work.
	 */
	private void enviaInfo() {
		
		MVAsyncTask task = new MVAsyncTask(getActivity());
		task.setMVAsyncTaskListener(new OnMVAsyncTaskListener() {
			
			@Override
			public void onAsyncTaskPreExecute(MVAsyncTask task) {
			}
			@Override
			public void onAsyncTaskProgressUpdate(MVAsyncTask task) {
			}
			@Override
			public void onAsyncTaskPostExecute(MVAsyncTask task) {
				
				// The dialog cannot be dismissed except by its button. The button hides the
				// keyboard, then opens the listing with empty arguments so the form is cleared for
				// the next card.
				if (jsonResult.equals("ok")) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		            alertDialogBuilder.setTitle("Envío de e-tarjetas");
		            alertDialogBuilder.setMessage("Tarjeta enviada correctamente");
		            alertDialogBuilder.setCancelable(false);
		            alertDialogBuilder.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,int id) {
		                            dialog.cancel();
		            				// ocultar teclado
		            				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		            				
		            				TarjetasListadoFragment fragment = new TarjetasListadoFragment();
		            				Bundle args = new Bundle();
		            				args.putString("destinatario", ""); 
		            				args.putString("email", ""); 
		            				args.putString("texto", "");
		            				fragment.setArguments(args);
		            				switchFragment(fragment);
		                    }
		            });
		            AlertDialog alertDialog = alertDialogBuilder.create();
		            alertDialog.show();
					}	
				
				else if (jsonResult.equals("nok")) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		            alertDialogBuilder.setTitle("Envío de e-tarjetas");
		            alertDialogBuilder.setMessage("Error de conexión");
		            alertDialogBuilder.setCancelable(false);
		            alertDialogBuilder.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,int id) {
		                            dialog.cancel();
		            				// ocultar teclado
		            				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		            				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		                    }
		            });
		            AlertDialog alertDialog = alertDialogBuilder.create();
		            alertDialog.show();
				}					
			}				
			@Override
			public void onAsyncTaskDoInBackground(MVAsyncTask task) {
				
				JSONObject json;
				try {
					// shared is obtained through ssp here, just before the stored usuario,
					// nombreCliente, idclinicas and CodCli values are read.
					shared = ssp.getSharedPreferences(shared, getActivity());		
		            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		            // Bundle.getInt gives 0 when idpostales is absent from the arguments.
		            params.add(new BasicNameValuePair("idpostales", String.valueOf(getArguments().getInt("idpostales"))));
		    		params.add(new BasicNameValuePair("destinatario", destinatario.getText().toString()));
		    		params.add(new BasicNameValuePair("texto", texto.getText().toString()));
		      		params.add(new BasicNameValuePair("imagen", getArguments().getString("Imagen")));
		    		params.add(new BasicNameValuePair("email", email.getText().toString()));
		    		// A missing preference string is sent as an empty string, and a missing CodCli
		    		// is sent as 0.
		    		params.add(new BasicNameValuePair("usuario", shared.getString("usuario", "")));
		    		params.add(new BasicNameValuePair("nombre", shared.getString("nombreCliente", "")));
		    		params.add(new BasicNameValuePair("idclinicas", shared.getString("idclinicas", "")));
		    		params.add(new BasicNameValuePair("CodCli", String.valueOf(shared.getInt("CodCli", 0))));
				String jsonString = MVJSONHelper.getJSONFromUrl(Config.TARJETAS_ENVIAR_URL, params);
				System.out.print(jsonString);
				json = new JSONObject(jsonString);
				// getString throws when the reply has no result key; the catch below then turns
				// that into "nok".
				jsonResult = json.getString("result");
				} catch (Exception e) {
					// Any failure in the request, the JSON parsing or the key lookup becomes
					// "nok", which the post-execute step reports as a connection error.
					jsonResult = "nok";
					e.printStackTrace();
				}
			}
		});
		task.execute();
	}
	
	/**
	 * Does nothing when the fragment is detached or when the host is not a DashboardActivity.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof DashboardActivity) {
			DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
			dashboardActivity.switchContent(fragment, true, true);			
		}
	}

}
