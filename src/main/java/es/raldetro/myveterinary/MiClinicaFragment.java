/*
 * Shows the user's clinic (name, address, hours, phone and a map marker) from JSON strings kept in
 * secure preferences. onCreateView inflates the layout, applies fonts, wires the click handlers
 * and fills the fields from stored data, then requests the embedded map asynchronously and centres
 * it on the stored coordinates. When the dashboard reports a return from background, onStart
 * fetches the full account payload again, writes every section back to preferences, updates the
 * launcher badge and refreshes the fields. Both paths share the preferences object and the CodCli
 * and idclinicas fields, which the refresh request sends and the reply overwrites.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.securepreferences.SecurePreferences;

import es.raldetro.config.Config;
import es.raldetro.util.AutoResizeTextView;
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

public class MiClinicaFragment extends Fragment {

    /**
     * Parsed server reply from the latest refresh; only read within the post-execute callback.
     */
    private JSONObject mainJson;
    /**
     * Clinic name and coordinates are copied from the stored clinic JSON by muestraDatos so the
     * map callback can use them later; idclinicas is sent with each refresh request.
     */
    private String nombreclinica, idclinicas, latitud, longitud;
    private AutoResizeTextView titulo;
    private TextView direccion, telefono, horario, labeldireccion, labeltelefono, labelhorario;
    private View rootView;

    private GoogleMap map = null;

    /**
     * Fetched again from ssp before each use, passing the current instance in.
     */
    private SecurePreferences shared;

    private SecureSharedPreferences ssp = new SecureSharedPreferences();

    private JSONArray arrDatos;
    /**
     * The reply's "result" value; only "ok" and "nok" are acted on, and any other value leaves
     * everything unchanged.
     */
    private String jsonResult = null;
    /**
     * Raw reply body, written by the background callback and read by the post-execute callback; an
     * empty string marks a failed request.
     */
    private String responseJson;
    private JSONObject jsonClinica;

    private Button btnRuta, btnSedes;

    Typeface typeface, typeface_300;

    private SupportMapFragment mSupportMapFragment;

    /**
     * Client code, stored in preferences as a string and parsed to int by muestraDatos.
     */
    private int CodCli;
    
    private View.OnClickListener rutaListener, sedesListener;

    @Override
    public void onStart() {
        super.onStart();

        // Refresh only after a return from background; a first display relies on what is already
        // stored.
        if (DashboardActivity.fromBackground) {
            getDatos();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.miclinica_fragment, container, false);

        // Fonts must exist before setFields, which applies them to the views it looks up.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "Museo100-Regular.otf");
        typeface_300 = Typeface.createFromAsset(getActivity().getAssets(), "Museo300-Regular.otf");

        // setFields must run first, because setListeners and muestraDatos dereference the view
        // fields it assigns.
        setFields();
        setListeners();

        // Fills latitud and longitud now, so they are normally set by the time the asynchronous
        // map callback reads them.
        muestraDatos();

        // If no map fragment is found in the child manager, a new one is created and committed
        // into the map container.
        mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mSupportMapFragment == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            mSupportMapFragment = SupportMapFragment.newInstance();
            transaction.replace(R.id.map, mSupportMapFragment).commit();
        }

        if (mSupportMapFragment != null) {
            mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        // Gestures are enabled and the Maps SDK initialized before the camera is
                        // moved.
                        googleMap.getUiSettings().setAllGesturesEnabled(true);
                        MapsInitializer.initialize(getActivity());

                        // The coordinates are stored as strings and parsed here. If muestraDatos
                        // threw before setting them, they are still null and the map keeps no
                        // place.
                        if (latitud == null || longitud == null)
                            return;
                        // The string coordinates are parsed to doubles, e.g. "40.41" and "-3.70"
                        // become a LatLng at 40.41, -3.70, and the camera animates there at zoom
                        // 16.
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud))).zoom(16).build()));
                        // The marker goes at the same point, titled with the clinic name taken
                        // from the same stored record.
                        googleMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud))).title(nombreclinica));
                    }
                }
            });
        }

        return rootView;

    }

    /**
     * Runs one MVAsyncTask: the background callback posts the client code, clinic id and token and
     * keeps the reply in responseJson, and the post-execute callback parses it and updates
     * preferences and the screen.
     */
    private void getDatos() {

        MVAsyncTask asyncTask = new MVAsyncTask(getActivity());
        asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {

            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask asyncTask) {
                // Nada
            }

            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask asyncTask) {
                // The fragment may be detached by the time the request ends; without an activity,
                // no dialog or preference access is possible.
                if (getActivity() == null)
                    return;

                // Null or empty means the request failed or threw; the stored data is left as it
                // was and only a dialog is shown.
                if (responseJson == null || responseJson.equals("")) {
                    // No hay conexion, se muestra un mensaje y se sale
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("La conexión a internet parece estar desactivada")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Nada
                                }
                            }).show();
                } else {
                    try {
                        // Creamos un objeto JSONObject para acceder a los elementos del
                        // objeto json

                        mainJson = new JSONObject(responseJson);

                        // A missing key throws JSONException, caught below, so nothing is saved.
                        jsonResult = mainJson.getString("result");

                        if (jsonResult.equals("ok")) {
                            // Server reply. Prepare objects

                            JSONObject datosClinica = mainJson.getJSONObject("datosClinica");
                            JSONObject datosCliente = mainJson.getJSONObject("datosCliente");

                            JSONArray datosMascotas = mainJson.getJSONArray("datosMascotas");
                            JSONArray datosSedes = mainJson.getJSONArray("datosSedes");
                            JSONArray datosCitas = mainJson.getJSONArray("datosCitas");
                            JSONArray datosTratamientos = mainJson.getJSONArray("datosTratamientos");
                            JSONArray datosNoticias = mainJson.getJSONArray("datosNoticias");
                            JSONArray datosConsejos = mainJson.getJSONArray("datosConsejos");
                            JSONArray datosCuriosidades = mainJson.getJSONArray("datosCuriosidades");

                            // The pet total arrives as a string and is parsed to int before being
                            // stored.
                            int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));
                            int totalBadges = 0;

                            // The fields are updated so the next refresh sends the server's
                            // current values.
                            CodCli = Integer.parseInt(datosCliente.getString("CodCli"));
                            idclinicas = datosCliente.getString("idclinicas");

                            // Edits stay pending until commit, so an exception in the following
                            // getString calls discards all of them.
                            SecurePreferences.Editor editor = shared.edit();

                            editor.putString("idclinicas", datosCliente.getString("idclinicas"));
                            editor.putString("CodCli", datosCliente.getString("CodCli"));

                            editor.putString("usuario", datosCliente.getString("Usuario"));
                            editor.putString("imagenClinica", datosClinica.getString("imagenApp"));

                            // Rewrites the current notification setting, defaulting to true, so
                            // the key exists after the first refresh without overriding a user
                            // choice.
                            editor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));

                            editor.putInt("totalMascotas", totalMascotas);

                            // Each section is stored as a JSON string; muestraDatos reads
                            // datosClinica and datosSedes back from these.
                            editor.putString("datosCliente", datosCliente.toString());
                            editor.putString("datosClinica", datosClinica.toString());
                            editor.putString("datosSedes", datosSedes.toString());
                            editor.putString("datosMascotas", datosMascotas.toString());
                            editor.putString("datosCitas", datosCitas.toString());
                            editor.putString("datosTratamientos", datosTratamientos.toString());
                            editor.putString("datosNoticias", datosNoticias.toString());
                            editor.putString("datosConsejos", datosConsejos.toString());
                            editor.putString("datosCuriosidades", datosCuriosidades.toString());

                            //obtenemos totalBadges
                            try {
                                // Sums every pet's Badges, e.g. 2, 0 and 3 give 5; if a pet lacks
                                // the key, the loop stops and the sum so far is used.
                                for (int i = 0; i < datosMascotas.length(); i++) {
                                    JSONObject jsonMascota = datosMascotas.getJSONObject(i);
                                    totalBadges = totalBadges + jsonMascota.getInt("Badges");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Shows the total as the launcher icon badge.
                            ShortcutBadger.with(getActivity()).count(totalBadges);

                            editor.putInt("totalBadges", totalBadges);

                            // commit writes synchronously, so muestraDatos reads the new values
                            // just below.
                            editor.commit();

                            // Update UI

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    muestraDatos();
                                }
                            });


                        } else if (jsonResult.equals("nok")) {
                            // El servidor indica error, mostramos un mensaje
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Mi Veterinario")
                                    .setMessage("Error de conexión")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Nada
                                        }
                                    }).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask asyncTask) {

                try {
                    // Creo juego de parametros e invoco JsonParser

                    List<NameValuePair> params = new ArrayList<NameValuePair>(2);

                    // CodCli and idclinicas come from the fields set by muestraDatos or by the
                    // previous refresh.
                    params.add(new BasicNameValuePair("CodCli", String
                            .valueOf(CodCli)));
                    params.add(new BasicNameValuePair("idclinicas", idclinicas));

                    // A missing token is sent as an empty string.
                    shared = ssp.getSharedPreferences(shared, getActivity());
                    params.add(new BasicNameValuePair("token", shared.getString("token", "")));

                    // Parsear informacion en formato JSON

                    responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL, params);

                } catch (Exception e) {
                    // Any failure becomes an empty reply, which the post-execute callback reports
                    // as no connection.
                    responseJson = "";
                    e.printStackTrace();

                }
            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask asyncTask) {
            }
        });

        asyncTask.execute();

    }

    /**
     * Reloads the identifiers from preferences and fills the screen from the stored clinic and
     * site JSON; a missing key or unparsable string stops at the JSONException catch, leaving
     * later fields with their earlier values.
     */
    private void muestraDatos() {

        shared = ssp.getSharedPreferences(shared, getActivity());
        idclinicas = shared.getString("idclinicas", "");
        // CodCli is stored as a string, so it is parsed to int here.
        CodCli = Integer.parseInt(shared.getString("CodCli",""));

        // Datos de la clinica

        try {
            JSONObject jsonClinica = new JSONObject(shared.getString(
                    "datosClinica", ""));

            titulo.setText(jsonClinica.getString("Nombre"));
            direccion.setText(jsonClinica.getString("Direccion"));
            horario.setText(jsonClinica.getString("Horario"));
            telefono.setText(jsonClinica.getString("telefono"));
            // The coordinates are read after the text fields, so a missing earlier key leaves them
            // unset.
            latitud = jsonClinica.getString("Latitud");
            longitud = jsonClinica.getString("Longitud");

            nombreclinica = jsonClinica.getString("Nombre");
            
            JSONArray jsonSedes = new JSONArray(shared.getString(
                    "datosSedes", ""));

            // Exactly one site with an empty alias hides the button; one site with an alias keeps
            // the current visibility; zero or several sites, e.g. two, make it visible.
            if (jsonSedes.length() == 1) {

        		// Si la clinica no tiene alias, ocultamos el boton de sedes
        		JSONObject jsonSede;

        		try {
        			jsonSede = (JSONObject) jsonSedes.get(0);

        			String alias = jsonSede.getString("Alias");

                    if (alias.equals(""))
                        btnSedes.setVisibility(View.GONE);

        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        		
            } else {
            	
            	// Si no tiene exactamente 1 sede, mostramos el boton
            	btnSedes.setVisibility(View.VISIBLE);
            	
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds the view fields from rootView and applies the fonts: Museo100 for the title, labels
     * and buttons, Museo300 for the values. It needs rootView inflated and both typefaces created.
     */
    private void setFields() {

        titulo = (AutoResizeTextView) rootView.findViewById(R.id.titulo);
        direccion = (TextView) rootView.findViewById(R.id.direccion);
        horario = (TextView) rootView.findViewById(R.id.horario);
        telefono = (TextView) rootView.findViewById(R.id.telefono);
        labeldireccion = (TextView) rootView.findViewById(R.id.labeldireccion);
        labelhorario = (TextView) rootView.findViewById(R.id.labelhorario);
        labeltelefono = (TextView) rootView.findViewById(R.id.labeltelefono);

        btnRuta = (Button) rootView.findViewById(R.id.btnRuta);
        btnSedes = (Button) rootView.findViewById(R.id.btnSedes);

        titulo.setTypeface(typeface);
        direccion.setTypeface(typeface_300);
        telefono.setTypeface(typeface_300);
        horario.setTypeface(typeface_300);
        labeldireccion.setTypeface(typeface);
        labeltelefono.setTypeface(typeface);
        labelhorario.setTypeface(typeface);

        btnRuta.setTypeface(typeface);
        btnSedes.setTypeface(typeface);

    }

    /**
     * Wires taps: the phone starts a call, the address and route button open a map search, and the
     * sites button shows the site list.
     */
    private void setListeners() {

        // Llamada telefonica
        telefono.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A plus sign is prefixed to the trimmed text, e.g. "34911222333" dials
                // "tel:+34911222333"; ACTION_CALL places the call directly and needs the
                // CALL_PHONE permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+" + telefono.getText().toString().trim()));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);

            }
        });

        // Mapa con ruta

        rutaListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The raw address text is the search query, so the map app locates it by name
                // rather than coordinates.
                Intent actionMap = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + direccion.getText().toString()));
                actionMap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(actionMap);

            }
        };

        // The address text and the route button share one handler.
        direccion.setOnClickListener(rutaListener);
        btnRuta.setOnClickListener(rutaListener);

        // Otras sedes

        sedesListener = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The site list replaces this fragment through the dashboard.
                SedesListadoFragment fragment = new SedesListadoFragment();
                switchFragment(fragment);
            }
        };

        btnSedes.setOnClickListener(sedesListener);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop(){
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        // Removes the map fragment from the activity's manager when this view is destroyed, so a
        // recreated view starts without the old map.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment mapFragment = fm.findFragmentById(R.id.map);
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(mapFragment);
        ft.commit();

    }

    /*
     * Cambiamos el contenido del Fragment por el elegido
     * @param fragment
     */
    private void switchFragment(Fragment fragment) {
        // When detached there is no host to switch content in.
        if (getActivity() == null)
            return;

        // Only a DashboardActivity host can switch content; with any other host the tap does
        // nothing.
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboard = (DashboardActivity) getActivity();
            dashboard.switchContent(fragment, false, true);
        }
    }

}
