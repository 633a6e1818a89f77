/*
 * Shows the clinic's phone button and image from data cached in secure preferences, and opens the
 * phone dialer with the clinic's number when the button is tapped. onCreateView builds the view,
 * binds widgets and paints the cached data through muestraDatos. When
 * DashboardActivity.fromBackground is set, onStart calls getDatos, which posts the client code,
 * clinic id and token to the server, stores the whole returned account snapshot back into
 * preferences, updates the launcher badge and repaints through muestraDatos. The fields
 * responseJson, CodCli, idclinicas and shared carry state between the request callbacks and the
 * display code.
 */
package es.raldetro.myveterinary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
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

public class MascotaPedirCitaTelefonoFragment extends Fragment {

    private View rootView;
    String imgClinica;

    String idclinicas;
    private int CodCli;

    /**
     * Helper that supplies the SecurePreferences instance; shared is passed back into it on each
     * use and replaced by what it returns.
     */
    private SecureSharedPreferences ssp = new SecureSharedPreferences();
    private SecurePreferences shared;

    /**
     * These hold the parsed response between onAsyncTaskDoInBackground, which fills responseJson,
     * and onAsyncTaskPostExecute, which reads it.
     */
    private JSONObject mainJson;
    private String jsonResult;
    private String responseJson;
    /**
     * Stays null until a stored clinic record with a phone is read; muestraDatos hides the button
     * while it is null or empty.
     */
    private String telefono;

    TextView texto;
    private Button btnTelefono;
    private View.OnClickListener btnTelefonoListener;

    private ImageView ImagenClinica;

    @Override
    public void onStart() {
        super.onStart();

        // The server refresh runs only when the dashboard flag is set; otherwise the view keeps
        // the cached values painted in onCreateView.
        if (DashboardActivity.fromBackground) {
            getDatos();
        }
    }


    Typeface typeface;
    Typeface typeface_300;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.mascotapedircitatelefono_fragment,
                container, false);


        // Typefaces must exist before setFields, which applies them to the text and the button.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "Museo100-Regular.otf");
        typeface_300 = Typeface.createFromAsset(getActivity().getAssets(), "Museo300-Regular.otf");


        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // setFields must run first, because setListeners and muestraDatos use the widgets it
        // binds.
        setFields();
        setListeners();

        muestraDatos();

        return rootView;
    }


    private void muestraDatos() {


        shared = ssp.getSharedPreferences(shared, getActivity());
        idclinicas = shared.getString("idclinicas", "");
        // CodCli must already be stored as a decimal string, since parseInt has no fallback for
        // the empty default.
        CodCli = Integer.parseInt(shared.getString("CodCli", ""));

        JSONObject jsonClinica = null;
        try {
            // If the stored clinic record is missing or has no phone, the exception is logged and
            // telefono keeps its previous value.
            jsonClinica = new JSONObject(shared.getString("datosClinica", ""));
            telefono = jsonClinica.getString("telefono");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (telefono == null || telefono.equals("")) {
            // INVISIBLE hides the button but keeps its layout space, so the screen does not shift
            // when a phone arrives later.
            btnTelefono.setVisibility(View.INVISIBLE);
        } else {
            btnTelefono.setVisibility(View.VISIBLE);
        }


        // The image is requested only when a name is stored; the URL is the configured base
        // followed by that name.
        if (!shared.getString("imagenClinica", "").equals("")) {
            imgClinica = Config.IMAGEN_CLINICA_URL + shared.getString("imagenClinica", "");
            Picasso.with(getActivity()).load(imgClinica).into(ImagenClinica);
        }

    }


    /**
     * Sends the request and, on an "ok" result, writes the fresh account data to preferences
     * before redrawing.
     */
    private void getDatos() {
        MVAsyncTask asyncTask = new MVAsyncTask(getActivity());
        asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {

            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask asyncTask) {

            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask asyncTask) {

            }

            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask asyncTask) {
                // The fragment may have been detached while the request ran; without an activity
                // no dialog or preference work is possible.
                if (getActivity() == null)
                    return;
                // An empty response means the request threw, because onAsyncTaskDoInBackground
                // replaces any failure with "".
                if (responseJson == null || responseJson.equals("")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("La conexión a internet parece estar desactivada")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();

                } else {
                    try {
                        mainJson = new JSONObject(responseJson);
                        jsonResult = mainJson.getString("result");
                        // Only "ok" and "nok" are handled; any other result value, or a missing
                        // key caught below, leaves the screen unchanged.
                        if (jsonResult.equals("ok")) {
                            // Obtenemos arrays
                            JSONObject jsonCliente = mainJson.getJSONObject("datosCliente");
                            JSONObject jsonClinicas = mainJson.getJSONObject("datosClinica");
                            JSONArray jsonMascotas = mainJson.getJSONArray("datosMascotas");
                            JSONArray jsonCitas = mainJson.getJSONArray("datosCitas");
                            JSONArray jsonTratamientos = mainJson.getJSONArray("datosTratamientos");
                            JSONArray jsonNoticias = mainJson.getJSONArray("datosNoticias");
                            JSONArray jsonConsejos = mainJson.getJSONArray("datosConsejos");
                            JSONArray jsonCuriosidades = mainJson.getJSONArray("datosCuriosidades");

                            int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));

                            // Local fields are refreshed as well, so a later getDatos posts the
                            // server's values instead of the old cached ones.
                            CodCli = Integer.parseInt(jsonCliente.getString("CodCli"));
                            idclinicas = jsonCliente.getString("idclinicas");

                            // Guardamos los datos del usuario
                            SecurePreferences.Editor sharedEditor = shared.edit();
                            sharedEditor.putString("idclinicas", jsonCliente.getString("idclinicas"));
                            sharedEditor.putString("CodCli", jsonCliente.getString("CodCli"));
                            sharedEditor.putString("usuario", jsonCliente.getString("Usuario"));
                            sharedEditor.putString("imagenClinica", jsonClinicas.getString("imagenApp"));
                            // The notifications choice stored by the user is kept.
                            sharedEditor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));
                            sharedEditor.putInt("totalMascotas", totalMascotas);

                            // Each section is stored as JSON text under its own key; muestraDatos
                            // rebuilds the clinic record from the datosClinica string.
                            sharedEditor.putString("datosCliente", jsonCliente.toString());
                            sharedEditor.putString("datosClinica", jsonClinicas.toString());
                            sharedEditor.putString("datosMascotas", jsonMascotas.toString());
                            sharedEditor.putString("datosCitas", jsonCitas.toString());
                            sharedEditor.putString("datosTratamientos", jsonTratamientos.toString());
                            sharedEditor.putString("datosNoticias", jsonNoticias.toString());
                            sharedEditor.putString("datosConsejos", jsonConsejos.toString());
                            sharedEditor.putString("datosCuriosidades", jsonCuriosidades.toString());

                            // Sumamos los badges de todas las mascotas
                            JSONObject mascota;
                            int totalBadges = 0;
                            // Adds each pet's Badges count, e.g. pets with 2 and 3 give 5; if one
                            // entry lacks the key, the loop stops and the sum so far is used.
                            try {
                                for (int i = 0; i < jsonMascotas.length(); i++) {
                                    mascota = jsonMascotas.getJSONObject(i);
                                    totalBadges += mascota.getInt("Badges");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The launcher icon badge and the stored total are set to the same
                            // sum.
                            ShortcutBadger.with(getActivity()).count(totalBadges);
                            sharedEditor.putInt("totalBadges", totalBadges);

                            // commit writes synchronously, so muestraDatos below reads the new
                            // values rather than the old ones.
                            sharedEditor.commit();

                            // Ejecutamos en el hilo principal
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    muestraDatos();
                                }
                            });

                        } else if (jsonResult.equals("nok")) {

                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Mi Veterinario")
                                    .setMessage("Error de conexión")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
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
                    // Creamos los datos de envio
                    List<NameValuePair> postParameters = new ArrayList<NameValuePair>(2);
                    postParameters.add(new BasicNameValuePair("CodCli", String.valueOf(CodCli)));
                    postParameters.add(new BasicNameValuePair("idclinicas", idclinicas));
                    // Preferences are fetched again here so the stored token is read when the
                    // request is built.
                    shared = ssp.getSharedPreferences(shared, getActivity());
                    postParameters.add(new BasicNameValuePair("token", shared.getString("token", "")));
                    responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL, postParameters);
                } catch (Exception e) {
                    // Any failure, network or otherwise, becomes an empty response, which
                    // onAsyncTaskPostExecute reports as a connectivity problem.
                    responseJson = "";
                    e.printStackTrace();
                }

            }

        });
        asyncTask.execute();
    }

    private void setFields() {
        btnTelefono = (Button) rootView.findViewById(R.id.btnTelefono);
        texto = (TextView) rootView.findViewById(R.id.texto);
        ImagenClinica = (ImageView) rootView.findViewById(R.id.ImagenClinica);
        texto.setTypeface(typeface);
        btnTelefono.setTypeface(typeface_300);
    }

    private void setListeners() {

        btnTelefonoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_DIAL opens the dialer with the trimmed number filled in, leaving the user
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefono.trim()));
                // NEW_TASK starts the dialer in its own task, separate from this app's back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        };

        btnTelefono.setOnClickListener(btnTelefonoListener);

    }

}
