/*
 * Shows a clinic contact screen: cached client and clinic data from encrypted preferences fill two
 * dial buttons and the clinic image, and a form posts a subject and message to the clinic's
 * contact endpoint. onCreateView binds views and fonts, wires the listeners, then renders from the
 * cache through muestraDatos. When DashboardActivity.fromBackground is set, onStart refetches the
 * full account payload, rewrites every cached section and the launcher badge count, and renders
 * again. Both network calls run as MVAsyncTask callbacks that pass results from the background
 * step to post-execute through fields (responseJson, jsonResult) rather than return values.
 */
package es.raldetro.myveterinary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class ContactoFragment extends Fragment {

    private View rootView;

    private SecureSharedPreferences ssp = new SecureSharedPreferences();
    /**
     * Obtained through ssp.getSharedPreferences, which is given the current value and returns the
     * instance to use; both muestraDatos and the background refresh reassign it before reading.
     */
    private SecurePreferences shared;

    /**
     * Raw body of the account refresh, written in the background step and read in post-execute;
     * set to "" when the request throws, which routes post-execute to the offline dialog.
     */
    private String responseJson;
    private JSONObject mainJson;
    /**
     * Result flag written by both requests; it starts null, so enviaInfo compares with the literal
     * first ("ok".equals(jsonResult)) to stay null-safe.
     */
    private String jsonResult = null;

    private Button btnTelefono, btnUrgencias, btnEnviar;
    private EditText asunto, texto;

    private ImageView ImagenClinica;
    String imgClinica;

    Typeface typeface;
    Typeface typeface_300;

    TextView titulo, titulo_formulario ,subtitulo ,labelasunto ,labeltexto ;

    /**
     * idclinicas and CodCli identify the client in the refresh request; idclientes holds the same
     * CodCli value as a string for the contact form.
     */
    String idclinicas;
    String idclientes;
    int CodCli;

    /**
     * Filled from the cached JSON by muestraDatos; telefono and movil feed the dial buttons,
     * nombre and usuario travel with each contact request.
     */
    String nombre;
    String usuario;
    String telefono;
    String movil;

    private View.OnClickListener btnEnviarListener;
    private View.OnClickListener btnTelefonoListener;
    private View.OnClickListener btnUrgenciasListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

            // attachToRoot is false because the fragment returns the view and the framework
            // attaches it to the container.
            rootView = inflater.inflate(R.layout.contacto_fragment, container, false);

            // Both typefaces must exist before setFields runs, since it applies them to the
            // titles, labels, inputs and send button.
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "Museo100-Regular.otf");
            typeface_300 = Typeface.createFromAsset(getActivity().getAssets(), "Museo300-Regular.otf");

        // IMPORTANTE para forzar que el Layout Padre se autoajuste en caso de aparecer el teclado.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // Order matters: setFields looks up the views that setListeners and muestraDatos then
            // use, so calling either first would hit null view fields.
            setFields();
            setListeners();
            muestraDatos();

            return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refresh runs only when the dashboard flags a return from background; otherwise the
        // screen keeps the cached data already shown by onCreateView.
        if ( DashboardActivity.fromBackground ) getDatos();
    }

    /**
     * Posts CodCli, idclinicas and the stored token to the total-login URL, caches every section
     * of the reply, updates the launcher badge and re-renders. CodCli and idclinicas come from the
     * muestraDatos call in onCreateView, which runs before onStart.
     */
    private void getDatos() {


        MVAsyncTask asyncTask = new MVAsyncTask(getActivity());

        asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask task) {
            }

            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask task) {
                // The fragment may be detached by the time the request ends; without an activity
                // the dialogs, badge update and UI posting cannot run.
                if (getActivity() == null)
                    return;
                // An empty response means the request returned nothing or threw, since the
                // background step stores "" on any exception.
                if (responseJson == null || responseJson.equals("")){

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("La conexión a internet parece estar desactivada")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                }else{

                    try {
                        mainJson = new JSONObject(responseJson);
                        // A missing key throws JSONException, which the outer catch only logs, so
                        // the screen keeps its previous data with no message.
                        jsonResult = mainJson.getString("result");

                        if (jsonResult.equals("ok")){

                            JSONObject datosCliente = mainJson.getJSONObject("datosCliente");
                            JSONObject datosClinica = mainJson.getJSONObject("datosClinica");
                            JSONArray datosMascotas = mainJson.getJSONArray("datosMascotas");
                            JSONArray datosCitas = mainJson.getJSONArray("datosCitas");
                            JSONArray datosTratamientos = mainJson.getJSONArray("datosTratamientos");
                            JSONArray datosNoticias = mainJson.getJSONArray("datosNoticias");
                            JSONArray datosConsejos = mainJson.getJSONArray("datosConsejos");
                            JSONArray datosCuriosidades = mainJson.getJSONArray("datosCuriosidades");
                            int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));

                            CodCli = Integer.parseInt(datosCliente.getString("CodCli"));
                            idclinicas = datosCliente.getString("idclinicas");


                            // All sections are staged in one editor and written by the single
                            // commit below.
                            SecurePreferences.Editor editor = shared.edit();
                            editor.putString("idclinicas", datosCliente.getString("idclinicas"));
                            editor.putString("CodCli", datosCliente.getString("CodCli"));
                            editor.putString("usuario", datosCliente.getString("Usuario"));
                            editor.putString("imagenClinica", datosClinica.getString("imagenApp"));
                            // Rewrites the notification preference with its current value,
                            // defaulting to true when never set, so the flag is kept alongside the
                            // refreshed data.
                            editor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));
                            editor.putInt("totalMascotas", totalMascotas);
                            editor.putString("datosCliente", datosCliente.toString());
                            editor.putString("datosClinica", datosClinica.toString());
                            editor.putString("datosMascotas", datosMascotas.toString());
                            editor.putString("datosCitas", datosCitas.toString());
                            editor.putString("datosTratamientos", datosTratamientos.toString());
                            editor.putString("datosNoticias", datosNoticias.toString());
                            editor.putString("datosConsejos", datosConsejos.toString());
                            editor.putString("datosCuriosidades", datosCuriosidades.toString());


                            // Badge total is the sum of each pet's Badges field, e.g. pets with 2,
                            // 0 and 3 give 5. A pet without the field throws and stops the loop,
                            // keeping the sum of the pets before it.
                            int totalBadges = 0;

                            try {

                                for (int i = 0; i < datosMascotas.length(); i++) {
                                    totalBadges = totalBadges + datosMascotas.getJSONObject(i).getInt("Badges");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Sets the launcher icon badge to the total and also stores the number
                            // in preferences.
                            ShortcutBadger.with(getActivity()).count(totalBadges);
                            editor.putInt("totalBadges", totalBadges );

                            // The commit must precede muestraDatos, which reads only from
                            // preferences and would otherwise render the old values.
                            editor.commit();

                            // muestraDatos changes views, so it is posted to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    muestraDatos();
                                }
                            });


                        }else if (jsonResult.equals("nok")){

                            // Only "ok" and "nok" are handled; any other result value ends here
                            // without a dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Mi Veterinario")
                                    .setMessage("Error de conexión")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask task) {

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask task) {
                try {

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("CodCli", String.valueOf(CodCli)));
                    nameValuePairs.add(new BasicNameValuePair("idclinicas", idclinicas));
                    // The token is read from the same secure preferences that hold the cached
                    // data; a missing token is sent as an empty string.
                    shared =  ssp.getSharedPreferences(shared, getActivity());
                    nameValuePairs.add(new BasicNameValuePair("token", shared.getString("token", "")));
                    responseJson  = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL, nameValuePairs);

                } catch (Exception e) {
                    responseJson = "";
                    e.printStackTrace();
                }
            }
        });

        asyncTask.execute();
    }

    /**
     * Rebuilds the screen purely from the cache: IDs, client name and user, clinic phone numbers,
     * then the clinic image. Because it reads no network data, it works offline and right after
     * getDatos commits.
     */
    private void muestraDatos() {

        shared =  ssp.getSharedPreferences(shared, getActivity());

        idclinicas = shared.getString("idclinicas", "");
        idclientes = shared.getString("CodCli", "");
        CodCli = Integer.parseInt(shared.getString("CodCli", ""));

        try {
            // A missing section defaults to "", which the JSONObject constructor rejects; the
            // catch then leaves nombre, usuario, telefono and movil as they were, and a failure on
            // the client object also skips the clinic lines.
            JSONObject datosCliente = new JSONObject(shared.getString("datosCliente",""));
            nombre = datosCliente.getString("NomClte");
            usuario = datosCliente.getString("Usuario");

            JSONObject datosClinica = new JSONObject(shared.getString("datosClinica",""));
            telefono = datosClinica.getString("telefono") ;
            movil = datosClinica.getString("movil") ;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty or missing number hides its dial button. INVISIBLE keeps the button's layout space, and
        // nothing here makes it visible again.
        if (telefono == null || telefono.equals("")) btnTelefono.setVisibility(View.INVISIBLE);
        if (movil == null || movil.equals("")) btnUrgencias.setVisibility(View.INVISIBLE) ;

        // The image loads only when a file name is cached; the name is appended to
        // IMAGEN_CLINICA_URL to form the full address.
        if (!shared.getString("imagenClinica", "").equals("")) {
            imgClinica = Config.IMAGEN_CLINICA_URL + shared.getString("imagenClinica", "");
            // Picasso fetches the image off the UI thread and sets it on the view when it arrives.
            Picasso.with(getActivity()).load(imgClinica).into(ImagenClinica);
        }

    }

    /**
     * Looks up every view the fragment uses and applies the fonts: typeface to the titles, labels
     * and both inputs, typeface_300 only to the send button.
     */
    private void setFields() {

        asunto = (EditText) rootView.findViewById(R.id.asunto);
        texto = (EditText) rootView.findViewById(R.id.texto);

        btnEnviar = (Button) rootView.findViewById(R.id.btnEnviar);
        btnTelefono = (Button) rootView.findViewById(R.id.btnTelefono);
        btnUrgencias = (Button) rootView.findViewById(R.id.btnUrgencias);

        titulo = (TextView) rootView.findViewById(R.id.titulo);
        titulo_formulario = (TextView) rootView.findViewById(R.id.titulo_formulario);
        subtitulo = (TextView) rootView.findViewById(R.id.subtitulo);
        labelasunto = (TextView) rootView.findViewById(R.id.labelasunto);
        labeltexto = (TextView) rootView.findViewById(R.id.labeltexto);

        ImagenClinica = (ImageView) rootView.findViewById(R.id.ImagenClinica);

        titulo.setTypeface(typeface);
        titulo_formulario.setTypeface(typeface);
        subtitulo.setTypeface(typeface);
        labelasunto.setTypeface(typeface);
        labeltexto.setTypeface(typeface);

        btnEnviar.setTypeface(typeface_300);
        texto.setTypeface(typeface);
        asunto.setTypeface(typeface);

    }

    /**
     * The dial listeners read telefono and movil at click time, so they use whatever muestraDatos
     * loaded last, including after a background refresh.
     */
    private void setListeners() {
        btnTelefonoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in without placing the call;
                // trim drops surrounding spaces from the stored number.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefono.trim()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        };
        btnTelefono.setOnClickListener(btnTelefonoListener);

        btnUrgenciasListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + movil.trim()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        };
        btnUrgencias.setOnClickListener(btnUrgenciasListener);

        btnEnviarListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviaInfo();
            }
        };
        btnEnviar.setOnClickListener(btnEnviarListener);
    }

    /**
     * Sends the form text with the cached client identity to the contact URL; the background step
     * stores "ok" or "nok" in jsonResult, and post-execute shows the matching dialog, clearing the
     * fields only on success.
     */
    private void enviaInfo() {

        MVAsyncTask asyncTask = new MVAsyncTask(getActivity());

        asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask task) {
            }

            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask task) {

                // Any other result, such as a reply whose "result" holds a third value, shows no
                // dialog and leaves the fields filled.
                if ("ok".equals(jsonResult)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Petición de contacto");
                    builder.setMessage("Información enviada correctamente");
                    // The dialog cannot be dismissed by back or outside taps, so the user must
                    // press Aceptar, whose handler also closes the keyboard.
                    builder.setCancelable(false);
                    builder.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                            // Forzamos el cierre del soft input
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The fragment's view supplies the window token that tells the input
                            // manager which window's keyboard to hide.
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        }
                    });

                    builder.create().show();


                    //Limpiamos los campos
                    asunto.setText("");
                    texto.setText("");

                }else if("nok".equals(jsonResult)){

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Petición de contacto");
                    builder.setMessage("Error de conexión");
                    builder.setCancelable(false);
                    builder.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Forzamos el cierre del soft input
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        }
                    });

                    builder.create().show();
                }
            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask task) {

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask task) {
                try {

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("nombre", nombre));
                    nameValuePairs.add(new BasicNameValuePair("usuario", usuario));
                    // Subject and body are sent exactly as typed, including empty strings.
                    nameValuePairs.add(new BasicNameValuePair("asunto", asunto.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("texto", texto.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("idclinicas", idclinicas));
                    // idclientes is the CodCli string read from preferences by muestraDatos.
                    nameValuePairs.add(new BasicNameValuePair("idclientes", idclientes));

                    String jsonResponse = MVJSONHelper.getJSONFromUrl(Config.CONTACTO_URL, nameValuePairs);

                    System.out.print(jsonResponse);

                    // A missing or non-JSON response throws here and is caught below, which
                    // stores "nok".
                    JSONObject responseObj = new JSONObject(jsonResponse);
                    jsonResult = responseObj.getString("result");

                } catch (Exception e) {
                    // Any failure, network or parsing, collapses to "nok" so post-execute shows
                    // the connection error dialog.
                    jsonResult = "nok";
                    e.printStackTrace();
                }
            }
        });

        asyncTask.execute();
    }

}
