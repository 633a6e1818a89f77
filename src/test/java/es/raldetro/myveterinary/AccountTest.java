/*
 * Runs the account screens end to end under Robolectric against a stub clinic server, logging in
 * as the server's first client and driving the dashboard's menu. Each test checks both what the
 * app shows and what reached the server or the stored preferences. Several also stop the server to
 * see what a send that cannot connect leaves on screen. setUp provides a server for every test,
 * and ana reads that server's record of the client.
 */
package es.raldetro.myveterinary;

import static es.raldetro.myveterinary.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.clinic.ClinicServer;

/** My profile, contact and settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private ClinicServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
    }

    private static JSONObject ana(ClinicServer server) throws Exception {
        return server.data().getJSONArray("clientes").getJSONObject(0);
    }

    /**
     * The profile is posted at once, with poblacion reaching the server as Localidad. The locally
     * stored client data changes only when the pet list is pulled to refresh.
     */
    @Test
    public void profileChangeIsSentAndSeenOnNextRefresh() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_miperfil);
        MiPerfilFragment perfil = shown(dashboard, MiPerfilFragment.class);
        assertEquals("Ana García", ((EditText) perfil.getView().findViewById(R.id.nombre)).getText().toString());
        assertEquals("ana@example.com", ((EditText) perfil.getView().findViewById(R.id.usuario)).getText().toString());

        type(perfil, R.id.nombre, "Ana García López");
        type(perfil, R.id.poblacion, "Getafe");
        click(perfil, R.id.btnEnviar);
        dialog("Información enviada correctamente");
        assertEquals("Getafe", ana(server).getString("Localidad"));

        shadowOf(dashboard).clickMenuItem(R.id.menu_mascotas);
        swipe(shown(dashboard, MascotaListadoFragment.class), R.id.swipeContainer);
        // The refresh reply lands later, so the check repeats until datosCliente carries the new
        // name.
        until(() -> new JSONObject(prefs().getString("datosCliente", "{}")).getString("NomClte").equals("Ana García López"));
    }

    /**
     * The two checks run in order, empty confirmation before mismatch, and neither one sends
     * anything. A matching pair is sent and the field cleared, while a failed send keeps the typed
     * password.
     */
    @Test
    public void passwordChangeNeedsBothEqualFields() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_miperfil);
        MiPerfilFragment perfil = shown(dashboard, MiPerfilFragment.class);
        type(perfil, R.id.password, "nueva1");
        click(perfil, R.id.btnEnviarAcceso);
        assertEquals("Debe indicar la contraseña y su confirmación", dialogMessage());
        type(perfil, R.id.password2, "nueva2");
        click(perfil, R.id.btnEnviarAcceso);
        assertEquals("Las contraseñas no coinciden", dialogMessage());
        // Pending work finishes before the server record is read, so an unsent change cannot slip
        // past the check.
        settle();
        assertEquals("ana123", ana(server).getString("password"));

        type(perfil, R.id.password2, "nueva1");
        click(perfil, R.id.btnEnviarAcceso);
        dialog("Información enviada correctamente");
        assertEquals("nueva1", ana(server).getString("password"));
        assertEquals("", ((EditText) perfil.getView().findViewById(R.id.password)).getText().toString());

        // stop is static and shuts the stub server, so the next send fails to connect.
        ClinicServer.stop();
        type(perfil, R.id.password, "nueva3");
        type(perfil, R.id.password2, "nueva3");
        click(perfil, R.id.btnEnviarAcceso);
        dialog("Error de conexión");
        assertEquals("nueva3", ((EditText) perfil.getView().findViewById(R.id.password)).getText().toString());
    }

    /**
     * Both phone buttons start ACTION_DIAL with the clinic's numbers. The message reaches the
     * server's outbox with the client's name, the subject is cleared on success, and the text is
     * kept when the send fails.
     */
    @Test
    public void contactDialsAndSendsAMessage() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_contacto);
        ContactoFragment contacto = shown(dashboard, ContactoFragment.class);
        click(contacto, R.id.btnTelefono);
        Intent dial = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:34911222333", dial.getDataString());
        click(contacto, R.id.btnUrgencias);
        assertEquals("tel:34600111222", shadowOf(dashboard).getNextStartedActivity().getDataString());

        type(contacto, R.id.asunto, "Horario");
        type(contacto, R.id.texto, "¿Abren el sábado?");
        click(contacto, R.id.btnEnviar);
        dialog("Información enviada correctamente");
        JSONObject message = server.outbox().get(0);
        assertEquals("contacto", message.getString("tipo"));
        assertEquals("Ana García", message.getString("nombre"));
        assertEquals("¿Abren el sábado?", message.getString("texto"));
        assertEquals("", ((EditText) contacto.getView().findViewById(R.id.asunto)).getText().toString());

        ClinicServer.stop();
        type(contacto, R.id.texto, "¿Y el domingo?");
        click(contacto, R.id.btnEnviar);
        dialog("Error de conexión");
        assertEquals("¿Y el domingo?", ((EditText) contacto.getView().findViewById(R.id.texto)).getText().toString());
    }

    /**
     * With the clinic's movil field removed, only the emergency button disappears.
     */
    @Test
    public void contactWithoutAnEmergencyNumberHidesItsButton() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        forgetClinicField("movil");
        shadowOf(dashboard).clickMenuItem(R.id.menu_contacto);
        ContactoFragment contacto = shown(dashboard, ContactoFragment.class);
        assertFalse(visible(contacto.getView().findViewById(R.id.btnUrgencias)));
        assertTrue(visible(contacto.getView().findViewById(R.id.btnTelefono)));
    }

    /**
     * switchIdioma here drives recibirNotificaciones, and the choice must survive a reload from
     * the background. Choosing Spanish then stores index 0, finishes the dashboard and starts a
     * single new one in Spanish.
     */
    @Test
    public void settingsSwitchNotificationsAndLanguage() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_configuracion);
        ConfiguracionFragment settings = shown(dashboard, ConfiguracionFragment.class);
        ((Switch) settings.getView().findViewById(R.id.switchIdioma)).setChecked(false);
        assertFalse(prefs().getBoolean("recibirNotificaciones", true));
        ana(server).put("NomClte", "Ana G.");
        // Coming back from the background reloads the client, which shows up as the changed name
        // in datosCliente.
        backFromBackground(dashboard);
        until(() -> prefs().getString("datosCliente", "").contains("Ana G."));
        assertFalse(prefs().getBoolean("recibirNotificaciones", true));
        assertFalse(((Switch) settings.getView().findViewById(R.id.switchIdioma)).isChecked());

        assertTrue(((RadioButton) settings.getView().findViewById(R.id.radio_en)).isChecked());
        click(settings, R.id.radio_es);
        assertTrue(dashboard.isFinishing());
        assertEquals("0", prefs().getString("indexIdioma", null));
        DashboardActivity spanish = follow(dashboard, DashboardActivity.class);
        // Once the restart is followed, no other dashboard start is waiting.
        assertEquals(0, dashboardsStarted(dashboard));
        shadowOf(spanish).clickMenuItem(R.id.menu_configuracion);
        assertEquals("Configuración", ((TextView) shown(spanish, ConfiguracionFragment.class).getView().findViewById(R.id.titulo)).getText().toString());

        shadowOf(spanish).clickMenuItem(R.id.menu_miclinica);
        MiClinicaFragment clinic = shown(spanish, MiClinicaFragment.class);
        // Back on a top-level screen starts no dashboard and leaves only the clinic screen in the
        // content frame.
        spanish.onBackPressed();
        assertEquals(0, dashboardsStarted(spanish));
        assertEquals(Collections.singletonList(clinic), inContentFrame(spanish));
    }

    /**
     * All the confirmations pass but the send fails, so CodCli 101 stays stored and the client is
     * still logged in.
     */
    @Test
    public void unsubscribeThatCannotBeSentKeepsTheSession() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_configuracion);
        ConfiguracionFragment settings = shown(dashboard, ConfiguracionFragment.class);
        ana(server).put("NomClte", "Ana G.");
        // The same background reload as in the settings test; the test waits for it before
        // stopping the server.
        backFromBackground(dashboard);
        until(() -> prefs().getString("datosCliente", "").contains("Ana G."));
        ClinicServer.stop();
        click(settings, R.id.btnEnviar);
        press(dialog(dashboard.getString(R.string.baja1)), DialogInterface.BUTTON_POSITIVE);
        press(dialog(dashboard.getString(R.string.baja2)), DialogInterface.BUTTON_POSITIVE);
        // The third dialog's message holds the clinic's name, so the test takes it as the latest
        // dialog instead of matching its text.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        dialog("Error de conexión, por favor, inténtalo más tarde o ponte en contacto con tu clínica");
        assertEquals("101", prefs().getString("CodCli", null));
    }

    /**
     * A successful unsubscribe marks baja on the server and removes CodCli. The app then returns
     * through MainActivity to login, where the same credentials are refused.
     */
    @Test
    public void unsubscribeThroughThreeDialogsEndsTheSession() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_configuracion);
        click(shown(dashboard, ConfiguracionFragment.class), R.id.btnEnviar);
        press(dialog(dashboard.getString(R.string.baja1)), DialogInterface.BUTTON_POSITIVE);
        press(dialog(dashboard.getString(R.string.baja2)), DialogInterface.BUTTON_POSITIVE);
        // The third message joins two strings around the clinic's name, with a space before the
        // name and none after it.
        AlertDialog third = dialog(dashboard.getString(R.string.baja3a) + " Clínica Veterinaria Los Olmos" + dashboard.getString(R.string.baja3b));
        press(third, DialogInterface.BUTTON_POSITIVE);
        press(dialog("Información enviada correctamente"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(ana(server).getBoolean("baja"));
        assertNull(prefs().getString("CodCli", null));

        MainActivity main = follow(dashboard, MainActivity.class);
        LoginActivity login = follow(main, LoginActivity.class);
        type(login, R.id.email, "ana@example.com");
        type(login, R.id.password, "ana123");
        login.findViewById(R.id.email_sign_in_button).performClick();
        dialog("Usuario o contraseña incorrectos");
    }
}
