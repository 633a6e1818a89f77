/*
 * Shows the login form, checks it locally, posts user and password to the login URL in the
 * background and, on an "ok" reply, stores the client, clinic, pet, appointment, treatment and
 * content data in secure preferences before opening DashboardActivity. Other reply codes each
 * raise a dialog. Flag taps change the app locale through estableceLenguaje, which saves the
 * chosen index, then retries the login when both fields are filled or else relaunches the activity
 * so the layout reloads in the new language. After a successful login an FCM token is requested
 * asynchronously, saved, and sent to the token URL with the stored CodCli and idclinicas.
 */
package es.raldetro.myveterinary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.securepreferences.SecurePreferences;

import es.raldetro.config.Config;
import es.raldetro.util.MVAsyncTask;
import es.raldetro.util.MVJSONHelper;
import es.raldetro.util.SecureSharedPreferences;
import es.raldetro.util.UICircularImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity {

    // Values for email and password at the time of the login attempt.
    private String email;

    /**
     * Together with email, holds the form text captured in attemptLogin or estableceLenguaje; the
     * background step of doLogin reads both, so they must be set before doLogin runs.
     */
    private String password;

    // UI references.
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button signInButton;
    private Button nocuentaButton;
    private Button olvidoPassButton;
    private ScrollView sv;
    private LinearLayout ln;
    private TextView condiciones_legales;
    private TextView.OnEditorActionListener passwordListener;
    private View.OnClickListener signInButtonListener;
    private View.OnClickListener olvidoPassButtonListener;
    private View.OnClickListener nocuentaButtonListener;
    /**
     * Secure preferences store opened at the start of onCreate; the other methods read and write
     * through it, so it must be assigned before estableceLenguaje is first called.
     */
    private SecurePreferences shared;
    private SecureSharedPreferences ssp = new SecureSharedPreferences();
    /**
     * Result code of the latest login reply, such as "ok", "nousuario", "nomascotas", "noapp" or
     * "nok"; each value selects one branch in onAsyncTaskPostExecute.
     */
    private String jsonResult;
    private JSONObject mainJson;
    private JSONObject jsonBadges;
    /**
     * FCM registration token, assigned only in getToken's success callback, so it stays null until
     * that callback has run.
     */
    private String regid;
    /**
     * Raw login reply, written by the background step of doLogin and read afterwards by its
     * post-execute step; null or empty is handled as no connection.
     */
    private String responseJson;

    /**
     * Set from the login reply before getRegId is called, because actualizaToken sends it together
     * with idclinicas and the token.
     */
    private String CodCli;
    private String idclinicas;
    private UICircularImage bandera_es;
    private View.OnClickListener bandera_esListener;
    private UICircularImage bandera_ca;
    private View.OnClickListener bandera_caListener;
    private UICircularImage bandera_eu;
    private View.OnClickListener bandera_euListener;
    private UICircularImage bandera_ga;
    private View.OnClickListener bandera_gaListener;
    private UICircularImage bandera_va;
    private View.OnClickListener bandera_vaListener;
    private UICircularImage bandera_al;
    private View.OnClickListener bandera_alListener;
    private UICircularImage bandera_en;
    private View.OnClickListener bandera_enListener;
    private UICircularImage bandera_po;
    private View.OnClickListener bandera_poListener;
    /**
     * Position in idiomas of the current language; the flag listeners use the same order: es 0, ca
     * 1, eu 2, ga 3, va 4, al 5, en 6, po 7.
     */
    private int indexIdioma;
    /**
     * Language codes handed to Locale; a stored index outside 0..7 makes the lookup in onCreate
     * throw ArrayIndexOutOfBoundsException.
     */
    private String idiomas[] = {"es","ca","eu","ga","va","al","en","po"};
    private FirebaseMessaging gcm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are opened first because the language lookup and estableceLenguaje both read
        // and write shared.
        shared = ssp.getSharedPreferences(shared, this);
        // With no stored value the default "6" selects idiomas[6], which is "en".
        indexIdioma = Integer.parseInt(shared.getString("indexIdioma", "6"));
        // Runs before setContentView so the layout inflates with the saved locale; relogin and
        // needsRebootActivity are false because the form fields are not bound yet and no restart
        // is wanted here.
        estableceLenguaje(false, indexIdioma, idiomas[indexIdioma], false);
        setContentView(R.layout.login_activity);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
        int height = displayMetrics.heightPixels;
        // On displays 800 pixels tall or less the main layout is pulled up by a negative 50 pixel
        // top margin; the cast needs mainLayout's parent to be a FrameLayout, otherwise it throws
        // ClassCastException.
        if (height<=800){
            ln = (LinearLayout) findViewById(R.id.mainLayout);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)ln.getLayoutParams();
            params.setMargins(0, -50, 0, 0);
            ln.setLayoutParams(params);
        }
        // setFields must run before setListeners, which attaches handlers to the views it looks
        // up.
        setFields();
        setListeners();
    }

    private void setFields(){
        // Se cargan los controles para poder accder a ellos desde el Activity y se añaden sus escuchadores y propiedades
        emailEditText = (EditText) findViewById(R.id.email);
        passwordEditText = (EditText) findViewById(R.id.password);
        signInButton = (Button) findViewById(R.id.email_sign_in_button);
        nocuentaButton = (Button) findViewById(R.id.no_cuenta);
        olvidoPassButton = (Button) findViewById(R.id.olvido_pass_button);
        sv = (ScrollView)findViewById(R.id.mainScrollView);
        ln = (LinearLayout) findViewById(R.id.mainLayout);
        bandera_es = (UICircularImage) findViewById(R.id.castellano);
        bandera_en = (UICircularImage) findViewById(R.id.ingles);
        bandera_po = (UICircularImage) findViewById(R.id.portugues);
        bandera_al = (UICircularImage) findViewById(R.id.aleman);
        condiciones_legales = (TextView) findViewById(R.id.condiciones_legales);
        condiciones_legales.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the terms page in whichever app handles ACTION_VIEW; startActivity throws
                // ActivityNotFoundException if no app can.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vet-legal.example/condiciones-legales/"));
                startActivity(browserIntent);
            }
        });

    }

    private void setListeners(){

        passwordListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Starts the login for the custom R.id.login IME action or for IME_NULL, which the
                // Enter key reports; returning true marks the event as handled.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        };

        passwordEditText.setOnEditorActionListener(passwordListener);

        signInButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        };

        signInButton.setOnClickListener(signInButtonListener);

        olvidoPassButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                olvidoPass();
            }
        };

        olvidoPassButton.setOnClickListener(olvidoPassButtonListener);

        nocuentaButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noCuenta();
            }
        };

        nocuentaButton.setOnClickListener(nocuentaButtonListener);

        // Flag taps pass relogin and needsRebootActivity as true, so a tap either retries a
        // filled-in login or restarts the screen in the chosen language.
        bandera_esListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                estableceLenguaje(true, 0,"es", true);
            }
        };
        bandera_es.setOnClickListener(bandera_esListener);

        bandera_caListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                estableceLenguaje(true, 1,"ca", true);
            }
        };

        bandera_enListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                estableceLenguaje(true, 6, "en", true);
            }
        };
        bandera_en.setOnClickListener(bandera_enListener);

        bandera_poListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                estableceLenguaje(true, 7, "po", true);
            }
        };
        bandera_po.setOnClickListener(bandera_poListener);

        bandera_gaListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                estableceLenguaje(true, 3, "ga", true);
            }
        };

        bandera_euListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                estableceLenguaje(true, 2,"eu", true);
            }
        };

        bandera_vaListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                estableceLenguaje(true, 4, "va", true);
            }
        };

        bandera_alListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                estableceLenguaje(true, 5, "al", true);
            }
        };
        bandera_al.setOnClickListener(bandera_alListener);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {

        // Reseteo de errores
        emailEditText.setError(null);
        // Both errors are cleared first so a field stays marked only while the current attempt
        // still finds it invalid.
        passwordEditText.setError(null);

        // Obtención de los datos del formulario
        email = emailEditText.getText().toString();
        password = passwordEditText.getText().toString();

        // Password is checked before email and each failure overwrites focusView, so when both
        // fail the focus ends on the email field.
        boolean cancel = false;
        View focusView = null;

        // Comprobación de validez del password
        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError(getString(R.string.error_field_required));
            focusView = passwordEditText;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            passwordEditText.setError(getString(R.string.error_invalid_password));
            focusView = passwordEditText;
            cancel = true;
        }

        // Comprobación de validez del email
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.error_field_required));
            focusView = emailEditText;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailEditText.setError(getString(R.string.error_invalid_email));
            focusView = emailEditText;
            cancel = true;
        }

        // cancel becomes true only in branches that also set focusView, so requestFocus never runs
        // on null.
        if (cancel) {
            // Hay algún error de validación. Se indica el error y se pone el foco en el campo erróneo.
            focusView.requestFocus();
        } else {
            doLogin();
        }
    }

    /**
     * Only looks for an '@' anywhere in the text: "a@b" passes, "ab" fails, and "@" alone passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return true;
    }

    /**
     * Runs the login request through MVAsyncTask: onAsyncTaskDoInBackground fetches the reply into
     * responseJson, and onAsyncTaskPostExecute parses it to either store the session or show a
     * dialog.
     */
    private void doLogin(){
        MVAsyncTask mvat = new MVAsyncTask(this);
        mvat.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
            @Override
            public void onAsyncTaskPreExecute(MVAsyncTask mvat) {

            }

            @Override
            public void onAsyncTaskPostExecute(MVAsyncTask mvat) {
                // A null or empty reply, which the background step leaves when the request throws,
                // is reported as the internet connection being off and nothing is parsed.
                if(responseJson == null || responseJson.equals("")){
                    new AlertDialog.Builder(LoginActivity.this)
                            .setTitle("Error")
                            .setMessage("La conexión a internet parece estar desactivada")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    return;
                }
                try {
                    mainJson = new JSONObject(responseJson);
                    // A reply without "result" throws JSONException, caught at the end of this
                    // method, so no dialog appears.
                    jsonResult = mainJson.getString("result");

                    // On "ok" every key read below must be present; a missing one throws before
                    // editor.commit, so nothing is saved and the login screen stays open.
                    if (jsonResult.equals("ok")){

                        JSONObject jsonDatosCliente= mainJson.getJSONObject("datosCliente");
                        JSONObject jsonDatosClinica= mainJson.getJSONObject("datosClinica");
                        JSONArray jsonDatosPacientes = mainJson.getJSONArray("datosMascotas");
                        JSONArray jsonDatosCitas = mainJson.getJSONArray("datosCitas");
                        JSONArray jsonDatosTratamientos = mainJson.getJSONArray("datosTratamientos");
                        JSONArray jsonDatosNoticias = mainJson.getJSONArray("datosNoticias");
                        JSONArray jsonDatosConsejos = mainJson.getJSONArray("datosConsejos");
                        JSONArray jsonDatosCuriosidades = mainJson.getJSONArray("datosCuriosidades");


                        // totalMascotas arrives as a string; a non-numeric value makes parseInt
                        // throw NumberFormatException, which the JSONException handler does not
                        // catch.
                        int totalMascotas = Integer.parseInt(mainJson.getString("totalMascotas"));

                        // CodCli and idclinicas are assigned before getRegId because the token
                        // callback sends them to the server.
                        CodCli = jsonDatosCliente.getString("CodCli");
                        idclinicas = jsonDatosCliente.getString("idclinicas");
                        getRegId();
                        SecurePreferences.Editor editor = shared.edit();
                        editor.putString("idclinicas", jsonDatosCliente.getString("idclinicas"));
                        editor.putString("CodCli", jsonDatosCliente.getString("CodCli"));
                        // getRegId has only started the token request, so this writes regid as it
                        // stands now; the callback stores the token again under the same key once
                        // it arrives.
                        editor.putString("token", regid);
                        editor.putString("usuario", jsonDatosCliente.getString("Usuario"));
                        editor.putString("nombreCliente", jsonDatosCliente.getString("NomClte"));
                        editor.putString("imagenClinica", jsonDatosClinica.getString("imagenApp"));
                        editor.putBoolean("recibirNotificaciones", true);
                        editor.putInt("totalMascotas", totalMascotas);
                        // Whole reply sections are kept as JSON strings under the same key names
                        // the reply uses.
                        editor.putString("datosCliente", jsonDatosCliente.toString());
                        editor.putString("datosClinica", jsonDatosClinica.toString());
                        editor.putString("datosMascotas", jsonDatosPacientes.toString());
                        editor.putString("datosCitas", jsonDatosCitas.toString());
                        editor.putString("datosTratamientos", jsonDatosTratamientos.toString());
                        editor.putString("datosNoticias", jsonDatosNoticias.toString());
                        editor.putString("datosConsejos", jsonDatosConsejos.toString());
                        editor.putString("datosCuriosidades", jsonDatosCuriosidades.toString());

                        // The launcher badge is the sum of each pet's "Badges": pets with 2, 0 and
                        // 3 give 5. If a pet lacks the key, the loop stops there and the sum so
                        // far is kept.
                        int totalBadges = 0;
                        try {
                            for (int i = 0; i<jsonDatosPacientes.length(); i++) totalBadges += jsonDatosPacientes.getJSONObject(i).getInt("Badges");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ShortcutBadger.with(LoginActivity.this).count(totalBadges);
                        editor.putInt("totalBadges", totalBadges);
                        // All values are committed in one batch before the dashboard is opened.
                        editor.commit();



                        Intent newActivity = new Intent(LoginActivity.this, DashboardActivity.class);
                        // Finishing removes the login screen from the back stack, so leaving the
                        // dashboard does not return here.
                        finish();
                        startActivity(newActivity);
                    }

                    // These checks are separate ifs, but each compares one exact string, so at
                    // most one dialog appears; an unrecognised code shows none.
                    if (jsonResult.equals("nousuario")){

                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("Login")
                                .setMessage("Usuario o contraseña incorrectos")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();

                    } if(jsonResult.equals("nomascotas")){

                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("Login")
                                .setMessage("Este usuario no tiene mascotas asociadas, por favor consulte con su clínica")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }

                    if(jsonResult.equals("noapp")){

                        try {
                            // The "datos" text opens the message and names who lacks access; if
                            // the key is missing the inner catch skips the dialog.
                            String datos = mainJson.getString("datos");
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle("Login")
                                    .setMessage(datos + " no tiene autorización para usar la aplicación.\nPor favor, póngase en contacto con su clínica.")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (jsonResult.equals("nok")) {

                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle("Login")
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

            @Override
            public void onAsyncTaskProgressUpdate(MVAsyncTask mvat) {

            }

            @Override
            public void onAsyncTaskDoInBackground(MVAsyncTask mvat) {

                try{
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                    // The form values go out as the "usuario" and "password" parameters.
                    nameValuePairs.add(new BasicNameValuePair("usuario", email));
                    nameValuePairs.add(new BasicNameValuePair("password", password));
                    // The result reaches onAsyncTaskPostExecute only through the responseJson
                    // field. If the request throws, responseJson is emptied.
                    responseJson = MVJSONHelper.getJSONFromUrl(Config.LOGIN_URL_TOTAL, nameValuePairs);

                }catch(Exception e){
                    responseJson = "";

                    e.printStackTrace();
                }

            }


        });
        mvat.execute();


    }

    /**
     * Asks FCM for the registration token; the listener runs later, after doLogin's handler has
     * returned. On failure only a log line is written and regid keeps its value; on success the
     * token is saved under "token" and sent by actualizaToken.
     */
    public void getToken() {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.d("Token","Fetching FCM registration token failed");
                    return;
                } else {
                    regid = task.getResult();
                    shared.edit().putString("token", regid).commit();
                    actualizaToken();
                }
            }
        });
    }

    /**
     * Only delegates to getToken, so it returns before any token is known.
     */
    public void getRegId(){
        getToken();
    }

    /**
     * Posts CodCli, idclinicas and regid to the token URL on a background thread and ignores the
     * reply; those fields must already be set, which doLogin does before getRegId.
     */
    public void actualizaToken(){

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("CodCli", CodCli));
                nameValuePairs.add(new BasicNameValuePair("idclinicas", idclinicas));
                nameValuePairs.add(new BasicNameValuePair("token", regid));

                return MVJSONHelper.getJSONFromUrl(Config.TOKEN_URL, nameValuePairs);
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }.execute(null, null, null);

    }

    private void getBadges(){
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                try{
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                    nameValuePairs.add(new BasicNameValuePair("tipo", "consultatotal"));
                    nameValuePairs.add(new BasicNameValuePair("idclientes", CodCli));
                    nameValuePairs.add(new BasicNameValuePair("idclinicas", idclinicas));

                    String result = MVJSONHelper.getJSONFromUrl(Config.BADGES_ANDROID_URL, nameValuePairs);

                    JSONObject jObject = new JSONObject(result);
                    jsonResult = jObject.getString("result");

                    int totalBadges;
                    int globalbadgecitas = 0;
                    int globalbadgerecordatorios = 0;
                    int globalbadgenoticias = 0;
                    int globalbadgeconsejos = 0;
                    int globalbadgecuriosidades = 0;

                    if (jsonResult.equals("ok")){

                        jsonBadges = jObject.getJSONObject("datos");
                        globalbadgecitas = jsonBadges.getInt("badgecitas");
                        globalbadgerecordatorios = jsonBadges.getInt("badgerecordatorios");
                        globalbadgenoticias = jsonBadges.getInt("badgenoticias");
                        globalbadgeconsejos = jsonBadges.getInt("badgeconsejos");
                        globalbadgecuriosidades = jsonBadges.getInt("badgecuriosidades");

                    }

                    totalBadges = globalbadgecitas + globalbadgerecordatorios + globalbadgeconsejos
                            + globalbadgenoticias + globalbadgecuriosidades;

                    ShortcutBadger.with(getApplicationContext()).count(totalBadges);
                    shared = ssp.getSharedPreferences(shared, LoginActivity.this);
                    SecurePreferences.Editor editor = shared.edit();

                    editor.putInt("totalBadges", totalBadges);
                    editor.commit();
                    return "";
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String result) {

            }
        }.execute(null, null, null);

    }

    /**
     * Stores the index first so the choice survives a restart, then switches the locale of the app
     * resources. With relogin, if both fields hold text, it retries the login and returns without
     * restarting. Otherwise needsRebootActivity starts a new LoginActivity so the layout
     * reinflates in the new language, and finishes this one.
     */
    private void estableceLenguaje(boolean relogin, int indexIdioma, String codIdioma, boolean needsRebootActivity){
        SecurePreferences.Editor editor = shared.edit();
        editor.putInt("indexIdioma", indexIdioma);
        // The index is committed before anything else, so the choice is stored even when no login
        // or restart follows.
        editor.commit();
        if (codIdioma !=""){
            Locale myLocale = new Locale(codIdioma);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            // updateConfiguration affects later resource lookups and inflation; views already on
            // screen keep their old text, which is why a restart is used.
            res.updateConfiguration(conf, dm);

            if(relogin){
                // Only emptiness is checked here; the full checks, including the '@' rule, run
                // inside attemptLogin.
                email = emailEditText.getText().toString();
                password = passwordEditText.getText().toString();
                boolean cancel = false;
                // Comprobación de validez del password
                if (TextUtils.isEmpty(password)) {
                    cancel = true;
                }

                // Comprobación de validez del email
                if (TextUtils.isEmpty(email)) {
                    cancel = true;
                }

                if (!cancel) {
                    attemptLogin();
                    // Returning skips the restart, so the screen keeps its old-language text while
                    // the login runs.
                    return;
                }

            }
            if(needsRebootActivity) {
                Intent refresh = new Intent(this, LoginActivity.class);
                startActivity(refresh);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Sends the whole task to the background instead of finishing, so Back leaves the login
        // screen alive rather than returning to the activity below it.
        moveTaskToBack(true);
    }

    public void olvidoPass(){
        Intent newActivity = new Intent(LoginActivity.this, OlvidoPassActivity.class);
        // The login screen is not finished, so Back from the password reset screen returns here;
        // noCuenta works the same way.
        startActivity(newActivity);
    }

    public void noCuenta(){
        Intent newActivity = new Intent(LoginActivity.this, NoCuentaActivity.class);
        startActivity(newActivity);
    }

}
