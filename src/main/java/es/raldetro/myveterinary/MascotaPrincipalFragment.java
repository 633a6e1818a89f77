/*
 * Shows the home screen for one of the client's pets: a spinner to pick the pet, its photo, and
 * buttons with count badges that open detail screens. getDatos pulls the client's whole data set
 * from the server into encrypted preferences. muestraDatos then rebuilds the screen from those
 * preferences, while switchMascota and getBadges redraw from the parsed pet array and the local
 * notes database. onCreateView must call setFields, muestraDatos and setListeners in that order,
 * and onStart decides whether to refresh from the server and whether to re-register the push
 * token. Tapping a pet with no photo opens the camera or gallery; onActivityResult then scales and
 * rotates the picture and hands it to subeImagen, which uploads it and patches the stored pet
 * array.
 */
package es.raldetro.myveterinary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.securepreferences.SecurePreferences;
import com.squareup.picasso.Picasso;

import es.raldetro.config.Config;
import es.raldetro.util.Base64;
import es.raldetro.util.MVAsyncTask;
import es.raldetro.util.MVJSONHelper;
import es.raldetro.util.NotasDBAdapter;
import es.raldetro.util.SecureSharedPreferences;
import es.raldetro.util.UICircularImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the selected pet's state in fields shared by the UI callbacks and the background tasks.
 * indexMascota, CodigoAnimal, mascotaActual and arrMascotas must point at the same pet, and
 * muestraDatos and switchMascota both set them together.
 */
public class MascotaPrincipalFragment extends Fragment {

    /**
     * Inflated layout; setFields looks up every view from it, so it must be assigned before
     * setFields runs.
     */
    private View rootView;

    // Vistas del fragment
    private Spinner spinnerMascota;
    /**
     * Round photo view that Picasso fills from imgMascota and onActivityResult fills with the
     * local preview.
     */
    private UICircularImage imagenMascota;

    private Button btnInfo;
    private Button btnCitas;
    private Button btnRecordatorios;
    private Button btnConsejos;
    private Button btnNoticias;
    private Button btnCuriosidades;
    private Button btnNotas;

    /**
     * Count labels over the buttons. getBadges shows a number when the count is above zero and
     * otherwise clears and hides the label. Their text is also passed on as the "badge" argument
     * of the screen that is opened.
     */
    private TextView badgeCitas;
    private TextView badgeRecordatorios;
    private TextView badgeNoticias;
    private TextView badgeConsejos;
    private TextView badgeCuriosidades;
    private TextView badgeNotas;

    private String jsonResult;                                          // Resultado ("ok"/"nok") que devuelve el JSON
    private JSONArray arrMascotas = null;                               // Array JSON de los datos de mascotas
    private JSONObject mascotaActual = null;                            // Mascota seleccionada por defecto
    /**
     * The "datos_badges" object of the current pet, read by getBadges.
     */
    private JSONObject jsonBadges;
    private AdapterView.OnItemSelectedListener spinnerListener;         // Listener del Spinner
    private View.OnClickListener btnListener;                           // Listener de los botones
    int CodigoAnimal;                                                   // Id de la mascota
    private int CodCli;                                                 // Id del cliente
    private String idclinicas;                                          // Id de la clínica

    /**
     * Full URL of the current pet's photo: Config.MASCOTA_IMAGEN_URL followed by the image name,
     * or by "subir_foto.png" when the pet has none.
     */
    String imgMascota;
    /**
     * Pet names for the spinner, in the same order as arrMascotas, so a spinner position is also
     * an index into that array.
     */
    String[] arrNombres;

    // Variables de las notas
    private NotasDBAdapter mDbHelper;

    /**
     * Position of the selected pet in arrMascotas and in the spinner; it also picks the name sent
     * to the opened screens.
     */
    private int indexMascota;
    /**
     * Pet count read from preferences; it sets the size of arrNombres.
     */
    private int totalMascotas;
    /**
     * Sum of badges over all pets, as stored by getDatos; it is handed on to each opened screen.
     */
    private int totalBadges;
    
    // Variables Typeface
    Typeface typeface;

    // Control de back stack
    private Boolean addToBackStack = true;

    // Indica si se viene de una notificación
    private int notificacion;

    private View zonaSuperior;

    /**
     * Encrypted preference store. muestraDatos first obtains it during onCreateView, and onStart
     * reads it afterwards because onStart runs after onCreateView.
     */
    private SecurePreferences shared;
    /**
     * Raw server answer. It is set to an empty string when the request throws, so the post-execute
     * step shows the connection alert.
     */
    private String responseJson;
    private JSONObject mainJson;
    /**
     * Helper that returns the preference store; each reader passes the current shared field in and
     * stores the result back in it.
     */
    private SecureSharedPreferences ssp = new SecureSharedPreferences();

    /**
     * Newest push token from Firebase, sent by actualizaToken.
     */
    private String regid;
    /**
     * Token stored before the refresh, captured by getRegId so the server receives both the old
     * and the new value.
     */
    private String tokenold;

    /**
     * Photo source dialog, kept in a field so its own item listener can dismiss it.
     */
    private AlertDialog seleccionaFoto;

    private Boolean fromImage;
    /**
     * Output file URI given to the camera, read back in onActivityResult for request code 100.
     */
    Uri imageUri;
    /**
     * True when the pet shown at creation had no photo; setListeners reads it to decide whether
     * the photo accepts taps.
     */
    private Boolean imagen_null = false;
    /**
     * Full-size picture chosen by the user; subeImagen scales it for upload and then recycles it,
     * leaving the field null.
     */
    Bitmap bm;
    /**
     * Degrees taken from the picture's EXIF orientation (0, 90, 180 or 270). scale applies them to
     * both the preview and the upload.
     */
    private int rotate;

    /**
     * Sobreescribimos el método onStart()
     */
    @Override
    public void onStart() {

        super.onStart();

        // Stored app version; it is null on first run and differs from Config.VERSION after an
        // update.
        String versionPrefs = shared.getString("version", null);
        // A value of 1 means the screen was opened from a notification, which forces a reload and
        // makes muestraDatos take the pet index from the arguments.
        notificacion = getArguments().getInt("notificacion");

        // Recargamos desde el servidor si venimos de segundo plano, de una notificación o hay una versión nueva
        if(DashboardActivity.fromBackground 
                || notificacion == 1
                || versionPrefs == null
                || !versionPrefs.equals(Config.VERSION)) {

            // The new version is saved first, so this branch runs once per update; getRegId then
            // re-registers the push token while the old one is still readable.
            if (versionPrefs == null || !versionPrefs.equals(Config.VERSION)) {
                SecurePreferences.Editor editor = shared.edit();
                editor.putString("version", Config.VERSION);
                editor.commit();
                /*Actualiza el push id de la app en el servidor en cada actualización de version de la app*/
                getRegId();
            }
            // Cargamos los datos desde el server
            getDatos();
        }
    }

    /**
     * Sobreescribimos el método onCreateView()
     * Infla el fragment y carga los elementos de navegación
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.mascotaprincipal_fragment, container, false);

        // Inicializamos la tipografía
        typeface = Typeface.createFromAsset(getActivity().getAssets(),  "Museo300-Regular.otf");

        // Obtenemos parámetro que indica si viene de notificación
        notificacion = getArguments().getInt("notificacion");

        // The views must be bound before setListeners and muestraDatos use them, and muestraDatos
        // must set imagen_null before setListeners reads it.
        setFields();
        muestraDatos();
        setListeners();

        return rootView;
    }

    /*********************************************************************************************/
    /**
     * Carga los datos del servidor
     */
    private void getDatos() {

        // Runs the request through MVAsyncTask: the network call happens in the do-in-background
        // callback, and parsing and storing happen in the post-execute callback.
        MVAsyncTask task = new MVAsyncTask(getActivity());
        task.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask theTask) {

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask theTask) {

                try{
                    // Sends the client id, clinic id and stored push token; on success the server
                    // answers with every data block of the client.
                    List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("CodCli", String.valueOf(CodCli)));
                    nameValuePairs.add(new BasicNameValuePair("idclinicas", idclinicas));
                    // Reloads the preference store before reading the token from it.
                    shared = ssp.getSharedPreferences(shared, getActivity());
                    nameValuePairs.add(new BasicNameValuePair("token", shared.getString("token", "")));
                    responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL, nameValuePairs);
                }
                catch(Exception e){
                    // An empty answer is what the post-execute step treats as no connection.
                    responseJson = "";
                    e.printStackTrace();
                }

            }

            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask theTask) {
                // The fragment may have been detached while the request ran; without an activity
                // no dialog can be shown and no preferences can be written.
                if (getActivity() == null)
                    return;
                
                if (responseJson == null || responseJson.equals("")){
                    new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("La conexión a internet parece estar desactivada")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show(); 
                } else {
                    try{
                        /** Cogemos el JSON y obtenemos cada elemento por separado */

                        mainJson = new JSONObject(responseJson);
                        // "ok" carries all data blocks and "nok" only shows an error; any other
                        // value is ignored.
                        jsonResult = mainJson.getString("result");
                        if (jsonResult.equals("ok")) {

                            // Every block is read before anything is written, so a missing block
                            // throws JSONException, caught below, and nothing from this answer is
                            // stored.
                            JSONObject cliente = mainJson.getJSONObject("datosCliente");
                            JSONObject clinica = mainJson.getJSONObject("datosClinica");
                            JSONArray sedes = mainJson.getJSONArray("datosSedes");
                            JSONArray mascotas = mainJson.getJSONArray("datosMascotas");
                            JSONArray citas = mainJson.getJSONArray("datosCitas");
                            JSONArray tratamientos = mainJson.getJSONArray("datosTratamientos");
                            JSONArray noticias = mainJson.getJSONArray("datosNoticias");
                            JSONArray consejos = mainJson.getJSONArray("datosConsejos");
                            JSONArray curiosidades = mainJson.getJSONArray("datosCuriosidades");
                            // This local hides the totalMascotas field; the field only changes
                            // when muestraDatos reads preferences again.
                            int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));
                            CodCli = Integer.parseInt(cliente.getString("CodCli"));
                            idclinicas = cliente.getString("idclinicas");

                            // All values go into one editor and are written together at the commit
                            // below.
                            SecurePreferences.Editor editor = shared.edit();

                            // Introducimos en las preferencias datos necesarios para el funcionamiento de la app
                            editor.putString("idclinicas", cliente.getString("idclinicas"));
                            editor.putString("CodCli", cliente.getString("CodCli"));
                            editor.putString("usuario", cliente.getString("Usuario"));
                            editor.putString("imagenClinica", clinica.getString("imagenApp"));
                            // The notifications choice stored by the user is kept.
                            editor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));
                            editor.putInt("totalMascotas", totalMascotas);
                            
                            // Convertimos los arrays recibidos en formato json para guardarlos en las preferencias
                            editor.putString("datosCliente", cliente.toString());
                            editor.putString("datosClinica", clinica.toString());
                            editor.putString("datosMascotas", mascotas.toString());
                            editor.putString("datosCitas", citas.toString());
                            editor.putString("datosTratamientos", tratamientos.toString());
                            editor.putString("datosNoticias", noticias.toString());
                            editor.putString("datosConsejos", consejos.toString());
                            editor.putString("datosCuriosidades", curiosidades.toString());

                            // Total of the per-pet "Badges" values, e.g. pets with 2 and 3 give 5.
                            // If one pet lacks the key, the loop stops there and the sum counted
                            // so far is kept.
                            int sumaBadges = 0;
                            try {

                                // Sumamos el total de badges de todas las mascotas
                                for (int i=0;i<mascotas.length();i++) {
                                   JSONObject mascota = mascotas.getJSONObject(i);
                                   sumaBadges += mascota.getInt("Badges");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Actualizamos el total de badges
                            ShortcutBadger.with(getActivity()).count(sumaBadges);
                            // The same total goes to the launcher icon above and to preferences
                            // for the detail screens.
                            editor.putInt("totalBadges", sumaBadges);

                            // The commit must come before muestraDatos, which reads everything
                            // back from preferences.
                            editor.commit();
                            // muestraDatos rebuilds the spinner, photo and badges from the data
                            // just committed.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Refrescamos la vista con los datos nuevos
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
                                }).show(); 
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask theTask) {

            }
        });
        task.execute();
    }

    /**
     * Muestra los datos guardados en las preferencias
     */
    private void muestraDatos() {

        // Reads only from preferences, so it shows the last saved data set without the network; it
        // also serves as the refresh step after getDatos.
        shared = ssp.getSharedPreferences(shared,getActivity());
        String datosMascotas = shared.getString("datosMascotas", null);
        // The "0" default gives zero pets before the first successful download.
        totalMascotas = Integer.parseInt(shared.getString("totalMascotas", "0"));
        
        // Si venimos de una notificación, la mascota viene en los argumentos
        if(notificacion == 1) {
            // A notification names the pet to show; otherwise the last selection saved by
            // switchMascota is used.
            indexMascota = getArguments().getInt("indexMascota");
        } else {
            indexMascota = Integer.parseInt(shared.getString("indexMascota", "0"));
        }

        // Cogemos el id de la clínica y el cliente
        idclinicas = shared.getString("idclinicas", "");
        // Needs CodCli already stored as a number, because parseInt throws on the empty default.
        CodCli = Integer.parseInt(shared.getString("CodCli", ""));
        totalBadges = shared.getInt("totalBadges", 0);
        
        // Without stored pets, the pet fields keep whatever values they already had.
        if(datosMascotas != null) {

            try {

                arrMascotas = new JSONArray(datosMascotas);
                // indexMascota must lie within the array; an index out of range throws
                // JSONException and skips the rest of this block.
                mascotaActual = arrMascotas.getJSONObject(indexMascota);

                // Obtenemos la imagen y el id de la mascota
                if (mascotaActual.getString("Imagen") == null 
                        || mascotaActual.getString("Imagen").isEmpty() 
                        || mascotaActual.getString("Imagen").equals("null")
                        || mascotaActual.getString("Imagen").equals("")) {
                    // Example: an "Imagen" of "" or "null" gives Config.MASCOTA_IMAGEN_URL +
                    // "subir_foto.png" and marks the pet as having no photo.
                    imgMascota = Config.MASCOTA_IMAGEN_URL + "subir_foto.png";
                    imagen_null = true;
                } else {
                    imgMascota = Config.MASCOTA_IMAGEN_URL + mascotaActual.getString("Imagen");
                    imagen_null = false;
                }

                CodigoAnimal = mascotaActual.getInt("CodigoAnimal");

                // Guardamos el id de la mascota
                SecurePreferences.Editor edit = shared.edit();
                // The pet id is saved so other screens can read which pet is current.
                edit.putInt("CodigoAnimal", CodigoAnimal);
                edit.commit();

                // Creamos un array con los nombres de las mascotas
                arrNombres = new String[totalMascotas];
                // Names are read for the first totalMascotas pets only, so that count must not
                // exceed the array length; if it does, getJSONObject throws and the catch below
                // leaves arrNombres only partly filled.
                for (int i = 0; i < totalMascotas; i++) {
                    arrNombres[i] = arrMascotas.getJSONObject(i).getString("Nombre");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Badges follow mascotaActual, so they are drawn only after the pet has been chosen.
        getBadges();

        // Cargamos la imagen de la mascota
        Picasso.with(getActivity()).load(imgMascota).placeholder(R.drawable.ic_subirfoto).into(imagenMascota);

        // Creamos el adaptador del Spinner cargándole el array de nombres de mascotas
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arrNombres);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting a new adapter resets the spinner, so the saved pet is selected again right
        // after.
        spinnerMascota.setAdapter(adapter);
        
        // Seleccionamos el índice de la mascota por defecto
        spinnerMascota.setSelection(indexMascota);
    }

    /**
     * Inicializa los elementos del fragment
     */
    private void setFields() {

        // Each lookup expects the id to exist in mascotaprincipal_fragment; a missing one leaves
        // the field null for the later calls that use it.
        spinnerMascota = (Spinner)rootView.findViewById(R.id.spinnerMascota);
        imagenMascota = (UICircularImage)rootView.findViewById(R.id.imagenMascota);

        btnInfo = (Button)rootView.findViewById(R.id.btnInfo);
        btnCitas = (Button)rootView.findViewById(R.id.btnCitas);
        btnRecordatorios = (Button)rootView.findViewById(R.id.btnRecordatorios);
        btnConsejos = (Button)rootView.findViewById(R.id.btnConsejos);
        btnNoticias = (Button)rootView.findViewById(R.id.btnNoticias);
        btnCuriosidades = (Button)rootView.findViewById(R.id.btnCuriosidades);
        btnNotas = (Button)rootView.findViewById(R.id.btnNotas);

        badgeCitas = (TextView)rootView.findViewById(R.id.badgeCitas);
        badgeRecordatorios = (TextView)rootView.findViewById(R.id.badgeRecordatorios);
        badgeNoticias = (TextView)rootView.findViewById(R.id.badgeNoticias);
        badgeConsejos = (TextView)rootView.findViewById(R.id.badgeConsejos);
        badgeCuriosidades = (TextView)rootView.findViewById(R.id.badgeCuriosidades);
        badgeNotas = (TextView)rootView.findViewById(R.id.badgeNotas);

        // Añadimos la tipografía
        btnInfo.setTypeface(typeface);
        // typeface is created in onCreateView before setFields runs, so it is ready here.
        btnCitas.setTypeface(typeface);
        btnRecordatorios.setTypeface(typeface);
        btnConsejos.setTypeface(typeface);
        btnNoticias.setTypeface(typeface);
        btnCuriosidades.setTypeface(typeface);
        badgeNotas.setTypeface(typeface);
    }

    /**
     * Añade los listener a los elementos del fragment
     */
    private void setListeners() {

        /*********************************************************************
         * Creamos y seteamos el Listener a los elementos de la vista
         ********************************************************************/
        spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner picks go to switchMascota, which changes the shown pet and saves the
                // choice.
                switchMascota(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        spinnerMascota.setOnItemSelectedListener(spinnerListener);

        // One listener serves all seven buttons and tells them apart by view id.
        btnListener = new View.OnClickListener() {

            // Fragment por defecto
            Fragment fragment = null;
            // fragment and bundle belong to the listener and are created once, then reused on
            // every click, so keys put by an earlier click are still in the bundle on the next
            // one.
            Bundle bundle = new Bundle();

            @Override
            public void onClick(View v) {

                // Reset on each click; only the notes button turns it off.
                addToBackStack = true;

                // Añadimos al Bundle el id de la mascota y el nombre
                bundle.putInt("CodigoAnimal",CodigoAnimal);
                // arrNombres and indexMascota come from the last muestraDatos or switchMascota, so
                // the name matches the pet shown.
                bundle.putString("NombreMascota", arrNombres[indexMascota]);
                bundle.putInt("totalBadges", totalBadges);

                // Comprobamos que botón se ha pulsado y cargamos su respectivo fragment
                switch (v.getId()) {
                    case R.id.btnInfo:
                        bundle.putInt("indexMascota", indexMascota);
                        fragment = new MascotaInformacionFragment();
                        break;
                    // Citas and recordatorios share one screen class. "tipo" picks the list, and
                    // "badge" passes the label's text, which is "" when the label is hidden.
                    case R.id.btnCitas:
                        bundle.putString("tipo", "citas");
                        bundle.putString("badge", badgeCitas.getText().toString());
                        fragment = new MascotaCitasRecordatoriosFragment();
                        break;
                    case R.id.btnRecordatorios:
                        bundle.putString("tipo", "recordatorios");
                        bundle.putString("badge", badgeRecordatorios.getText().toString());
                        fragment = new MascotaCitasRecordatoriosFragment();
                        break;
                    // Consejos, noticias and curiosidades share MascotaNoticiasFragment and are
                    // told apart by "tipo" in the same way.
                    case R.id.btnConsejos:
                        bundle.putString("tipo", "consejos");
                        bundle.putString("badge", badgeConsejos.getText().toString());
                        fragment = new MascotaNoticiasFragment();
                        break;
                    case R.id.btnNoticias:
                        bundle.putString("tipo", "noticias");
                        bundle.putString("badge", badgeNoticias.getText().toString());
                        fragment = new MascotaNoticiasFragment();
                        break;
                    case R.id.btnCuriosidades:
                        bundle.putString("tipo", "curiosidades");
                        bundle.putString("badge", badgeCuriosidades.getText().toString());
                        fragment = new MascotaNoticiasFragment();
                        break;
                    // The notes screen receives "fromAnimal" set to 1; the CodigoAnimal already in
                    // the bundle says which pet's notes to list.
                    case R.id.btnNotas:
                        addToBackStack = false; // Las notas no se añaden al back stack
                        bundle.putInt("fromAnimal", 1); // Añadimos un parámetro para saber que el origen es desde el animal
                        fragment = new NotasListadoFragment();
                    default:
                        break;
                }

                // Comprobamos que se ha pulsado un botón
                if(fragment != null) {
                    // Insertamos los datos al fragment y cargamos el contenido
                    fragment.setArguments(bundle);
                    // The bundle becomes the new screen's arguments, and switchFragment hands the
                    // screen to the dashboard.
                    switchFragment(fragment, addToBackStack);
                }
            }
        };
        btnInfo.setOnClickListener(btnListener);
        btnCitas.setOnClickListener(btnListener);
        btnRecordatorios.setOnClickListener(btnListener);
        btnConsejos.setOnClickListener(btnListener);
        btnNoticias.setOnClickListener(btnListener);
        btnCuriosidades.setOnClickListener(btnListener);
        btnNotas.setOnClickListener(btnListener);

        // imagen_null was set by muestraDatos for the pet shown first. The tap-to-upload dialog is
        // only attached when that pet has no photo.
        if(imagen_null){
            // Item 0 of the dialog starts the camera and item 1 opens the gallery.
            imagenMascota.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CharSequence fotos[] = new CharSequence[] {getResources().getString(R.string.realizar_foto), getResources().getString(R.string.seleccionar_foto)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setSingleChoiceItems(fotos, -1 , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    realizarFoto();
                                    break;
                                case 1:
                                    seleccionarFoto();
                                    break;
                            }
                            // The dialog closes right after a choice, so a single tap both picks
                            // and confirms.
                            seleccionaFoto.dismiss();
                        }
                    });
                    // The dialog is stored before it is shown so the item listener can reach it
                    // through seleccionaFoto.
                    seleccionaFoto = builder.create();
                    seleccionaFoto.show();
                }
            });
        }
    }

    /**
     * Refreshes the six badges of mascotaActual: five come from its "datos_badges" counters and
     * the notes badge from the local notes database.
     */
    private void getBadges() {
        try {
            jsonBadges = mascotaActual.getJSONObject("datos_badges");
            // Example: badgecitas 3 shows "3", while 0 clears the text and hides the label;
            // INVISIBLE keeps the label's space, so the layout does not shift.
            if (jsonBadges.getInt("badgecitas") > 0) {
               badgeCitas.setText(String.valueOf(jsonBadges.getInt("badgecitas")));
               badgeCitas.setVisibility(View.VISIBLE);
            } else {
                badgeCitas.setText("");
                badgeCitas.setVisibility(View.INVISIBLE);
            }

            // The recordatorios, noticias, consejos and curiosidades counters below follow the
            // same rule.
            if (jsonBadges.getInt("badgerecordatorios") > 0) {
               badgeRecordatorios.setText(String.valueOf(jsonBadges.getInt("badgerecordatorios")));
               badgeRecordatorios.setVisibility(View.VISIBLE);
            } else {
                badgeRecordatorios.setText("");
                badgeRecordatorios.setVisibility(View.INVISIBLE);
            }

            if (jsonBadges.getInt("badgenoticias") > 0) {
               badgeNoticias.setText(String.valueOf(jsonBadges.getInt("badgenoticias")));
               badgeNoticias.setVisibility(View.VISIBLE);
            } else {
                badgeNoticias.setText("");
                badgeNoticias.setVisibility(View.INVISIBLE);
            }

            if (jsonBadges.getInt("badgeconsejos") > 0) {
               badgeConsejos.setText(String.valueOf(jsonBadges.getInt("badgeconsejos")));
               badgeConsejos.setVisibility(View.VISIBLE);
            } else {
                badgeConsejos.setText("");
                badgeConsejos.setVisibility(View.INVISIBLE);
            }

            if (jsonBadges.getInt("badgecuriosidades") > 0) {
               badgeCuriosidades.setText(String.valueOf(jsonBadges.getInt("badgecuriosidades")));
               badgeCuriosidades.setVisibility(View.VISIBLE);
            } else {
                badgeCuriosidades.setText("");
                badgeCuriosidades.setVisibility(View.INVISIBLE);
            }

            // Obtenemos la base de datos de notas y comprobamos cuantas notas hay del animal
            mDbHelper = new NotasDBAdapter(getActivity());
            mDbHelper.open();
            Cursor c = mDbHelper.getAllByMascota(CodigoAnimal, CodCli);
            int totalNotas = c.getCount();
            // The cursor and database are closed as soon as the count is read, since nothing else
            // here uses them.
            c.close();
            mDbHelper.close();
            if (totalNotas > 0) {
               badgeNotas.setText(String.valueOf(totalNotas));
               badgeNotas.setVisibility(View.VISIBLE);
            } else {
                badgeNotas.setText("");
                badgeNotas.setVisibility(View.INVISIBLE);
            }

        } catch (JSONException e) {
            // A missing counter key jumps here and leaves the later badges, the notes badge
            // included, as they were.
            e.printStackTrace();
        }
    }

    /**
     * Obtiene los datos de una mascota
     */
    private void switchMascota(int position) {

        // Obtenemos index y posición de la mascota seleccionada
        indexMascota = position;

        try {

            // position comes from the spinner, whose entries follow arrMascotas, so it points at
            // the same pet.
            mascotaActual = arrMascotas.getJSONObject(indexMascota);
            String imagen = mascotaActual.getString("Imagen");
            // Same fallback as in muestraDatos: an empty or "null" name gives "subir_foto.png".
            // imagen_null and the tap listener on the photo are not changed here.
            imgMascota = Config.MASCOTA_IMAGEN_URL + (imagen.isEmpty() || imagen.equals("null") ? "subir_foto.png" : imagen);
            CodigoAnimal = mascotaActual.getInt("CodigoAnimal");
            // The placeholder shows while Picasso loads the URL.
            Picasso.with(getActivity()).load(imgMascota).placeholder(R.drawable.ic_subirfoto).into(imagenMascota);
            getBadges();

            // Saving the index and id lets muestraDatos restore this pet next time and lets other
            // screens read its id.
            SecurePreferences.Editor edit = shared.edit();
            edit.putInt("indexMascota", indexMascota);
            edit.putInt("CodigoAnimal", CodigoAnimal);
            edit.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inicializa el fragment a mostrar
     * @param fragment Fragment a mostrar
     * @param addToBackStack Para controlar si debe de ser añadido al back o no (queda en la pila)
     */
    private void switchFragment(Fragment fragment, Boolean addToBackStack) {

        // Without an activity, for example after a detach, there is nowhere to show the screen.
        if(getActivity() == null)
            return;

        // Only DashboardActivity can host the new screen; other hosts ignore the request.
        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboard = (DashboardActivity) getActivity();
            dashboard.switchContent(fragment, true, addToBackStack);
        }
    }

    public void getToken(){

        // Asks Firebase for the current registration token; the answer arrives later in the
        // listener.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure nothing is stored or sent.
                        if (!task.isSuccessful()) {
                            Log.d("Token", "Fetching FCM registration token failed");
                            return;
                        }

                        // Get new FCM registration token
                        regid = task.getResult();
                        // The token is saved for later getDatos requests before the server is told
                        // about it.
                        shared.edit().putString("token", regid).commit();
                        actualizaToken();
                    }
                });
    }

    public void getRegId(){
        // The old token must be read before getToken overwrites "token" in preferences.
        tokenold = shared.getString("token", "");
        getToken();
    }

    /**
     * Llama a un servicio web para actualizar el token de la app en el servidor
     */
    public void actualizaToken() {

        // Posts the client, the clinic, the new token and the old token to
        // Config.TOKEN_ACTUALIZA_URL; the reply is ignored.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                //obtenemos los datos
                nameValuePairs.add(new BasicNameValuePair("CodCli", String.valueOf(CodCli)));
                nameValuePairs.add(new BasicNameValuePair("idclinicas", idclinicas));
                nameValuePairs.add(new BasicNameValuePair("token", regid));
                nameValuePairs.add(new BasicNameValuePair("tokenold", tokenold));
                return MVJSONHelper.getJSONFromUrl(Config.TOKEN_ACTUALIZA_URL, nameValuePairs);
            }

            protected void onPostExecute(String json) {
            }

        }.execute(null, null, null);
    }

    // Lanza la cámara para hacer una foto de la mascota
    private void realizarFoto() {
        // On a device without a camera the choice does nothing.
        if (!getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The same file name is reused, so each new shot overwrites the last one. imageUri is kept
        // because with EXTRA_OUTPUT the camera result may carry no data Intent. The camera gets
        // the file through the app's FileProvider.
        File newfile = new File(Environment.getExternalStorageDirectory(), "Pic.jpg");
        imageUri = FileProvider.getUriForFile(getActivity(), "es.raldetro.myveterinary.provider", newfile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                imageUri);
        // Request code 100 marks a camera result in onActivityResult.
        startActivityForResult(intent, 100);
    }

    private void seleccionarFoto() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 200 marks a gallery pick, whose URI arrives in the result Intent.
        startActivityForResult(intent, 200);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            Uri mURI = null;
            if (requestCode == 100) {
                // The camera result uses the saved imageUri because it may arrive without a data
                // Intent.
                mURI = imageUri;
                // notifyChange tells content observers that the file at this URI was rewritten.
                getActivity().getContentResolver().notifyChange(mURI, null);
            } else if (requestCode == 200) {
                mURI = data.getData();
            }
            try {
                // Any failure while loading the picture, reading its EXIF data or scaling it ends
                // in the toast below, and the photo stays as it was.
                bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), mURI);
                // ExifInterface reads the picture's stream, which content URIs without a file path
                // also give.
                ExifInterface exif = new ExifInterface(getActivity().getContentResolver().openInputStream(mURI));
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Example: EXIF ROTATE_90 sets rotate to 90, which scale then applies to the
                // preview and the upload; any other tag value gives 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    default:
                        rotate = 0;
                        break;
                }
                // The preview fits inside 400x300 and is shown before the upload starts.
                imagenMascota.setImageBitmap(scale(bm, 400, 300));
                subeImagen();

            } catch (Exception e) {
                Toast.makeText(getActivity(), "Fallo en la carga de la imagen",Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getActivity().getContentResolver().query(contentUri, null,
                null, null, null);
        if (cursor == null)
            return contentUri.getPath();
        else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String result = cursor.getString(index);
            cursor.close();
            return result;
        }
    }

    public static Bitmap RotateBitmap(Bitmap source, float angle)

    {

        int h = source.getHeight();

        int w = source.getWidth();

        Matrix matrix = new Matrix();

        matrix.postRotate(angle);



        matrix.setTranslate(-w / 2, -h / 2);

        matrix.postRotate(angle);

        Bitmap bMapRotate = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix,

                true);

        matrix.postTranslate(bMapRotate.getWidth() / 2, bMapRotate.getHeight() / 2);

        return bMapRotate;

    }



    public void subeImagen() {
        fromImage = true;
        // The pet shown now gets the picture, even if the spinner changes during the upload.
        final int indexSubida = indexMascota, codigoSubida = CodigoAnimal;

        MVAsyncTask task = new MVAsyncTask(getActivity());
        task.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask theTask) {

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask theTask) {

                try {

                // bm is scaled to fit inside 800x600 with the EXIF rotation, compressed to JPEG at
                // quality 100, and sent as Base64 text in the "imagen" form field.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Bitmap bmpScaled = scale(bm, 800,600);
                
                    bmpScaled.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                    byte[] array = baos.toByteArray();

                    String imagen = Base64.encodeBytes(array);

                    /** Preparamos los datos POST */
                    List<NameValuePair> postValues = new ArrayList<NameValuePair>(2);
                    postValues.add(new BasicNameValuePair("imagen", imagen));
                    // Uses the pet captured when the upload started, not the current CodigoAnimal.
                    postValues.add(new BasicNameValuePair("CodigoAnimal", String.valueOf(codigoSubida)));
                    postValues.add(new BasicNameValuePair("idclinicas", idclinicas));

                    /** Hacemos el POST */
                    String urlImage = null;
                    try {
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(Config.TARJETAS_IMAGEN_UPLOAD_URL);
                        // Form-encoded POST to Config.TARJETAS_IMAGEN_UPLOAD_URL.
                        httpPost.setEntity(new UrlEncodedFormEntity(postValues));
                        HttpResponse response = httpClient.execute(httpPost);
                        HttpEntity entity = response.getEntity();


                        /** Procesamos la respuesta */
                        urlImage = EntityUtils.toString(entity, HTTP.UTF_8);
                        // The reply is the stored image name with spaces removed; "0" means the
                        // server did not store it, so nothing local changes.
                        urlImage = urlImage.replace(" ", "");
                        if(!urlImage.equals("0")){
                            // Borramos la caché
                            deleteDirectoryTree(getActivity().getCacheDir());

                            //Obtenemos el JSONObject de la mascota, le asignamos el nuevo valor de la imagen y actualizamos el array
                            JSONObject mascota = arrMascotas.getJSONObject(indexSubida);
                            // The in-memory array is patched too, so switchMascota shows the new
                            // picture without a reload, and the saved copy lets muestraDatos show
                            // it later.
                            mascota.put("Imagen", urlImage);

                            // Actualiza las preferencias
                            SecurePreferences.Editor edit = shared.edit();
                            edit.putString("datosMascotas", arrMascotas.toString());
                            edit.apply();

                        }
                        // The full-size bitmap is released once a reply has been read, whether or
                        // not the server stored the picture.
                        bm.recycle();
                        bm = null;

                    } catch (Exception e) {
                        Log.e("Error al actualizar imagen", e.toString());
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask theTask) {

            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask theTask) {

            }
        });
        task.execute();


    }

    /**
     * Borra recursivamente un fichero o directorio
     * @param fileOrDirectory fichero o directorio a borrar
     */
    public static void deleteDirectoryTree(File fileOrDirectory) {
        // Children are deleted first because File.delete removes only empty directories; e.g.
        // cache/a/b.png goes before cache/a, and the top directory goes last.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteDirectoryTree(child);
            }
        }
        fileOrDirectory.delete();
    }

    public Bitmap scale(Bitmap src, int dstWidth, int dstHeight) {
        Matrix m = new Matrix();
        // CENTER keeps the aspect ratio and fits the picture inside the target, e.g. 4000x3000
        // into 800x600 scales by 0.2 to 800x600, while 3000x4000 scales by 0.15 to 450x600 and is
        // shifted 175 across.
        m.setRectToRect(new RectF(0, 0, src.getWidth(), src.getHeight()), new RectF(0, 0, dstWidth, dstHeight), Matrix.ScaleToFit.CENTER);
        if(rotate!=0){
            // The rotation is applied after scaling; createBitmap sizes the result to the rotated
            // bounds, so 450x600 rotated by 90 comes out 600x450.
            m.postRotate(rotate);
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }
}
