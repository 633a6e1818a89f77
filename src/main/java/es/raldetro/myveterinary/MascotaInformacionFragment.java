/*
 * Shows one pet's details from data cached in SecurePreferences, refreshes that cache from the
 * server, and lets the user replace the pet's photo. onCreateView binds views and listeners, then
 * muestraDatos fills them from the cached JSON. onStart may call getDatos, which posts the client
 * code, clinic ids and token and stores the returned client, clinic and pet data before calling
 * muestraDatos again. A new photo comes from the camera or the gallery through onActivityResult
 * and cambiarImagen, is scaled and rotated by the EXIF angle kept in rotate, and is uploaded by
 * subeImagen. subeImagen writes the returned image name back into the cached pet array and sets
 * fromImage so the next muestraDatos clears Picasso's cache.
 */
package es.raldetro.myveterinary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.securepreferences.SecurePreferences;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import es.raldetro.config.Config;
import es.raldetro.util.Base64;
import es.raldetro.util.MVAsyncTask;
import es.raldetro.util.MVJSONHelper;
import es.raldetro.util.SecureSharedPreferences;
import es.raldetro.util.UICircularImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class MascotaInformacionFragment extends Fragment {

    private SwipeRefreshLayout swipeContainer;
    View rootView;
    Typeface typeface;
    Typeface typeface_300;

    /**
     * jsonMascotas holds the raw pet array text read from the "datosMascotas" preference;
     * jsonResult holds the server's "result" field.
     */
    private String jsonResult, jsonMascotas;
    /**
     * Parsed copy of the pet array; subeImagen edits it in place and writes it back to
     * preferences, so it must have been filled by muestraDatos first.
     */
    private JSONArray arrMascotas = null;
    /**
     * The pet at position indexMascota in arrMascotas; every detail field in muestraDatos is read
     * from it.
     */
    private JSONObject mascotaActual = null;
    private String responseJson;

    private JSONObject mainJson;

    private SecureSharedPreferences ssp = new SecureSharedPreferences();
    /**
     * Set through ssp in muestraDatos and in getDatos' background step; listeners and subeImagen
     * use it as it stands, so muestraDatos must run before them.
     */
    private SecurePreferences shared;

    private UICircularImage Imagen;
    private TextView Titulo, Nombre, UltimaVisita, Chip, Esterilizado, Raza, Especie, Sexo, FechaNacimiento, UltimoPeso,
            CondicionCorporal, Capa, lblChip, lblEsterilizado, lblRaza, lblEspecie, lblSexo, lblFechaNacimiento, lblUltimoPeso,
            lblCondicionCorporal,lblCapa;
    private ImageView ImagenClinica;
    private Button btnPedirCita, btnCambiarImagen;
    private OnClickListener nombreListener, btnPedirCitaListener, btnCambiarImagenListener;
    /**
     * indexMascota and CodCli come from preferences, CodigoAnimal from the chosen pet; getDatos,
     * subeImagen and the listeners send or forward them.
     */
    int indexMascota, CodigoAnimal, CodCli;
    String idclinicas, imgMascota, imgClinica;

    Uri imageUri;
    /**
     * Full-size bitmap loaded by cambiarImagen; subeImagen scales it and then recycles it and sets
     * it to null, so each upload needs a fresh load.
     */
    Bitmap bm;
    /**
     * EXIF rotation in degrees (0, 90, 180 or 270) set by cambiarImagen and applied by every later
     * scale call.
     */
    private int rotate;

    private AlertDialog seleccionaFoto;
    /**
     * Absolute path of the last file made by createImageFile; an empty value tells cambiarImagen
     * to read EXIF from the content URI's stream.
     */
    private String mImageFileLocation = "";
    /**
     * True between an upload starting in subeImagen and the next muestraDatos, which then clears
     * Picasso's cache instead of loading the image.
     */
    private Boolean fromImage;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Read and write storage permissions that verifyStoragePermissions requests together under
     * REQUEST_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    public MascotaInformacionFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The server is called only when the static DashboardActivity flag is set. onCreateView
        // has already run muestraDatos, so CodCli and idclinicas hold the cached values getDatos
        // sends.
        if(DashboardActivity.fromBackground) {
            this.getDatos();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.mascotainformacion_fragment, container, false);

        // Fonts are loaded before setFields because setFields applies them to the views it binds.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "Museo100-Regular.otf");
        typeface_300 = Typeface.createFromAsset(getActivity().getAssets(),"Museo300-Regular.otf");

        fromImage = false;
        // Order matters: setFields binds the views, setListeners attaches handlers to them, and
        // muestraDatos fills them.
        setFields();
        setListeners();
        muestraDatos();
        return rootView;
    }

    /*
    El servidor nos devuelve los datos del cliente y los datos de las mascotas vinculadas a ese cliente.
     */
    private void getDatos(){
        // Runs the request in onAsyncTaskDoInBackground and handles the response in
        // onAsyncTaskPostExecute. Both share the responseJson field.
        MVAsyncTask mvAsyncTask = new MVAsyncTask(getActivity());
        mvAsyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask mvAsyncTask) {
                // The fragment may have been detached while the request ran; without an activity
                // no dialog or badge update can be made.
                if (getActivity() == null)
                    return;
                // The background step sets responseJson to an empty string on any exception, so an
                // empty or null value is reported as a connection problem.
                if(responseJson == null || responseJson.equals("")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("La conexión a internet parece estar desactivada")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // NADA
                                }
                            }).show();
                    return;
                }

                try {
                    mainJson = new JSONObject(responseJson);
                    // Only "ok" and "nok" are handled; any other result value leaves the stored
                    // data and the screen unchanged.
                    jsonResult = mainJson.getString("result");

                    if(jsonResult.equals("ok")){
                        JSONObject datosCliente = mainJson.getJSONObject("datosCliente");
                        JSONObject datosClinica = mainJson.getJSONObject("datosClinica");
                        JSONArray datosMascotas = mainJson.getJSONArray("datosMascotas");
                        JSONArray datosCitas = mainJson.getJSONArray("datosCitas");
                        JSONArray datosTratamientos = mainJson.getJSONArray("datosTratamientos");
                        JSONArray datosNoticias = mainJson.getJSONArray("datosNoticias");
                        JSONArray datosConsejos = mainJson.getJSONArray("datosConsejos");
                        JSONArray datosCuriosidades = mainJson.getJSONArray("datosCuriosidades");
                        // getJSONObject, getJSONArray and getString throw if a key is missing. The
                        // catch below then skips the whole update, so nothing is committed.
                        int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));

                        // Ponemos algunos datos en sharedPreferences
                        CodCli = Integer.parseInt(datosCliente.getString("CodCli"));
                        idclinicas = datosCliente.getString("idclinicas");
                        SecurePreferences.Editor sEditor = shared.edit();
                        sEditor.putString("idclinicas", datosCliente.getString("idclinicas"));
                        sEditor.putString("CodCli", datosCliente.getString("CodCli"));
                        sEditor.putString("usuario", datosCliente.getString("Usuario"));
                        sEditor.putString("imagenClinica", datosClinica.getString("imagenApp"));
                        // Writes back the current setting and defaults it to true when none is
                        // stored yet.
                        sEditor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));
                        sEditor.putInt("totalMascotas",totalMascotas);
                        sEditor.putString("datosCliente", datosCliente.toString());
                        sEditor.putString("datosClinica", datosClinica.toString());
                        sEditor.putString("datosMascotas", datosMascotas.toString());
                        sEditor.putString("datosCitas", datosCitas.toString());
                        sEditor.putString("datosTratamientos", datosTratamientos.toString());
                        sEditor.putString("datosNoticias", datosNoticias.toString());
                        sEditor.putString("datosConsejos", datosConsejos.toString());
                        sEditor.putString("datosCuriosidades", datosCuriosidades.toString());

                        // Cálculo badges
                        int totalBadges = 0;
                        try {
                            for(int i = 0; i < datosMascotas.length(); i++){
                                JSONObject mascota = datosMascotas.getJSONObject(i);
                                totalBadges += mascota.getInt("Badges");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ShortcutBadger.with(getActivity()).count(totalBadges);
                        sEditor.putInt("totalBadges", totalBadges);

                        // Commit happens before muestraDatos runs, because muestraDatos reads the
                        // pet and clinic data back from these same preferences.
                        sEditor.commit();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                muestraDatos();
                            }
                        });

                    } else if(jsonResult.equals("nok")){
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Mi Veterinario")
                                .setMessage("Error de conexión")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // NADA
                                    }
                                }).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask mvAsyncTask) {

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask mvAsyncTask) {
                try {
                    List<NameValuePair> nvpList = new ArrayList<NameValuePair>(2);
                    nvpList.add(new BasicNameValuePair("CodCli", String.valueOf(CodCli)));
                    nvpList.add(new BasicNameValuePair("idclinicas", idclinicas));

                    // Preferences are fetched here before the token is read, so the request
                    // carries the token stored in them, or an empty string if none is stored.
                    shared = ssp.getSharedPreferences(shared, getActivity());
                    nvpList.add(new BasicNameValuePair("token", shared.getString("token", "")));

                    // The full reply text is kept for onAsyncTaskPostExecute to parse.
                    responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL, nvpList);

                } catch (Exception e) {
                    responseJson = "";
                    e.printStackTrace();
                }
            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask mvAsyncTask) {

            }
        });
        mvAsyncTask.execute();
    }

    private void muestraDatos() {

        // Sacamos los datos de las preferencias compartidas
        shared = ssp.getSharedPreferences(shared, getActivity());
        // CodCli is stored as a string and parsed here. Fields filled here are what getDatos later
        // sends.
        idclinicas = shared.getString("idclinicas", "");
        CodCli = Integer.parseInt(shared.getString("CodCli", ""));
        jsonMascotas = shared.getString("datosMascotas", null);
        // The selected pet position is shared through preferences and defaults to the first pet.
        indexMascota = shared.getInt("indexMascota", 0);

        // jsonMascotas != null (porque el primer inicio no tenemos datos)
        if(jsonMascotas != null){
            try {
                this.arrMascotas = new JSONArray(jsonMascotas);
                mascotaActual = arrMascotas.getJSONObject(indexMascota);
                // The stored "Imagen" value is a file name joined to the base URL; subeImagen
                // replaces it with the name the upload returns.
                imgMascota = Config.MASCOTA_IMAGEN_URL + mascotaActual.getString("Imagen");

                // Si no hay imagen cambiamos el texto del botón "Cambiar" por "Añadir foto"
                if(mascotaActual.getString("Imagen").equals("")){
                    btnCambiarImagen.setText(R.string.anadir_foto);
                    btnCambiarImagen.setTextColor(Color.RED);
                    btnCambiarImagen.setTextSize(20);
                }

                Log.d("IMAGENMIVET", (mascotaActual.getString("Imagen")));
                CodigoAnimal = mascotaActual.getInt("CodigoAnimal");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The clinic logo is loaded only when a name is stored, by joining it to the clinic image
        // URL.
        if(!shared.getString("imagenClinica", "").equals("")){
            imgClinica = Config.IMAGEN_CLINICA_URL + shared.getString("imagenClinica", "");
            Picasso.with(getActivity()).load(imgClinica).into(ImagenClinica);
        }

        // After an upload, the cached copy of the old photo is dropped and the flag is reset; no
        // load is started here. Otherwise Picasso loads the pet image with the upload icon as
        // placeholder.
        if(fromImage){
            fromImage = false;
            PicassoTools.clearCache(Picasso.with(getActivity()));
            Picasso.with(getActivity()).invalidate(imgMascota);
        } else {
            Picasso.with(getActivity()).load(imgMascota).placeholder(R.drawable.ic_subirfoto).into(Imagen);
        }

        try {
            // Each optional field shows the sin_informacion text when the == test against "null"
            // holds, otherwise the raw JSON value. Esterilizado uses optString with an empty
            // default instead.
            String chip = (mascotaActual.getString("Chip") == "null") ? getActivity().getResources().getString(R.string.sin_informacion) : mascotaActual.getString("Chip");
            String raza = (mascotaActual.getString("Raza") == "null") ? getActivity().getResources().getString(R.string.sin_informacion) : mascotaActual.getString("Raza");
            String especie = (mascotaActual.getString("Especie") == "null") ? getActivity().getResources().getString(R.string.sin_informacion) : mascotaActual.getString("Especie");
            String sexo = (mascotaActual.getString("Sexo") == "null") ? getActivity().getResources().getString(R.string.sin_informacion) : mascotaActual.getString("Sexo");
            String pesoActual = (mascotaActual.getString("UltimoPeso") == "null") ? getActivity().getResources().getString(R.string.sin_informacion) : mascotaActual.getString("UltimoPeso");
            String condicionCorporal = (mascotaActual.getString("CondicionCorporal") == "null") ? getActivity().getResources().getString(R.string.sin_informacion) : mascotaActual.getString("CondicionCorporal");
            String capa = (mascotaActual.getString("Capa") == "null") ? getActivity().getResources().getString(R.string.sin_informacion) : mascotaActual.getString("Capa");
            String fechaNacimiento = (mascotaActual.getString("FechaNacimiento") == "null") ? getActivity().getResources().getString(R.string.sin_informacion) : mascotaActual.getString("FechaNacimiento");

            Nombre.setText(mascotaActual.getString("Nombre"));
            UltimaVisita.setText(getActivity().getResources().getString(R.string.ultima_visita) + ": " + mascotaActual.getString("UltimaVisita"));
            Chip.setText(chip);
            Esterilizado.setText(mascotaActual.optString("Esterilizado", ""));
            Raza.setText(raza);
            Especie.setText(especie);
            Sexo.setText(sexo);
            UltimoPeso.setText(pesoActual);
            CondicionCorporal.setText(condicionCorporal);
            Capa.setText(capa);
            FechaNacimiento.setText(fechaNacimiento);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Binds each view from the inflated layout and gives values the 300 weight and labels and
     * buttons the 100 weight.
     */
    private void setFields(){
        Imagen = (UICircularImage) rootView.findViewById(R.id.Imagen);
        btnPedirCita = (Button) rootView.findViewById(R.id.btnPedirCita);
        btnCambiarImagen = (Button) rootView.findViewById(R.id.btnCambiarImagen);
        Titulo = (TextView) rootView.findViewById(R.id.titulo);
        Nombre = (TextView) rootView.findViewById(R.id.Nombre);
        UltimaVisita = (TextView) rootView.findViewById(R.id.UltimaVisita);
        Chip = (TextView) rootView.findViewById(R.id.Chip);
        Esterilizado = (TextView) rootView.findViewById(R.id.Esterilizado);
        Raza = (TextView) rootView.findViewById(R.id.Raza);
        Especie = (TextView) rootView.findViewById(R.id.Especie);
        Sexo = (TextView) rootView.findViewById(R.id.Sexo);
        FechaNacimiento = (TextView) rootView.findViewById(R.id.FechaNacimiento);
        UltimoPeso = (TextView) rootView.findViewById(R.id.UltimoPeso);
        CondicionCorporal = (TextView) rootView.findViewById(R.id.CondicionCorporal);
        Capa = (TextView) rootView.findViewById(R.id.Capa);

        lblChip = (TextView) rootView.findViewById(R.id.lblChip);
        lblEsterilizado = (TextView) rootView.findViewById(R.id.lblEsterilizado);
        lblRaza = (TextView) rootView.findViewById(R.id.lblRaza);
        lblEspecie = (TextView) rootView.findViewById(R.id.lblEspecie);
        lblSexo = (TextView) rootView.findViewById(R.id.lblSexo);
        lblFechaNacimiento = (TextView) rootView.findViewById(R.id.lblFechaNacimiento);
        lblUltimoPeso = (TextView) rootView.findViewById(R.id.lblUltimoPeso);
        lblCondicionCorporal = (TextView) rootView.findViewById(R.id.lblCondicionCorporal);
        lblCapa = (TextView) rootView.findViewById(R.id.lblCapa);

        ImagenClinica = (ImageView) rootView.findViewById(R.id.ImagenClinica);

        btnPedirCita.setTypeface(typeface);
        btnCambiarImagen.setTypeface(typeface);
        Titulo.setTypeface(typeface_300);
        Nombre.setTypeface(typeface_300);
        UltimaVisita.setTypeface(typeface_300);
        Chip.setTypeface(typeface_300);
        Esterilizado.setTypeface(typeface_300);
        Raza.setTypeface(typeface_300);
        Especie.setTypeface(typeface_300);
        Sexo.setTypeface(typeface_300);
        FechaNacimiento.setTypeface(typeface_300);
        UltimoPeso.setTypeface(typeface_300);
        CondicionCorporal.setTypeface(typeface_300);
        Capa.setTypeface(typeface_300);

        lblChip.setTypeface(typeface);
        lblEsterilizado.setTypeface(typeface);
        lblRaza.setTypeface(typeface);
        lblEspecie.setTypeface(typeface);
        lblSexo.setTypeface(typeface);
        lblFechaNacimiento.setTypeface(typeface);
        lblUltimoPeso.setTypeface(typeface);
        lblCondicionCorporal.setTypeface(typeface);
        lblCapa.setTypeface(typeface);
    }

    private void setListeners(){
        // Opens online booking when the cached clinic's "permitircitas" is "1", otherwise the
        // phone-booking screen. Both get the pet index, its CodigoAnimal and the clinic phone.
        btnPedirCitaListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject clinica = null;
                Fragment fragment;
                try {
                    // Reads the clinic object stored by getDatos, so this relies on a successful
                    // refresh having happened earlier.
                    clinica = new JSONObject(shared.getString("datosClinica", null));

                    if(clinica.getString("permitircitas").equals("1")){
                        fragment = new MascotaPedirCitaFragment();
                    } else {
                        fragment = new MascotaPedirCitaTelefonoFragment();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putInt("indexMascota", indexMascota);
                    bundle.putInt("CodigoAnimal", CodigoAnimal);
                    bundle.putString("telefono", clinica.getString("telefono"));
                    fragment.setArguments(bundle);
                    switchFragment(fragment);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        btnPedirCita.setOnClickListener(btnPedirCitaListener);

        btnCambiarImagenListener = new OnClickListener() {

            public void onClick(View v) {
                // The permission request is asynchronous, so the source dialog opens whatever the
                // user later answers.
                verifyStoragePermissions(getActivity());

                CharSequence[] fotos = {getResources().getString(R.string.realizar_foto), getResources().getString(R.string.seleccionar_foto)};

                // Dialogo seleccionar fuente foto
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // No item is preselected (-1). Item 0 starts the camera and item 1 the gallery,
                // and the dialog is dismissed after either choice.
                builder.setSingleChoiceItems(fotos, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            case 0:
                                realizarFoto();
                                break;
                            case 1:
                                seleccionarFoto();
                                break;
                        }

                        seleccionaFoto.dismiss();
                    }
                });

                seleccionaFoto = builder.create();
                seleccionaFoto.show();
            }
        };
        btnCambiarImagen.setOnClickListener(btnCambiarImagenListener);

        // Tapping the name or the photo opens the main pet screen for the same index.
        nombreListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("indexMascota", indexMascota);
                Fragment fragment = new MascotaPrincipalFragment();
                fragment.setArguments(bundle);
                switchFragment(fragment);
            }
        };
        Nombre.setOnClickListener(nombreListener);
        Imagen.setOnClickListener(nombreListener);
    }

    private void realizarFoto() {

        PackageManager packageManager = getActivity().getPackageManager();
        // Devices without a camera get a toast and no capture attempt.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(getActivity(), "This device does not have a camera.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Fallo en la carga de la imagen", Toast.LENGTH_SHORT).show();
                return;
            }
            // The FileProvider URI given as EXTRA_OUTPUT makes the camera write the full image
            // into the file just created. imageUri keeps it for onActivityResult under code 100.
            imageUri = FileProvider.getUriForFile(getActivity(),
                    "es.raldetro.myveterinary.fileprovider",
                    photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 100);

        } else {

            // Both branches make the same request for camera and storage write under code 100.
            // onRequestPermissionsResult answers it by starting the capture.
            boolean requestCamera = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

            if(!requestCamera){
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }

        }
    }

    private void seleccionarFoto(){
        // Request code 200 marks a gallery pick in onActivityResult.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, 200);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled captures or picks do nothing; only RESULT_OK goes on to cambiarImagen.
        if (resultCode == Activity.RESULT_OK) {

            Uri selectedImage = null;

            if (requestCode == 100) {
                selectedImage = imageUri;
                // Code 100 reuses the URI saved before launching the camera, since the camera
                // fills that file rather than returning data.
                getActivity().getContentResolver().notifyChange(selectedImage, null);
            } else if(requestCode == 200) {
                selectedImage = data.getData();
                // A gallery pick clears the path left by an earlier camera shot. This makes
                // cambiarImagen read EXIF through the content URI's stream instead of the stale
                // camera file.
                mImageFileLocation = "";
            }

            cambiarImagen(selectedImage);
        }

    }

    /**
     * Loads the chosen image, reads its EXIF orientation into rotate, shows a 400×300 preview, and
     * then starts the upload. Any exception, including a failed EXIF read, shows a toast and skips
     * the upload.
     */
    public void cambiarImagen(Uri selectedImage){

        ExifInterface ei = null;

        try {
            bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);

            // An empty path means a gallery URI; a set path means a camera file created by
            // createImageFile.
            if(mImageFileLocation.equals("")){
                ei = new ExifInterface(getActivity().getContentResolver().openInputStream(selectedImage));
            } else {
                ei = new ExifInterface(mImageFileLocation);
            }

            // Missing orientation counts as normal, giving rotate 0. Flipped or transposed
            // orientations also fall into the final else and get 0.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            } else {
                rotate = 0;
            }

            // rotate is already set here, so scale turns the preview the same way the upload will
            // be turned.
            Imagen.setImageBitmap(scale(bm, 400, 300));
            btnCambiarImagen.setText(R.string.cambiar_imagen);
            btnCambiarImagen.setTextColor(getResources().getColor(R.color.blue));
            btnCambiarImagen.setTextSize(15);

            subeImagen();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Fallo en la carga de la imagen", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the DATA column of the first row for the URI, or the URI's own path when the query
     * gives no cursor.
     */
    private String getRealPathFromURI(Uri contentUri)
    {
        Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
        String res;

        if (cursor == null) {
            res = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            res = cursor.getString(index);
            cursor.close();
        }
        return res;
    }

    /**
     * Same lookup with a DATA-only projection; any exception yields an empty string, and the
     * cursor is closed in every case.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;

        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch(Exception e) {
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * setTranslate resets the matrix, so only the shift by minus half the size and the rotation
     * after it reach createBitmap. createBitmap sizes the result to the transformed bounds, so a
     * 90° turn of 400×300 gives 300×400.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        int height = source.getHeight();
        int width = source.getWidth();
        Matrix matrix = new Matrix();

        matrix.postRotate(angle);

        matrix.setTranslate(-width/2, -height/2);
        matrix.postRotate(angle);
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        matrix.postTranslate(result.getWidth()/2, result.getHeight()/2);



        return result;
    }

    public void subeImagen(){

        // Set before the request starts, so a later muestraDatos clears the image cache even if
        // the upload is still running.
        fromImage = true;

        MVAsyncTask mvAsyncTask = new MVAsyncTask(getActivity());
        mvAsyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask mvAsyncTask) {

            }

            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask mvAsyncTask) {

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask mvAsyncTask) {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The upload copy is fitted into 800×600 and turned by rotate. For example,
                    // 4000×3000 with rotate 90 becomes 400×300, then 300×400.
                    Bitmap scaledBitmap = scale(bm, 800, 600);

                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byte_arr = stream.toByteArray();
                    // The JPEG bytes at quality 100 are sent as Base64 text in a form-encoded
                    // field together with the pet and clinic ids.
                    String imgString = Base64.encodeBytes(byte_arr);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("imagen", imgString));
                    nameValuePairs.add(new BasicNameValuePair("CodigoAnimal", String.valueOf(CodigoAnimal)));
                    nameValuePairs.add(new BasicNameValuePair("idclinicas", idclinicas));

                    try {
                        // Start http post
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = new HttpPost(Config.TARJETAS_IMAGEN_UPLOAD_URL);
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        HttpResponse response = httpClient.execute(httpPost);
                        HttpEntity entity = response.getEntity();

                        // Spaces are stripped from the reply. "0" means no new image; any other
                        // reply is taken as the new file name.
                        String urlResponse = EntityUtils.toString(entity, HTTP.UTF_8).replace(" ","");

                        // On success the cache directory is wiped and the cached pet entry and its
                        // preference are updated, so muestraDatos builds the new URL.
                        if(!urlResponse.equals("0")){
                            deleteDirectoryTree(getActivity().getCacheDir());
                            arrMascotas.getJSONObject(indexMascota).put("Imagen", urlResponse);
                            SecurePreferences.Editor sEditor = shared.edit();
                            sEditor.putString("datosMascotas", arrMascotas.toString());
                            sEditor.apply();
                        }

                        // The full-size bitmap is released after any reply; an exception before
                        // this line leaves it in place.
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
            public void onAsyncTaskProgressUpdate(MVAsyncTask mvAsyncTask) {

            }
        });
        mvAsyncTask.execute();
    }

    /**
     * Deletes children depth-first before the directory itself, because File.delete only removes
     * empty directories. Applied to the cache dir, it removes the dir too.
     */
    public static void deleteDirectoryTree(File tree) {
        if (tree.isDirectory()) {
            File[] subFiles = tree.listFiles();
            for (File subTree : subFiles) {
                deleteDirectoryTree(subTree);
            }
        }
        tree.delete();
    }

    /**
     * setRectToRect with CENTER keeps the aspect ratio within width×height. For example, 3000×4000
     * into 400×300 scales by 0.075 to 225×300. A nonzero rotate is applied after scaling.
     */
    public Bitmap scale(Bitmap source, int width, int height) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, source.getWidth(), source.getHeight()), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);

        if(rotate != 0){
            m.postRotate(rotate);
        }

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
    }

    private void switchFragment(Fragment fragment) {
        // The switch happens only inside a DashboardActivity; otherwise the call does nothing.
        if (getActivity() == null)
            return;

        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboard = (DashboardActivity) getActivity();
            dashboard.switchContent(fragment, true, true);
        }
    }

    public static void verifyStoragePermissions(Activity activity) {
        // Comprobamos los permisos de escritura y lectura
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Asks for both permissions when either is missing. The code REQUEST_EXTERNAL_STORAGE (1)
        // has no case in this class's onRequestPermissionsResult.
        if (writePermission != PackageManager.PERMISSION_GRANTED ||  readPermission != PackageManager.PERMISSION_GRANTED) {

            // Solicitamos los permisos
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    File createImageFile () throws IOException {
        // Builds the prefix IMAGE_ plus the timestamp; createTempFile adds a unique suffix and
        // .jpg in the public Pictures folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMAGE_"+ timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Recording the path lets cambiarImagen read EXIF straight from this file after a camera
        // capture.
        mImageFileLocation = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Starts a capture like realizarFoto, but with a file URI and no camera or permission checks.
     * Results arrive under code 100.
     */
    public void takePhoto(View view) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Uri photoUri = Uri.fromFile(photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // Code 100 comes from the two-permission request in realizarFoto, so both results
                // are read. If both are granted, the same capture setup as realizarFoto runs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Fallo en la carga de la imagen", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    imageUri = FileProvider.getUriForFile(getActivity(),
                            "es.raldetro.myveterinary.fileprovider",
                            photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, 100);
                }
                break;
            }
            default:
                // Other request codes, including 1 from verifyStoragePermissions, go to the
                // default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
