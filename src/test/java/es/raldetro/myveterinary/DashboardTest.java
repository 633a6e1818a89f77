/*
 * Checks how the dashboard hosts its screens. The tests cover menu navigation and the Back stack,
 * reloads when the app returns from the background, and screens that are left while a server reply
 * is still pending. The pending-reply cases hold the stub server's monitor during the refresh and
 * the menu switch. The reply then arrives only after another screen is shown, and the test checks
 * that nothing fails or changes back. One test calls the shared JSON helper directly against an
 * unreachable address and a served URL.
 */
package es.raldetro.myveterinary;

import static es.raldetro.myveterinary.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import es.raldetro.util.MVJSONHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.clinic.ClinicServer;

/** The dashboard that hosts the screens, and the server helper they share. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private ClinicServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
    }

    @Test
    public void menuReachesEveryTopLevelScreenAndBackNeverShowsTwo() {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        // The item and screen arrays are parallel, so each menu item at index i must open the
        // screen at the same index.
        int[] items = {R.id.menu_miclinica, R.id.menu_miperfil, R.id.menu_notas, R.id.menu_tarjetas,
                R.id.menu_contacto, R.id.menu_configuracion, R.id.menu_mascotas};
        Class<?>[] screens = {MiClinicaFragment.class, MiPerfilFragment.class, NotasListadoFragment.class,
                TarjetasListadoFragment.class, ContactoFragment.class, ConfiguracionFragment.class, MascotaListadoFragment.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(dashboard).clickMenuItem(items[i]);
            shown(dashboard, screens[i].asSubclass(Fragment.class));
        }
        shadowOf(dashboard).clickMenuItem(R.id.menu_miclinica);
        shown(dashboard, MiClinicaFragment.class);
        shadowOf(dashboard).clickMenuItem(R.id.menu_notas);
        shown(dashboard, NotasListadoFragment.class);
        // Back from a top-level screen returns to the pet list, not to the previous menu choice,
        // so top-level screens never stack.
        dashboard.onBackPressed();
        shown(dashboard, MascotaListadoFragment.class);
        dashboard.onBackPressed();
        // A second Back finishes the dashboard while the content frame still holds a single
        // pet-list fragment.
        List<Fragment> held = inContentFrame(dashboard);
        assertEquals(1, held.size());
        assertTrue(held.get(0) instanceof MascotaListadoFragment);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void returnFromBackgroundReloadsFromServer() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        // Changing the second pet's name on the server is not seen by plain menu navigation; the
        // list still shows the old "Toby".
        serverPet(server, 0, 1).put("Nombre", "Tobías");
        shadowOf(dashboard).clickMenuItem(R.id.menu_mascotas);
        settle();
        ListView rows = shown(dashboard, MascotaListadoFragment.class).getView().findViewById(R.id.listView);
        assertEquals("Toby", ((MascotaListadoItem) rows.getAdapter().getItem(1)).getNombre());

        backFromBackground(dashboard);
        // The reload also clears the static background flag, so a later resume doesn't reload
        // again.
        assertFalse(DashboardActivity.fromBackground);
        until(() -> "Tobías".equals(((MascotaListadoItem) ((ListView) current(dashboard).getView().findViewById(R.id.listView)).getAdapter().getItem(1)).getNombre()));
    }

    @Test
    public void anEmptyReplyOnReturnFromBackgroundSaysTheConnectionIsOff() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        click(openPet(dashboard, 0), R.id.btnInfo);
        shown(dashboard, MascotaInformacionFragment.class);
        // From here on every reply is empty. The pet information, appointment and settings screens
        // must each report the connection as off when they reload, with the dialog reset before
        // each later check.
        emptyReplies();
        backFromBackground(dashboard);
        dialog("La conexión a internet parece estar desactivada");

        click(current(dashboard), R.id.btnPedirCita);
        shown(dashboard, MascotaPedirCitaFragment.class);
        ShadowAlertDialog.reset();
        backFromBackground(dashboard);
        dialog("La conexión a internet parece estar desactivada");

        shadowOf(dashboard).clickMenuItem(R.id.menu_configuracion);
        shown(dashboard, ConfiguracionFragment.class);
        ShadowAlertDialog.reset();
        backFromBackground(dashboard);
        dialog("La conexión a internet parece estar desactivada");
    }

    /**
     * Lets a refresh action throw checked exceptions, which Runnable cannot.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Starts a refresh while the server is held, leaves the screen, then lets the reply come. */
    private void leaveWhileRefreshing(DashboardActivity dashboard, Step refresh) throws Exception {
        // While the test holds the server's monitor, the refresh is started and the menu switch
        // completes; idling the main looper inside the block applies the fragment change before
        // the reply is released.
        synchronized (server) {
            refresh.run();
            shadowOf(dashboard).clickMenuItem(R.id.menu_contacto);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the monitor is released, settle lets the late reply be delivered, and Contact must
        // still be the screen shown.
        settle();
        shown(dashboard, ContactoFragment.class);
    }

    @Test
    public void leavingAScreenWhileItRefreshesIsQuiet() throws Exception {
        DashboardActivity dashboard = login("luis@example.com", "luis123");
        leaveWhileRefreshing(dashboard, () -> swipe(current(dashboard), R.id.swipeContainer));

        shadowOf(dashboard).clickMenuItem(R.id.menu_mascotas);
        shown(dashboard, MascotaListadoFragment.class);
        click(openPet(dashboard, 0), R.id.btnCitas);
        MascotaCitasRecordatoriosFragment citas = shown(dashboard, MascotaCitasRecordatoriosFragment.class);
        leaveWhileRefreshing(dashboard, () -> swipe(citas, R.id.ContenedorSwipe));

        shadowOf(dashboard).clickMenuItem(R.id.menu_mascotas);
        shown(dashboard, MascotaListadoFragment.class);
        click(openPet(dashboard, 0), R.id.btnNoticias);
        MascotaNoticiasFragment news = shown(dashboard, MascotaNoticiasFragment.class);
        leaveWhileRefreshing(dashboard, () -> swipe(news, R.id.swipeContainer));

        shadowOf(dashboard).clickMenuItem(R.id.menu_mascotas);
        shown(dashboard, MascotaListadoFragment.class);
        click(openPet(dashboard, 0), R.id.btnInfo);
        click(shown(dashboard, MascotaInformacionFragment.class), R.id.btnPedirCita);
        // Luis's pet opens the phone-booking variant of the appointment screen, which reloads when
        // the app returns from the background.
        shown(dashboard, MascotaPedirCitaTelefonoFragment.class);
        leaveWhileRefreshing(dashboard, () -> backFromBackground(dashboard));

        shadowOf(dashboard).clickMenuItem(R.id.menu_miclinica);
        click(shown(dashboard, MiClinicaFragment.class), R.id.btnSedes);
        SedesListadoFragment sites = shown(dashboard, SedesListadoFragment.class);
        leaveWhileRefreshing(dashboard, () -> swipe(sites, R.id.swipeContainer));

        shadowOf(dashboard).clickMenuItem(R.id.menu_configuracion);
        shown(dashboard, ConfiguracionFragment.class);
        leaveWhileRefreshing(dashboard, () -> backFromBackground(dashboard));

        // The cards' reply, that the connection failed, comes after their screen is left.
        synchronized (server) {
            shadowOf(dashboard).clickMenuItem(R.id.menu_tarjetas);
            shown(dashboard, TarjetasListadoFragment.class);
            shadowOf(dashboard).clickMenuItem(R.id.menu_contacto);
            shadowOf(Looper.getMainLooper()).idle();
            // Stopping the server while still holding the monitor turns the grid's pending request
            // into a failure, delivered only after Contact is shown.
            ClinicServer.stop();
        }
        settle();
        shown(dashboard, ContactoFragment.class);
    }

    @Test
    public void serverHelperGivesEmptyTextWhenUnreachable() {
        assertTrue(MVJSONHelper.getJSONFromUrl("http://127.0.0.1:1/login", null) == "");
        // A reachable URL returns the stub's card list, which includes tarjeta1.png.
        assertTrue(MVJSONHelper.getJSONFromUrl(es.raldetro.config.Config.TARJETAS_URL, null).contains("tarjeta1.png"));
    }
}
