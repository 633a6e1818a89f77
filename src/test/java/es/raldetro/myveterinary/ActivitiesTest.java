/*
 * Checks the screens shown before the dashboard by driving real activities under Robolectric and
 * reading what they store, start and display. Each test gets a stub ClinicServer from the shared
 * setup. It reads the server's data() to check what reached it and its outbox() to check what was
 * sent. It edits that data, or stops the server, to force refusals and connection failures.
 * Outcomes are checked through stored preferences, field errors, dialog text and the next started
 * intent.
 */
package es.raldetro.myveterinary;

import static es.raldetro.myveterinary.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.clinic.ClinicServer;

/** The screens before the dashboard: start, login, language, legal link, password, account, clinic. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /**
     * Kept so tests can inspect or change the stub's state after the activity under test has
     * talked to it.
     */
    private ClinicServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
    }

    @Test
    public void startRoutesBySessionAndExits() {
        // A first launch with no stored session must ask only for the notification permission and
        // then route to login.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(first).getLastRequestedPermission().requestedPermissions);
        follow(first, LoginActivity.class);

        // Storing a client code and clinic id is enough for the start screen to treat the user as
        // signed in and open the dashboard.
        prefs().edit().putString("CodCli", "101").putString("idclinicas", "1").commit();
        follow(Robolectric.buildActivity(MainActivity.class).setup().get(), DashboardActivity.class);

        Intent exit = new Intent().putExtra("EXIT", true);
        // Only create() runs here, so the test proves that the EXIT extra alone makes the start
        // screen finish during creation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, exit).create().get();
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginStoresSessionBadgesAndToken() throws Exception {
        login("ana@example.com", "ana123");
        assertEquals("101", prefs().getString("CodCli", null));
        assertEquals("1", prefs().getString("idclinicas", null));
        // Luna 1 + 2 + 1, Toby 1 + 1.
        assertEquals(6, prefs().getInt("totalBadges", 0));
        String token = prefs().getString("token", "");
        // The token is generated locally with a "stub-" prefix and must also show up in the
        // server's data, so the test waits for it to be posted.
        until(() -> server.data().toString().contains(token));
        assertTrue(token.startsWith("stub-"));
    }

    @Test
    public void loginValidatesFieldsBeforeSending() {
        // With both fields empty, each gets the required-field error and focus lands on the email
        // field, the first one checked.
        LoginActivity login = submitLogin("", "");
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        assertTrue(email.hasFocus());

        // A value without "@" fails the email check, so no request is made: no dialog appears and
        // the screen stays open.
        login = submitLogin("ana.example.com", "ana123");
        assertEquals(login.getString(R.string.error_invalid_email),
                ((EditText) login.findViewById(R.id.email)).getError().toString());
        settle();
        assertFalse(login.isFinishing());
        assertNull(dialogMessage());
    }

    @Test
    public void loginShowsEachServerRefusal() throws Exception {
        LoginActivity login = submitLogin("ana@example.com", "wrong");
        dialog("Usuario o contraseña incorrectos");
        assertFalse(login.isFinishing());
        submitLogin("marta@example.com", "marta123");
        dialog("Este usuario no tiene mascotas asociadas, por favor consulte con su clínica");
        submitLogin("pedro@example.com", "pedro123");
        dialog("Clínica San Antón no tiene autorización para usar la aplicación.\nPor favor, póngase en contacto con su clínica.");
        // Removing entry 1 from the stub's clinic list makes Luis's login fail, and the app
        // reports that as a connection error rather than a refusal.
        server.data().getJSONArray("clinicas").remove(1);
        submitLogin("luis@example.com", "luis123");
        dialog("Error de conexión");
        // None of the four refused logins may leave a client code stored.
        assertNull(prefs().getString("CodCli", null));
    }

    @Test
    public void loginWithoutServerSaysTheConnectionIsOff() throws Exception {
        ClinicServer.stop();
        LoginActivity login = submitLogin("ana@example.com", "ana123");
        dialog("La conexión a internet parece estar desactivada");
        assertFalse(login.isFinishing());

        // An empty reply body must give the same message as an unreachable server. The earlier
        // dialog is reset so the check sees only the new one.
        emptyReplies();
        ShadowAlertDialog.reset();
        submitLogin("ana@example.com", "ana123");
        dialog("La conexión a internet parece estar desactivada");
    }

    @Test
    public void languageFlagSwitchesLocaleOrLogsInAgain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no credentials typed, the flag restarts login in the chosen language; the Spanish
        // label "Entrar" and index "0" show the switch took effect.
        login.findViewById(R.id.castellano).performClick();
        LoginActivity spanish = follow(login, LoginActivity.class);
        assertEquals("Entrar", ((Button) spanish.findViewById(R.id.email_sign_in_button)).getText().toString());
        assertEquals("0", prefs().getString("indexIdioma", null));

        type(spanish, R.id.email, "ana@example.com");
        type(spanish, R.id.password, "ana123");
        // With credentials already typed, a flag click signs in instead, so the screen finishes
        // into the dashboard and stores index "6" for English.
        spanish.findViewById(R.id.ingles).performClick();
        until(spanish::isFinishing);
        follow(spanish, DashboardActivity.class);
        assertEquals("6", prefs().getString("indexIdioma", null));
    }

    @Test
    public void legalLinkOpensBrowser() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.condiciones_legales).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.vet-legal.example/condiciones-legales/", intent.getDataString());
    }

    @Test
    public void forgottenPasswordOutcomes() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.olvido_pass_button).performClick();
        OlvidoPassActivity olvido = follow(login, OlvidoPassActivity.class);
        type(olvido, R.id.email, "ana@example.com");
        olvido.findViewById(R.id.send_button).performClick();
        AlertDialog sent = dialog("Hemos enviado su contraseña a la dirección de correo indicada");
        // A known email produces one "enviar_pass" request carrying that address; confirming the
        // dialog closes the screen and returns to login.
        JSONObject mail = server.outbox().get(0);
        assertEquals("enviar_pass", mail.getString("tipo"));
        assertEquals("ana@example.com", mail.getString("email"));
        press(sent, DialogInterface.BUTTON_POSITIVE);
        assertTrue(olvido.isFinishing());
        follow(olvido, LoginActivity.class);

        OlvidoPassActivity noapp = Robolectric.buildActivity(OlvidoPassActivity.class).setup().get();
        type(noapp, R.id.email, "pedro@example.com");
        noapp.findViewById(R.id.send_button).performClick();
        dialog("Su clínica no tiene autorización para usar la aplicación.\nPor favor, póngase en contacto con su clínica.");

        // An unknown address sends no mail: the outbox still holds only the first request, and the
        // screen moves on to the new-clinic form.
        OlvidoPassActivity unknown = Robolectric.buildActivity(OlvidoPassActivity.class).setup().get();
        type(unknown, R.id.email, "nadie@example.com");
        unknown.findViewById(R.id.send_button).performClick();
        until(unknown::isFinishing);
        follow(unknown, NuevaClinicaActivity.class);
        assertEquals(1, server.outbox().size());
    }

    @Test
    public void forgottenPasswordValidatesAndGoesBack() {
        OlvidoPassActivity olvido = Robolectric.buildActivity(OlvidoPassActivity.class).setup().get();
        type(olvido, R.id.email, "ana");
        olvido.findViewById(R.id.send_button).performClick();
        assertEquals(olvido.getString(R.string.error_invalid_email),
                ((EditText) olvido.findViewById(R.id.email)).getError().toString());

        olvido.findViewById(R.id.back_button).performClick();
        follow(olvido, LoginActivity.class);
        // System Back on this screen starts the start screen with EXIT set, rather than returning
        // to login.
        olvido.onBackPressed();
        Intent main = shadowOf(olvido).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("EXIT", false));
    }

    @Test
    public void noAccountLeadsToPasswordOrExits() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.no_cuenta).performClick();
        NoCuentaActivity noCuenta = follow(login, NoCuentaActivity.class);
        noCuenta.findViewById(R.id.olvido_pass_button).performClick();
        follow(noCuenta, OlvidoPassActivity.class);

        noCuenta.onBackPressed();
        Intent main = shadowOf(noCuenta).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("EXIT", false));
        // CLEAR_TOP makes the start screen come back on top of the existing task, so the EXIT
        // extra closes the app from there.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void newClinicRequiresNameAndCityThenSends() throws Exception {
        NuevaClinicaActivity nueva = Robolectric.buildActivity(NuevaClinicaActivity.class).setup().get();
        // The name is checked before the city, so an empty form shows only the name error first.
        nueva.findViewById(R.id.send_button).performClick();
        assertEquals(nueva.getString(R.string.nombre_clinica_required),
                ((EditText) nueva.findViewById(R.id.nombreclinica)).getError().toString());
        type(nueva, R.id.nombreclinica, "Clínica Nueva");
        nueva.findViewById(R.id.send_button).performClick();
        assertEquals(nueva.getString(R.string.ciudad_clinica_required),
                ((EditText) nueva.findViewById(R.id.ciudadclinica)).getError().toString());
        // Letting pending work finish before reading the outbox proves that neither invalid submit
        // sent anything.
        settle();
        assertTrue(server.outbox().isEmpty());

        type(nueva, R.id.ciudadclinica, "Burgos");
        nueva.findViewById(R.id.send_button).performClick();
        AlertDialog ok = dialog("Los datos han sido enviados correctamente");
        JSONObject request = server.outbox().get(0);
        assertEquals("nueva_clinica", request.getString("tipo"));
        assertEquals("Clínica Nueva", request.getString("nombre"));
        assertEquals("Burgos", request.getString("ciudad"));
        // Confirming the success dialog returns to login.
        press(ok, DialogInterface.BUTTON_POSITIVE);
        follow(nueva, LoginActivity.class);
    }
}
