/*
 * Shows one pet's list of news, advice or curiosities, chosen by the "tipo" argument, using client
 * data cached in SecurePreferences. onCreateView binds the views and listeners and then calls
 * muestraDatos. muestraDatos reads the cache, picks the pet at "indexMascota", clears that
 * category's badge locally and on the server when a "badge" argument is given, and fills the
 * ListView through MascotaNoticiasAdapter. getDatos runs on pull-to-refresh, or in onStart when
 * DashboardActivity.fromBackground is set; it fetches the whole client bundle, rewrites the cached
 * keys and the launcher badge total, then calls muestraDatos again. Item taps open
 * MascotaDetalleFragment, and the title and back row return to MascotaPrincipalFragment, all
 * through DashboardActivity.switchContent.
 */
package es.raldetro.myveterinary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class MascotaNoticiasFragment extends Fragment {

    /**
     * Inflated layout that setFields searches for every child view.
     */
    private View rootView;
    private TextView noData;
    private TextView titulo;
    private TextView tituloNombre;
    private ListView listView;
    /**
     * Both fonts are loaded in onCreateView before setFields applies them.
     */
    Typeface typeface;
    Typeface typeface_300;
    private View.OnClickListener nombreListener;
    private LinearLayout volver;
    private ImageView ImagenClinica;

    /**
     * Parsed server reply, kept only while getDatos handles one response.
     */
    private JSONObject mainJson;
    private JSONArray arrMascotas = null;
    private JSONObject mascotaActual = null;
    /**
     * The current pet's rows for the chosen category; setListeners indexes it by list position, so
     * its order must match the adapter's.
     */
    private JSONArray arrDatos;
    /**
     * Written on the background thread and read in post-execute; an empty string marks a failed
     * request.
     */
    private String responseJson;
    /**
     * Number of rows handed to getListData; it is forced to 0 when the only entry is the empty
     * placeholder.
     */
    private int total;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Loaded from preferences in muestraDatos and replaced by each successful refresh; getDatos
     * and doReset send it to the server.
     */
    private int CodCli;
    private int CodigoAnimal;
    private MascotaNoticiasAdapter mAdapter;
    /**
     * Obtained again through ssp before each use instead of once at creation.
     */
    private SecurePreferences shared;
    private SecureSharedPreferences ssp = new SecureSharedPreferences();
    private String idclinicas;
    String imagenClinica;
    String imgClinica;
    int indexMascota;
    private String tipo;
    private String jsonResult;
    private String nombre;
    private String badge;
    private ImageView labelImagen;
    private int badges;
    int totalBadges;
    String token;

    /**
     * Cached data is already shown by onCreateView, so a network refresh happens here only when
     * the dashboard reports a return from the background.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (DashboardActivity.fromBackground)
        {
            getDatos();
        }
    }

    /**
     * Order matters: the fonts must exist before setFields styles the titles, and the views must
     * be bound before setListeners and muestraDatos use them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mascotanoticias_fragment, container,
                false);
        typeface = Typeface.createFromAsset(getActivity().getAssets(),"Museo100-Regular.otf");
        typeface_300 = Typeface.createFromAsset(getActivity().getAssets(),"Museo300-Regular.otf");
        setFields();
        setListeners();
        muestraDatos();

        return rootView;
    }

    /**
     * Posts the client id, clinic ids and stored token to Config.LOGIN_URL_TOTAL and rebuilds the
     * cache from the reply; it is the only network read in this class.
     */
    private void getDatos() {
        MVAsyncTask asyncTask = new MVAsyncTask(getActivity());

        asyncTask.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask task) {
                //Aquí ejecutaremos código antes de que inicie el AsyncTask
            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask task) {
                //Este código se ejecuta en Background (segundo plano)
                try {
                    // Building Parameters
                    List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                    // CodCli and idclinicas come from the last muestraDatos run or the previous
                    // successful refresh.
                    params.add(new BasicNameValuePair("CodCli", String.valueOf(CodCli)));
                    params.add(new BasicNameValuePair("idclinicas", idclinicas));

                    shared = ssp.getSharedPreferences(shared,getActivity());
                    params.add(new BasicNameValuePair("token", shared.getString("token", "")));

                    // getting JSON string from URL
                    responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL,
                            params);

                } catch (Exception e) {
                    // Any failure, network or otherwise, is collapsed into the empty string that
                    // post-execute checks.
                    responseJson = "";
                    e.printStackTrace();
                }
            }

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask task) {
                //Código para actualizar la vista (UI) de la Activity
            }

            @Override
            public void onAsyncTaskPostExecute(
                    MVAsyncTask task) {
                // The fragment may have been detached while the request ran; without an activity
                // no dialog can be built.
                if (getActivity() == null)
                    return;
                // An empty body is taken as no connection. The alert is shown, the spinner stopped
                // and the method returns here.
                if("".equals(responseJson))
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Error");
                    alertDialog.setMessage("La conexión a internet parece estar desactivada");
                    alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    alertDialog.show();
                    swipeContainer.setRefreshing(false);
                    return;

                }
                try {
                    // json
                    mainJson = new JSONObject(responseJson);

                    // Only "ok" and "nok" are handled; any other value falls through silently and
                    // just stops the spinner.
                    jsonResult = mainJson.getString("result");

                    if (jsonResult.equals("ok")) {
                        JSONObject objCliente = mainJson.getJSONObject("datosCliente");
                        JSONObject objClinica = mainJson.getJSONObject("datosClinica");
                        JSONArray objMascotas = mainJson.getJSONArray("datosMascotas");
                        JSONArray objCitas = mainJson.getJSONArray("datosCitas");
                        JSONArray objTratamientos = mainJson
                                .getJSONArray("datosTratamientos");
                        JSONArray objNoticias = mainJson.getJSONArray("datosNoticias");
                        JSONArray objConsejos = mainJson.getJSONArray("datosConsejos");
                        JSONArray objCuriosidades = mainJson.getJSONArray("datosCuriosidades");
                        int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));

                        CodCli = Integer.parseInt(objCliente.getString("CodCli"));
                        idclinicas = objCliente.getString("idclinicas");

                        SecurePreferences.Editor editor = shared.edit();
                        editor.putString("idclinicas", objCliente.getString("idclinicas"));
                        editor.putString("CodCli", objCliente.getString("CodCli"));
                        editor.putString("usuario", objCliente.getString("Usuario"));
                        editor.putString("imagenClinica", objClinica.getString("imagenApp"));
                        // Keeps the user's stored setting, or true if none was stored, so a
                        // refresh never changes it.
                        editor.putBoolean("recibirNotificaciones", shared.getBoolean("recibirNotificaciones", true));
                        editor.putInt("totalMascotas", totalMascotas);

                        // Whole sections are cached as JSON text; muestraDatos parses
                        // datosMascotas, datosNoticias, datosConsejos and datosCuriosidades back
                        // from these keys.
                        editor.putString("datosCliente", objCliente.toString());
                        editor.putString("datosClinica", objClinica.toString());
                        editor.putString("datosMascotas", objMascotas.toString());
                        editor.putString("datosCitas", objCitas.toString());
                        editor.putString("datosTratamientos", objTratamientos.toString());
                        editor.putString("datosNoticias", objNoticias.toString());
                        editor.putString("datosConsejos", objConsejos.toString());
                        editor.putString("datosCuriosidades", objCuriosidades.toString());

                        //----- COMPLETA BADGES --------
                        int totalBadges = 0;
                        try {
                            for(int i = 0; i < objMascotas.length(); i++)
                            {
                                totalBadges += objMascotas.getJSONObject(i).getInt("Badges");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Sets the number shown on the launcher icon to the new total.
                        ShortcutBadger.with(getActivity()).count(totalBadges);
                        editor.putInt("totalBadges", totalBadges);
                        //-----------------------------

                        editor.commit();

                        // muestraDatos changes views, so it is posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                muestraDatos();
                            }
                        });

                    } else if (jsonResult.equals("nok")) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("Mi Veterinario");
                        alertDialog.setMessage("Error de conexión");
                        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after "ok", "nok" and a JSON error alike, so the pull-to-refresh spinner
                // stops in every case but the early returns.
                swipeContainer.setRefreshing(false);
            }
        });

        asyncTask.execute(); //Ejecutamos la clase
    }

    /**
     * Needs non-null "tipo" and "badge" arguments and a numeric "CodCli" in preferences. It
     * rebuilds every displayed value from preferences, so it is safe to call again after a
     * refresh.
     */
    private void muestraDatos() {
        shared = ssp.getSharedPreferences(shared,getActivity());

        CodigoAnimal = shared.getInt("CodigoAnimal", 0);
        CodCli = Integer.parseInt(shared.getString("CodCli", ""));
        idclinicas = shared.getString("idclinicas", "");
        imgClinica = shared.getString("imagenClinica", "");
        tipo = this.getArguments().getString("tipo");
        indexMascota = shared.getInt("indexMascota", 0);
        badge = this.getArguments().getString("badge");
        totalBadges = shared.getInt("totalBadges", 0);
        token = shared.getString("token", "");

        // Without cached pets, mascotaActual and nombre keep their earlier values, which are null
        // on first use.
        String strMascotasInfo = shared.getString("datosMascotas", null);
        indexMascota = shared.getInt("indexMascota", 0);
        if (strMascotasInfo != null) {
            try {
                arrMascotas = new JSONArray(strMascotasInfo);
                // indexMascota picks the same position here and in the per-pet category arrays
                // below.
                mascotaActual = arrMascotas.getJSONObject(indexMascota);

                nombre = mascotaActual.getString("Nombre");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //------ QUITA BADGE ----------
        if(!badge.equals("")) {
            try {
                JSONObject datos_badges = mascotaActual.getJSONObject("datos_badges");
                int badgeActual = datos_badges.getInt("badge" + tipo);
                // mascotaActual is an element of arrMascotas, so the change is kept when
                // arrMascotas is serialized below.
                datos_badges.put("badge" + tipo, 0);
                badges = mascotaActual.getInt("Badges");
                // Example: Badges 5, badgeActual 2 gives 3 for the pet, and totalBadges 7 becomes 5;
                // both are clamped at 0.
                if (badges > 0){
                    badges -= badgeActual;
                    if(badges < 0) badges = 0;
                }
                mascotaActual.put("Badges", badges);
                totalBadges -= badgeActual;
                if(totalBadges < 0) totalBadges = 0;
                ShortcutBadger.with(getActivity()).count(totalBadges);
                SecurePreferences.Editor editor = shared.edit();
                editor.putString("datosMascotas", arrMascotas.toString());
                editor.putInt("totalBadges", totalBadges);
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The server is told to reset the same counter even if the local update above threw.
            resetBadge();
        }
        //------------------------------------------------------------

        if (tipo.equals("noticias")) {
            titulo.setText(getResources().getString(R.string.noticias_mascota));
            Picasso.with(getActivity()).load(R.drawable.noticiaslabel).into(labelImagen);
        } else if (tipo.equals("consejos")) {
            titulo.setText(getResources().getString(R.string.consejos_mascota));
            Picasso.with(getActivity()).load(R.drawable.consejoslabel).into(labelImagen);
        }
        else if (tipo.equals("curiosidades")) {
            titulo.setText(getResources().getString(R.string.curiosidades_mascota));
            Picasso.with(getActivity()).load(R.drawable.curiosidadeslabel).into(labelImagen);
        }

        tituloNombre.setText(getResources().getString(R.string.para) + " " + nombre);

        // The stored value is a file name, appended to Config.IMAGEN_CLINICA_URL for Picasso.
        if( !shared.getString("imagenClinica", "").equals(""))
        {
            imgClinica = Config.IMAGEN_CLINICA_URL + shared.getString("imagenClinica",
                    "");
            Picasso.with(getActivity()).load(imgClinica).into(ImagenClinica);
        }


        // Each cached category holds one inner array per pet, so the pet's rows sit at
        // indexMascota. Any tipo other than "noticias" or "consejos" reads curiosidades.
        if (tipo.equals("noticias")) {
            try {
                arrDatos = (JSONArray) new JSONArray(shared.getString("datosNoticias", null)).get(indexMascota);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (tipo.equals("consejos")) {
            try {
                arrDatos = (JSONArray) new JSONArray(shared.getString("datosConsejos", null)).get(indexMascota);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                arrDatos = (JSONArray) new JSONArray(shared.getString("datosCuriosidades", null)).get(indexMascota);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        total = arrDatos.length();

        String str = "";
        noData.setVisibility(View.GONE);
        // The server sends one entry with an empty "Fecha" when a category has no items. total
        // becomes 0 so the list is empty and the matching message shows instead.
        if(total == 1) {
            try {
                JSONObject obj = (JSONObject) arrDatos.get(0);
                str = obj.getString("Fecha");
                if (str.equals("")) {
                    total = 0;
                    if(tipo.equals("noticias"))
                    {
                        str = getResources().getString(R.string.no_noticias);
                    }
                    else if (tipo.equals("consejos")) {
                        str = getResources().getString(R.string.no_consejos);
                    }
                    if (tipo.equals("curiosidades")) {
                        str = getResources().getString(R.string.no_curiosidades);
                    }
                    noData.setText(str);
                    noData.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // A new adapter is built on every call, so a refresh replaces the whole list.
        mAdapter = new MascotaNoticiasAdapter(getActivity(), getListData(), MascotaNoticiasFragment.this);
        listView.setAdapter(mAdapter);
    }

    /**
     * Binds the views from rootView and applies the regular font to both titles.
     */
    private void setFields() {

        listView = (ListView) rootView.findViewById(R.id.listView);
        noData = (TextView) rootView.findViewById(R.id.noData);
        titulo = (TextView) rootView.findViewById(R.id.titulo);
        tituloNombre = (TextView) rootView.findViewById(R.id.titulonombre);
        labelImagen = (ImageView) rootView.findViewById(R.id.labelimagen);
        swipeContainer = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipeContainer);
        ImagenClinica = (ImageView) rootView.findViewById(R.id.ImagenClinica);
        volver = (LinearLayout) rootView.findViewById(R.id.volver);

        titulo.setTypeface(typeface);
        tituloNombre.setTypeface(typeface);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                try {
                    Bundle data = new Bundle();

                    // The tapped position indexes arrDatos directly. That works because
                    // getListData builds rows in the same order.
                    JSONObject obj = (JSONObject) arrDatos.get(position);

                    data.putString("Imagen", obj.getString("Imagen"));
                    data.putString("PDF", obj.getString("PDF"));
                    data.putString("Titulo", obj.getString("Titulo"));
                    data.putString("Texto", obj.getString("Texto"));
                    data.putString("tipo", tipo);
                    data.putString("NombreMascota", nombre);

                    Fragment currentFragment = new MascotaDetalleFragment();
                    currentFragment.setArguments(data);
                    switchFragment(currentFragment);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Shared by both title views; it goes back to the pet's main screen for the same
        // indexMascota.
        nombreListener =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putInt("indexMascota", indexMascota);
                Fragment currentFragment = new MascotaPrincipalFragment();
                currentFragment.setArguments(data);
                switchFragment(currentFragment);
            }
        };

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDatos();
            }
        });

        swipeContainer.setColorSchemeResources(R.color.blue, R.color.green,
                R.color.blue, R.color.green);

        titulo.setOnClickListener(nombreListener);

        tituloNombre.setOnClickListener(nombreListener);

        // Does the same as nombreListener, but as a separate instance.
        volver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putInt("indexMascota", indexMascota);
                Fragment currentFragment = new MascotaPrincipalFragment();
                currentFragment.setArguments(data);
                switchFragment(currentFragment);
            }
        });
    }

    /**
     * Fire-and-forget: doReset runs off the UI thread and its reply is ignored.
     */
    private void resetBadge(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                return doReset();
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }.execute(null, null, null);
    }

    /**
     * Builds the reset request for the counter "badge" + tipo of pet CodigoAnimal, and also sends
     * the client, clinic and token. It returns the raw reply of Config.BADGES_ANDROID_URL.
     */
    private String doReset() {
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("tipo", "reset"));
        params.add(new BasicNameValuePair("badge", "badge" + tipo));
        params.add(new BasicNameValuePair("idmascotas", String.valueOf(CodigoAnimal)));
        params.add(new BasicNameValuePair("idclientes", String.valueOf(CodCli)));
        params.add(new BasicNameValuePair("idclinicas", idclinicas));

        shared = ssp.getSharedPreferences(shared,
                getActivity());
        params.add(new BasicNameValuePair("token", shared.getString("token", "")));
        showLogCat("MiVet", "reset badge" + tipo);

        return MVJSONHelper.getJSONFromUrl(Config.BADGES_ANDROID_URL,
                params);
    }

    /**
     * Makes one row per entry up to total, with id 0 and no extra text. A malformed entry ends the
     * loop, and the rows built before it are still returned.
     */
    private ArrayList<MascotaNoticiasItem> getListData() {
        ArrayList<MascotaNoticiasItem> results = new ArrayList<MascotaNoticiasItem>();

        try {
            for(int i = 0; i < total; i++)
            {
                JSONObject obj = (JSONObject) arrDatos.get(i);

                MascotaNoticiasItem newItem = new MascotaNoticiasItem(obj.getString("Imagen"), obj.getString("Titulo"), obj.getString("Texto"), 0, null);

                results.add(newItem);
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Does nothing when the fragment is detached or hosted by any activity other than
     * DashboardActivity.
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof DashboardActivity) {
            DashboardActivity dashboard = (DashboardActivity)getActivity();
            dashboard.switchContent(fragment, true, true);
        }

    }

    /**
     * Logs msg, then a second line naming the caller as class.method(File.java:line). It finds the
     * first stack frame named showLogCat and uses the frame after it. From doReset it would log
     * "at
     * es.raldetro.myveterinary.MascotaNoticiasFragment.doReset(MascotaNoticiasFragment.java:N)".
     */
    public static void showLogCat(String tag, String msg) {
        int more = 0;
        StackTraceElement[] el = Thread.currentThread().getStackTrace();
        for (int i = 0; i < el.length; i++) {
            if (el[i].getMethodName().compareTo("showLogCat") == 0) {
                more = i + 1;
                break;
            }
        }
        // If no frame matched, more stays 0 and the first frame of the trace is reported.
        String classPath = el[more].getClassName();
        // lastIndexOf gives -1 when there is no dot, so the whole name is kept.
        // "es.raldetro.myveterinary.MascotaNoticiasFragment" becomes "MascotaNoticiasFragment".
        int firstPos = classPath.lastIndexOf(".") + 1;
        String className = classPath.substring(firstPos);
        String method = el[more].getMethodName();
        String line = String.valueOf(el[more].getLineNumber());

        Log.i(tag, msg);
        Log.i(tag + " position", "at " + classPath + "." + method + "("
                + className + ".java:" + line + ")");
    }

}
