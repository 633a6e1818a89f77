/*
 * Shows the user's pets as a list built from JSON cached in secure preferences, and refreshes that
 * cache from the server. onCreateView loads the preferences and draws the cached list at once.
 * onStart then fetches fresh data when the app returns from the background or its stored version
 * differs from Config.VERSION, and swipe-to-refresh starts the same fetch on demand. A successful
 * fetch writes each data block back to preferences, sets the launcher badge and redraws the list
 * from the new cache. The fragment also sends the Firebase token to the server and starts camera
 * or gallery picks, whose result goes to the adapter for the row kept in posicion.
 */
package es.raldetro.myveterinary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.securepreferences.SecurePreferences;
import com.squareup.picasso.Picasso;

import es.raldetro.config.Config;
import es.raldetro.util.MVAsyncTask;
import es.raldetro.util.MVJSONHelper;
import es.raldetro.util.SecureSharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MascotaListadoFragment extends Fragment {

    private ListView listView;
    private MascotaListadoAdapter mAdapter;
    private ImageView ImagenClinica;
    /**
     * Secure preferences that hold the cached server data; assigned in onCreateView and again in
     * the background request, and read by the refresh, list and token methods.
     */
    private SecurePreferences shared;
    private String responseJson;
    /**
     * Pets parsed from the cached datosMascotas string; getListData reads the first totalMascotas
     * entries of it.
     */
    private JSONArray arrMascotas;
    private View rootView;
    /**
     * Pet count read from preferences; it bounds the loop in getListData, so it has to match the
     * length of arrMascotas.
     */
    private int totalMascotas;
    /**
     * Client and clinic ids, loaded from preferences in muestraDatos and replaced by the server
     * values after a fetch; both are sent with the data request and the token request.
     */
    String CodCli;
    String idclinicas;
    private SwipeRefreshLayout swipeContainer;
    private JSONObject mainJson;
    private String jsonResult;
    /**
     * New Firebase token (regid) and the one stored before it (tokenold), both sent to the server
     * so it can replace the old registration.
     */
    private String regid;
    private String tokenold;
    /**
     * Row index of the pet whose photo is being taken or picked, kept from realizarFoto or
     * seleccionarFoto until onActivityResult.
     */
    private int posicion;
    /**
     * Degrees that scale appends as a rotation; 0 means no rotation.
     */
    private int rotate;
    Bitmap bm;

    /**
     * The request code used when asking for the notification permission
     */
    final int PERMISSION_REQUEST_CODE = 112;

    /**
     * A Uri object to store the image URI
     */
    Uri imageUri;

    /**
     * Securizador de preferencias compartidas
     */
    private SecureSharedPreferences ssp = new SecureSharedPreferences();

    private boolean muestraDatos = true;

    @Override
    public void onStart() {
        super.onStart();

        // onCreateView runs before onStart, so shared is already loaded here; a missing version
        // counts as changed, so a first launch also stores the version, registers the token and
        // fetches data.
        String prevVersion = shared.getString("version",null);

        if (DashboardActivity.fromBackground || (prevVersion == null || !prevVersion.equals(Config.VERSION))) {
            if (prevVersion == null || !prevVersion.equals(Config.VERSION)) {

                // The new version is written first, so a later start without fromBackground skips
                // both the token and the data refresh.
                SecurePreferences.Editor shared_edit = shared.edit();
                shared_edit.putString("version", Config.VERSION);
                shared_edit.commit();

                // getRegId reads the old token before Firebase's new one overwrites it in
                // preferences.
                getRegId();
            }

            // Runs on both refresh paths, whether or not the version changed.
            getDatos();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are bound before muestraDatos, which fills the list, the clinic image and the
        // swipe listener.
        rootView = inflater.inflate(R.layout.mascotalistado_fragment,
                container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        ImagenClinica = (ImageView) rootView.findViewById(R.id.ImagenClinica);

        // Preferences must be loaded before muestraDatos reads the cached data.
        shared = ssp.getSharedPreferences(shared,getActivity());
        muestraDatos();

        return rootView;
    }

    public void getNotificationPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so
            // earlier versions skip the request. Any exception is swallowed so the list still
            // shows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
            }
        }catch (Exception e){
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    int ok = grantResults[0];
                }
            default:
                return;
        }
    }


    private void muestraDatos(){

        // Cached values from the last fetch; with nothing cached totalMascotas defaults to 0, so
        // the list is empty and arrMascotas is not read.
        String datosMascotas = shared.getString("datosMascotas",null);
        totalMascotas = Integer.parseInt(shared.getString("totalMascotas", "0"));
        CodCli = shared.getString("CodCli", "");
        idclinicas = shared.getString("idclinicas", "");

        // obtenemos arrays json
        if( datosMascotas != null ) {
            try {
                // A malformed cached string leaves arrMascotas as it was; the stack trace is
                // printed and drawing goes on.
                arrMascotas = new JSONArray(datosMascotas);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A fresh adapter with a fresh item list is set each time this runs, so the redraw after a
        // fetch replaces the old rows.
        mAdapter = new MascotaListadoAdapter(getActivity(), getListData(),this);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // commit writes synchronously, so the tapped index is stored before the detail
                // fragment is created.
                SecurePreferences.Editor editor = shared.edit();
                editor.putInt("indexMascota",position);
                editor.commit();

                // Send the selected index to the detail fragment
                Bundle args = new Bundle();
                args.putInt("indexMascota", position);

                Fragment mascotaPrincipal = new MascotaPrincipalFragment();
                mascotaPrincipal.setArguments(args);
                switchFragment(mascotaPrincipal);
            }
        });

        // IMAGEN CLÍNICA
        String imagenClinica = shared.getString("imagenClinica","");
        // The clinic image loads only when a name is cached; its URL is Config.IMAGEN_CLINICA_URL
        // followed by that name.
        if( !imagenClinica.equals("") ) {
            String imagenClinicaUrl = Config.IMAGEN_CLINICA_URL + shared.getString("imagenClinica","");
            Picasso.with(getActivity()).load(imagenClinicaUrl).into(ImagenClinica);
        }

        // SETUP  SWIPE TO REFRESH EVENT LISTENER
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts the same fetch as onStart; the spinner is stopped in the fetch's
                // post-execute callback.
                getDatos();
            }
        });
        // configuramos los colores
        swipeContainer.setColorSchemeResources(
                R.color.blue,
                R.color.green,
                R.color.blue,
                R.color.green );

        // shouldShowRequestPermissionRationale is false before the first request, after a
        // permanent denial and once granted, so only then is the request made; while a rationale
        // is expected no request is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            getNotificationPermission();
        }
    }


    // mediante este proceso asincrono obtenemos todos los datos de las mascotas y los requerimientos, así como los datos de la cualquier otro campo necesario

    private void getDatos(){

        // responseJson is the field that carries the server reply from the background callback to
        // the post-execute callback.
        MVAsyncTask task = new MVAsyncTask(getActivity());

        task.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask task) {
                // The fragment may be detached by the time the request ends; without an activity
                // no dialog or preference can be used, so the result is dropped.
                if (getActivity() == null)
                    return;


                // An empty reply is what the background step stores on any exception, so network
                // failures end here with a no-connection dialog and the spinner stopped.
                if ( responseJson == null || responseJson.equals("") ){
                    new AlertDialog.Builder(MascotaListadoFragment.this.getActivity())
                            .setTitle("Error")
                            .setMessage("La conexión a internet parece estar desactivada")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }).show();

                    swipeContainer.setRefreshing(false);
                    return;
                }

                // A missing key in the reply throws JSONException before commit, so nothing is
                // stored and the old cache stays.
                try {
                    // instanciamos el json a un objeto
                    mainJson = new JSONObject(responseJson);

                    // obtenemos el valor del campo "result" que nos devuelve el webservice

                    jsonResult = mainJson.getString("result");

                    // si el valor devuelto es 'ok', obtenemos los datos, o como mínimo lo intentaremos
                    if( jsonResult.equals("ok") ){

                        // obtenemos los datos de usuario, clínica, filiales y mascotas
                        JSONObject datosCliente = mainJson.getJSONObject("datosCliente");

                        JSONObject datosClinica = mainJson.getJSONObject("datosClinica");

                        JSONArray datosSedes = mainJson.getJSONArray("datosSedes");

                        JSONArray datosMascotas = mainJson.getJSONArray("datosMascotas");

                        JSONArray datosCitas = mainJson.getJSONArray("datosCitas");

                        JSONArray datosTratamientos = mainJson.getJSONArray("datosTratamientos");

                        JSONArray datosNoticias = mainJson.getJSONArray("datosNoticias");

                        JSONArray datosConsejos = mainJson.getJSONArray("datosConsejos");

                        JSONArray datosCuriosidades = mainJson.getJSONArray("datosCuriosidades");

                        // This local count shadows the field; muestraDatos later reads the stored
                        // value back from preferences.
                        int totalMascotas = Integer.parseInt( mainJson.getString("totalMascotas") );

                        // The fields are updated as well, so later token and data requests use the
                        // ids the server returned.
                        CodCli = datosCliente.getString("CodCli");
                        idclinicas = datosCliente.getString("idclinicas");

                        // almacenamos en el contexto de la aplicación todos los datos ( shared preferences )

                        SecurePreferences.Editor shared_edit = shared.edit();

                        shared_edit.putString("idclinicas",datosCliente.getString("idclinicas"));
                        shared_edit.putString("CodCli",datosCliente.getString("CodCli"));
                        shared_edit.putString("usuario",datosCliente.getString("Usuario"));

                        shared_edit.putString("imagenClinica", datosClinica.getString("imagenApp"));

                        // The notifications choice stored by the user is kept.
                        shared_edit.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));

                        shared_edit.putInt("totalMascotas", totalMascotas);
                        shared_edit.putString("datosCliente", datosCliente.toString());
                        shared_edit.putString("datosClinica", datosClinica.toString());
                        shared_edit.putString("datosSedes", datosSedes.toString());
                        shared_edit.putString("datosMascotas", datosMascotas.toString());
                        shared_edit.putString("datosCitas", datosCitas.toString());
                        shared_edit.putString("datosTratamientos", datosTratamientos.toString());
                        shared_edit.putString("datosNoticias", datosNoticias.toString());
                        shared_edit.putString("datosConsejos", datosConsejos.toString());
                        shared_edit.putString("datosCuriosidades", datosCuriosidades.toString());


                        // sumamos las notificaciones pendientes de todas las mascotas
                        int totalBadges = 0;

                        try {
                            // Example: pets with Badges 2, 0 and 3 give 5; a pet without an
                            // integer Badges ends the loop, and the sum so far is still stored and
                            // shown.
                            for (int i = 0; i < datosMascotas.length(); i++) {
                                totalBadges += datosMascotas.getJSONObject(i).getInt("Badges");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The summed count is shown on the launcher icon through ShortcutBadger.
                        ShortcutBadger.with(MascotaListadoFragment.this.getActivity()).count(totalBadges);

                        shared_edit.putInt("totalBadges", totalBadges);

                        // escribimos todos los datos

                        shared_edit.commit();

                        // Everything is committed before this, so muestraDatos rebuilds the list
                        // and clinic image from the new cache; it is posted to the UI thread
                        // because it touches views.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                // mostramos los datos relevantes en la actividad principal
                                muestraDatos = false;
                                muestraDatos();
                            }
                        });


                    }

                    // si el valor devuelto no es 'ok', o sea, el valor es 'nok', entonces mostramos error de conexión

                    else if( jsonResult.equals("nok") ){
                        // Only 'nok' gets a dialog; any other result value only stops the spinner.
                        new AlertDialog.Builder(MascotaListadoFragment.this.getActivity())
                                .setTitle("Mi Veterinario")
                                .setMessage("Error de conexión")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                }).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached after 'ok', 'nok', other result values and JSON errors, so the pull
                // spinner stops in each of those cases.
                swipeContainer.setRefreshing(false);

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask task) {

                try {

                    // Sends client id, clinic id and the stored Firebase token; the capacity 2 is
                    // only an initial size and the list grows to three.
                    List<NameValuePair> params = new ArrayList<NameValuePair>(2);

                    params.add(new BasicNameValuePair("CodCli", CodCli));
                    params.add(new BasicNameValuePair("idclinicas", idclinicas));
                    // shared is reassigned in this background callback before the token is read;
                    // an empty string is sent when no token is stored.
                    shared = ssp.getSharedPreferences(shared,getActivity());
                    params.add( new BasicNameValuePair("token", shared.getString("token", "") ) );
                    responseJson = MVJSONHelper.getJSONFromUrl( Config.LOGIN_URL_TOTAL, params );

                } catch (Exception e) { responseJson = ""; e.printStackTrace(); }
            }

            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask task) {
            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask task) {
            }
        });

        // ejecutamos la tarea asincrona
        task.execute();

    }


    // método que obtiene la información de cada una de las mascotas y la almacena en una lista
    // que el objeto adaptador del 'listview' relaciona con la vista

    private ArrayList<MascotaListadoItem> getListData() {

        // One item per pet is built from the first totalMascotas entries of arrMascotas; each item
        // starts empty and is filled by setters.
        ArrayList<MascotaListadoItem> results = new ArrayList<MascotaListadoItem>();

        // A JSONException on any pet ends the loop, and the items built so far are still returned.
        try {

            for (int i=0; i<totalMascotas; i++) {

                MascotaListadoItem newItem = new MascotaListadoItem( null, null, null, 0, 0, null );
                JSONObject datos = (JSONObject) arrMascotas.get(i);

                newItem.setImagen(datos.getString("Imagen"));
                newItem.setNombre(datos.getString("Nombre"));
                // The text is the localized ultima_visita label, a colon and a space, then the raw
                // UltimaVisita string from the JSON.
                newItem.setUltimaVisita( getResources().getString( R.string.ultima_visita ) + ": " + datos.getString("UltimaVisita") );
                newItem.setCodigoAnimal(datos.getInt("CodigoAnimal"));
                newItem.setBadges(datos.getInt("Badges"));

                results.add(newItem);
            }

        } catch (JSONException e) { e.printStackTrace(); }

        return results;
    }


    /**
     * Nothing happens when the fragment is detached or hosted by another activity type; only
     * DashboardActivity gets the content swap.
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboard = (DashboardActivity) getActivity();
            dashboard.switchContent(fragment,true,true);
        }
    }

    // obtenemos el token de la sesión
    public void getToken() {

        // The token arrives asynchronously; only a successful result is saved and sent to the
        // server, while a failure is logged and nothing else changes.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {

                        if (!task.isSuccessful()) {
                            Log.d("Token", "Fetching FCM registration token failed" );
                            return;
                        }

                        // Get new FCM registration token
                        regid = task.getResult();

                        // guardamos el token en el preference
                        shared.edit().putString("token", regid).commit();

                        // actualizaToken reads regid, so it has to run after regid is set above.
                        actualizaToken();
                    }
                });
    }

    public void getRegId() {
        // The old token is read before getToken overwrites the stored one, so the server gets both
        // values.
        tokenold = shared.getString("token", "");
        getToken();
    }

    //almacenamos el token en servidor y reemplazamos el anterior
    public void actualizaToken(){

        // Posts CodCli, idclinicas, regid and tokenold off the main thread; the server response is
        // ignored in onPostExecute.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("CodCli", CodCli));
                nameValuePairs.add(new BasicNameValuePair("idclinicas", idclinicas));
                nameValuePairs.add(new BasicNameValuePair("token", regid));
                nameValuePairs.add(new BasicNameValuePair("tokenold", tokenold));

                return MVJSONHelper.getJSONFromUrl( Config.TOKEN_ACTUALIZA_URL, nameValuePairs );
            }

            @Override
            protected void onPostExecute(String response) {
            }
        }.execute(null, null, null);
    }

    public void realizarFoto( int posicion ) {

        Log.v("Posicion en realizarFoto Fragment", String.valueOf(posicion));
        // posicion is stored before launching so onActivityResult knows which row gets the photo.
        this.posicion = posicion;

        // Without a camera the call returns silently and no result arrives.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return;

        // Create an intent to open the default camera with
        final Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create a new File to store the full-resolution image
        File picPath = new File(Environment.getExternalStorageDirectory(), "Pic.jpg");
        // Generate a content URI for the file through the app's FileProvider
        imageUri = FileProvider.getUriForFile(this.getContext(),"es.raldetro.myveterinary.provider", picPath);
        // The camera app writes the full image to this content URI; the same Pic.jpg path is
        // reused for each shot, and the authority string must match a FileProvider declared for
        // the app.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Start the intent, but wait for its completion
        startActivityForResult(takePhotoIntent, 101);
    }

    public void seleccionarFoto( int posicion ) {

        Log.v("Posicion en seleccionarFoto Fragment", String.valueOf(posicion));
        this.posicion = posicion;

        // Request code 201 marks a gallery pick, so onActivityResult takes the URI from the
        // returned data instead of imageUri.
        final Intent selectPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Start the intent, but wait for its completion
        startActivityForResult(selectPhotoIntent, 201);
    }

    // Called when the selection or camera apps finish
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks change nothing; a request code other than 101 or 201 passes a null URI
        // to the adapter.
        if (resultCode == Activity.RESULT_OK) {
            // The camera writes to imageUri; the photos picker returns its URI in the selection data
            Uri uri = requestCode == 101 ? imageUri : requestCode == 201 ? data.getData() : null;

            // getView is called with null convert view and parent only to get the tag for the
            // saved position, which cambiarImagen receives with the new image URI.
            System.out.println(mAdapter.getView(posicion, null, null).getTag());
            mAdapter.cambiarImagen(uri, mAdapter.getView(posicion, null, null).getTag());
        }
    }

    /**
     * Returns a new bitmap turned by angle degrees with filtering; createBitmap sizes the result
     * to the bounds of the rotated image, so turning a 400x300 bitmap by 90 gives 300x400.
     */
    public static Bitmap RotateBitmap(Bitmap original, float angle) {
        int w = original.getWidth();
        int h = original.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        int x = w / 2;
        int y = h / 2;
        matrix.setTranslate(-x, -y);
        matrix.postRotate(angle);
        Bitmap b = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        matrix.postTranslate(b.getWidth() / 2, b.getHeight() / 2);
        return b;
    }

    /**
     * Deletes depth first, children before their parent, because File.delete only removes an empty
     * directory; a plain file is deleted directly.
     */
    public static void deleteDirectoryTree( File fileOrDirectory) {
        if( fileOrDirectory.isDirectory() ) {
            for (File child : fileOrDirectory.listFiles()) { deleteDirectoryTree(child); }
        }
        fileOrDirectory.delete();
    }

    /**
     * Fits the bitmap inside reqWidth by reqHeight keeping its aspect ratio, then adds the rotate
     * field's turn; example: 800x400 into 200x200 scales by 0.25 to 200x100. The parameter bm
     * hides the field of the same name.
     */
    public Bitmap scale(Bitmap bm, int reqWidth, int reqHeight) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), new RectF(0, 0, reqWidth, reqHeight), Matrix.ScaleToFit.CENTER);
        if (rotate != 0) {
            m.postRotate(rotate);
        }

        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }
}
