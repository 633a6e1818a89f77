/*
 * Shows the client's profile from encrypted preferences, lets the user edit and send those details
 * or a new password, and can refresh all stored account data from the server. onCreateView binds
 * the views, applies fonts and wires the buttons, then calls muestraDatos, which loads idclinicas,
 * CodCli and the datosCliente JSON from preferences and fills the edit fields. When
 * DashboardActivity.fromBackground is set, onStart calls getDatos, which posts to the login URL,
 * rewrites every stored data set and the badge count, then calls muestraDatos again. enviaInfo
 * posts the field contents tagged "datos" or "acceso" and reports the outcome in a dialog.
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
import android.widget.Button;
import android.widget.EditText;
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

public class MiPerfilFragment extends Fragment {

    private View rootView;
    EditText etnombre, etdireccion, etpoblacion, etprovincia, etmovil, etusuario, etpassword, etpassword2;
    TextView titulo, tituloacceso, labelnombre, labeldireccion, labelpoblacion, labelprovincia, labeltelefono, labelemail, labelpassword, labelpassword2;
    /**
     * Profile values parsed from the stored datosCliente JSON; idclinicas is also sent as a
     * parameter by both network requests.
     */
    String idclinicas, nombre, direccion, poblacion, provincia, movil, usuario, password, password2;
    /**
     * Client code parsed from its stored string form and sent as a string parameter in every
     * request.
     */
    int CodCli;
    private Button btnEnviarAcceso, btnEnviar;
    private View.OnClickListener btnEnviarAccesoListener, btnEnviarListener;
    Typeface typeface, typeface_300;

    /**
     * These fields carry results from the background callback to the post-execute callback of the
     * same task, so they hold only the latest request's values.
     */
    private JSONObject mainJson;
    private String responseJson;
    /**
     * Re-obtained through ssp before each use, passing the current instance in.
     */
    private SecurePreferences shared;
    private SecureSharedPreferences ssp = new SecureSharedPreferences();
    private String jsonResult = null;

    private String jsonDatosCliente = null;
    private JSONObject jsonCliente = null;

    private JSONArray arrDatos;

    @Override
    public void onStart() {
        super.onStart();
        // Since onCreateView has already run muestraDatos, CodCli and idclinicas are loaded before
        // this refresh sends them; without the flag the screen shows only stored data.
        if (DashboardActivity.fromBackground) {
            getDatos();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.miperfil_fragment, container, false);

        // Resizes the window when the keyboard opens, so the lower fields stay reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Both typefaces must exist before setFields runs, because it applies them to the views.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "Museo100-Regular.otf");
        typeface_300 = Typeface.createFromAsset(getActivity().getAssets(), "Museo300-Regular.otf");

        // --- Sets the resources
        setFields();

        // --- Sets the listeners
        setListeners();

        // --- Recupera los datos guardados
        muestraDatos();

        return rootView;
    }

    /**
     * Downloads the full account data set for this client and stores it, refreshing the profile
     * fields on success.
     */
    private void getDatos() {

        MVAsyncTask asyncTask = new MVAsyncTask(getActivity());
        asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask mvAsyncTask) {

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask mvAsyncTask) {
                List<NameValuePair> params;
                try {
                    // The capacity is only an initial size; the list grows to hold the three
                    // parameters.
                    params = new ArrayList<NameValuePair>(2);
                    params.add(new BasicNameValuePair("CodCli", String.valueOf(CodCli)));
                    params.add(new BasicNameValuePair("idclinicas", idclinicas));

                    // The session token is read from the encrypted preferences and sent with the
                    // client and clinic identifiers.
                    shared = ssp.getSharedPreferences(shared, getActivity());
                    // --- Añadimos el token
                    params.add(new BasicNameValuePair("token", shared.getString("token", "")));

                    // Any exception here leaves responseJson empty, which the post-execute step
                    // reports as a missing connection.
                    responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL, params);

                } catch (Exception e) {
                    responseJson = "";
                    e.printStackTrace();
                }
            }

            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask mvAsyncTask) {
                // The fragment may have been detached while the request ran; with no activity
                // there is nothing to show a dialog on.
                if (getActivity() == null)
                    return;

                // A null and an empty response are treated alike, as no connection.
                if (responseJson == null || responseJson.equals("")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("La conexión a internet parece estar desactivada")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                } else {

                    try {

                        mainJson = new JSONObject(responseJson);
                        // A body without "result" throws JSONException, which the catch below only
                        // logs, so no dialog appears.
                        jsonResult = mainJson.getString("result");


                        // Only "ok" and "nok" are handled; any other result value leaves the
                        // screen unchanged.
                        if (jsonResult.equals("ok")) {

                            // Every key below is required; a missing one throws before anything is
                            // put into the editor, so the stored data stays as it was.
                            JSONObject datosCliente = mainJson.getJSONObject("datosCliente");
                            JSONObject datosClinica = mainJson.getJSONObject("datosClinica");
                            JSONArray datosMascotas = mainJson.getJSONArray("datosMascotas");
                            JSONArray datosCitas = mainJson.getJSONArray("datosCitas");
                            JSONArray datosTratamientos = mainJson.getJSONArray("datosTratamientos");
                            JSONArray datosNoticias = mainJson.getJSONArray("datosNoticias");
                            JSONArray datosConsejos = mainJson.getJSONArray("datosConsejos");
                            JSONArray datosCuriosidades = mainJson.getJSONArray("datosCuriosidades");

                            // The server sends the pet count as a string, so it is parsed to an
                            // int before storing.
                            int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));
                            // The identifiers from the response replace the ones in memory, so
                            // later requests from this screen use the server's values.
                            CodCli = Integer.parseInt(datosCliente.getString("CodCli"));
                            idclinicas = datosCliente.getString("idclinicas");

                            SecurePreferences.Editor editor = shared.edit();

                            editor.putString("idclinicas", datosCliente.getString("idclinicas"));
                            editor.putString("CodCli", datosCliente.getString("CodCli"));
                            editor.putString("usuario", datosCliente.getString("Usuario"));
                            editor.putString("imagenClinica", datosClinica.getString("imagenApp"));
                            // The notifications choice stored by the user is kept.
                            editor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));

                            editor.putInt("totalMascotas", totalMascotas);

                            // Each data set is stored as its JSON text; muestraDatos parses
                            // datosCliente back from this string.
                            editor.putString("datosCliente", datosCliente.toString());
                            editor.putString("datosClinica", datosClinica.toString());
                            editor.putString("datosMascotas", datosMascotas.toString());
                            editor.putString("datosCitas", datosCitas.toString());
                            editor.putString("datosTratamientos", datosTratamientos.toString());
                            editor.putString("datosNoticias", datosNoticias.toString());
                            editor.putString("datosConsejos", datosConsejos.toString());
                            editor.putString("datosCuriosidades", datosCuriosidades.toString());

                            // Add the total number of Badges
                            int totalNotificacionesBadge = 0;
                            // The badge total is the sum of each pet's Badges field, e.g. pets
                            // with 2, 0 and 3 give 5; an entry without Badges stops the loop,
                            // keeping the sum of the entries before it.
                            try {
                                for (int i = 0; i < datosMascotas.length(); i++) {
                                    JSONObject row = datosMascotas.getJSONObject(i);
                                    totalNotificacionesBadge = totalNotificacionesBadge + row.getInt("Badges");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Sets the count shown on the launcher icon to the same total that is
                            // stored as totalBadges.
                            ShortcutBadger.with(getActivity()).count(totalNotificacionesBadge);

                            editor.putInt("totalBadges", totalNotificacionesBadge);

                            // --- Guardamos todos los datos
                            editor.commit();

                            // Runs after the commit above, so muestraDatos reads back the
                            // datosCliente just written.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    muestraDatos();
                                }
                            });

                        } else if (jsonResult.equals("nok")) {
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
            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask mvAsyncTask) {

            }
        });
        asyncTask.execute();
    }

    /**
     * Loads the stored identifiers and client data into fields and edit texts; it expects CodCli
     * to be stored as a numeric string, since a missing value defaults to "" and Integer.parseInt
     * rejects that with NumberFormatException.
     */
    private void muestraDatos() {

        shared = ssp.getSharedPreferences(shared, getActivity());

        idclinicas = shared.getString("idclinicas", "");
        CodCli = Integer.parseInt(shared.getString("CodCli", ""));

        // --- Recuperamos los datos guardados de shared preferences
        try {

            // A missing datosCliente defaults to "", which JSONObject rejects; the catch then only
            // logs it.
            jsonCliente = new JSONObject(shared.getString("datosCliente","") );

            nombre = jsonCliente.getString("NomClte");
            direccion = jsonCliente.getString("Direccion");
            poblacion = jsonCliente.getString("Localidad");
            provincia = jsonCliente.getString("Provincia");
            movil = jsonCliente.getString("Telefono");
            usuario = jsonCliente.getString("Usuario");


            // The edit texts are filled only after all six keys were read, so one missing key
            // leaves every field unchanged.
            etnombre.setText(nombre);
            etdireccion.setText(direccion);
            etpoblacion.setText(poblacion);
            etprovincia.setText(provincia);
            etmovil.setText(movil);
            etusuario.setText(usuario);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view from the inflated layout and applies the fonts; the two password fields are
     * not given a typeface and keep the layout's font.
     */
    private void setFields() {
        etnombre = (EditText) rootView.findViewById(R.id.nombre);
        etdireccion = (EditText) rootView.findViewById(R.id.direccion);
        etpoblacion = (EditText) rootView.findViewById(R.id.poblacion);
        etprovincia = (EditText) rootView.findViewById(R.id.provincia);
        etmovil = (EditText) rootView.findViewById(R.id.movil);
        etusuario = (EditText) rootView.findViewById(R.id.usuario);
        etpassword = (EditText) rootView.findViewById(R.id.password);
        etpassword2 = (EditText) rootView.findViewById(R.id.password2);
        btnEnviarAcceso = (Button) rootView.findViewById(R.id.btnEnviarAcceso);
        btnEnviar = (Button) rootView.findViewById(R.id.btnEnviar);
        titulo = (TextView) rootView.findViewById(R.id.titulo);
        tituloacceso = (TextView) rootView.findViewById(R.id.tituloacceso);
        labelnombre = (TextView) rootView.findViewById(R.id.labelnombre);
        labeldireccion = (TextView) rootView.findViewById(R.id.labeldireccion);
        labelpoblacion = (TextView) rootView.findViewById(R.id.labelpoblacion);
        labelprovincia = (TextView) rootView.findViewById(R.id.labelprovincia);
        labeltelefono = (TextView) rootView.findViewById(R.id.labeltelefono);
        labelemail = (TextView) rootView.findViewById(R.id.labelemail);
        labelpassword = (TextView) rootView.findViewById(R.id.labelpassword);
        labelpassword2 = (TextView) rootView.findViewById(R.id.labelpassword2);

        etnombre.setTypeface(typeface);
        etdireccion.setTypeface(typeface);
        etpoblacion.setTypeface(typeface);
        etprovincia.setTypeface(typeface);
        etmovil.setTypeface(typeface);
        etusuario.setTypeface(typeface);
        titulo.setTypeface(typeface);
        tituloacceso.setTypeface(typeface);
        labelnombre.setTypeface(typeface);
        labeldireccion.setTypeface(typeface);
        labelpoblacion.setTypeface(typeface);
        labelprovincia.setTypeface(typeface);
        labeltelefono.setTypeface(typeface);
        labelemail.setTypeface(typeface);
        labelpassword.setTypeface(typeface);
        labelpassword2.setTypeface(typeface);

        btnEnviar.setTypeface(typeface_300);
        btnEnviarAcceso.setTypeface(typeface_300);

    }

    /**
     * Wires the two send buttons: the details button sends at once, while the access button first
     * validates the password pair.
     */
    private void setListeners() {

        btnEnviarListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviaInfo("datos");
            }
        };
        btnEnviar.setOnClickListener(btnEnviarListener);

        btnEnviarAccesoListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty fields are checked before equality, so only a matching non-empty pair is
                // sent; e.g. "abc" and "abd" show the mismatch dialog.
                if (etpassword.getText().toString().equals("") || etpassword2.getText().toString().equals("")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage("Debe indicar la contraseña y su confirmación");
                    alertDialog.show();
                } else if (!etpassword.getText().toString().equals(etpassword2.getText().toString())) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setMessage("Las contraseñas no coinciden");
                    alertDialog.show();
                } else {
                    enviaInfo("acceso");
                }

            }
        };
        btnEnviarAcceso.setOnClickListener(btnEnviarAccesoListener);
    }

    /**
     * Posts every profile field to the profile URL whatever the tipo value, including the password
     * field, which may be empty when tipo is "datos".
     */
    private void enviaInfo(final String tipo) {

        MVAsyncTask asyncTask = new MVAsyncTask(getActivity());
        asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask mvAsyncTask) {

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask mvAsyncTask) {

                List<NameValuePair> params;

                try {
                    params = new ArrayList<NameValuePair>(2);
                    params.add(new BasicNameValuePair("tipo", tipo));
                    params.add(new BasicNameValuePair("idclinicas", idclinicas));
                    params.add(new BasicNameValuePair("CodCli", String.valueOf(CodCli)));
                    params.add(new BasicNameValuePair("nombre", etnombre.getText().toString()));
                    params.add(new BasicNameValuePair("direccion", etdireccion.getText().toString()));
                    params.add(new BasicNameValuePair("poblacion", etpoblacion.getText().toString()));
                    params.add(new BasicNameValuePair("provincia", etprovincia.getText().toString()));
                    params.add(new BasicNameValuePair("movil", etmovil.getText().toString()));
                    params.add(new BasicNameValuePair("usuario", etusuario.getText().toString()));
                    params.add(new BasicNameValuePair("password", etpassword.getText().toString()));

                    // The raw response is printed to standard output before parsing.
                    String response = MVJSONHelper.getJSONFromUrl(Config.MIPERFIL_URL, params);
                    System.out.print(response);

                    JSONObject json = new JSONObject(response);
                    // If the request or the parsing throws, the catch sets jsonResult to "nok".
                    jsonResult = json.getString("result");

                } catch (Exception e) {
                    jsonResult = "nok";
                    e.printStackTrace();
                }
            }

            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask mvAsyncTask) {

                //
                // Si el resultado es OK --> Muestra alerta de éxito
                //
                if (jsonResult.equals("ok")) {
                    // A result other than "ok" or "nok" shows no dialog and leaves the password
                    // fields as typed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Modificación de datos");
                    builder.setMessage("Información enviada correctamente");
                    builder.setCancelable(false);

                    builder.setNeutralButton(
                            "Aceptar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    // The password fields are cleared only after a confirmed success, so a failed
                    // attempt keeps them for a retry.
                    etpassword.setText("");
                    etpassword2.setText("");

                }

                //
                // Si el resultado es NOK --> Muestra alerta de fallo
                //
                else if (jsonResult.equals("nok")) {
                    // A request or parsing failure arrives here too, because the background step
                    // sets "nok" in its catch.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Modificación de datos");
                    builder.setMessage("Error de conexión");
                    builder.setCancelable(false);

                    builder.setNeutralButton(
                            "Aceptar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask mvAsyncTask) {

            }
        });
        asyncTask.execute();

    }

}
