package es.raldetro.myveterinary;

import static es.raldetro.myveterinary.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import es.raldetro.util.MVJSONHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    public void menuReachesEveryTopLevelScreenAndBackReturns() {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        int[] items = {R.id.menu_miclinica, R.id.menu_miperfil, R.id.menu_notas, R.id.menu_tarjetas,
                R.id.menu_contacto, R.id.menu_configuracion, R.id.menu_mascotas};
        Class<?>[] screens = {MiClinicaFragment.class, MiPerfilFragment.class, NotasListadoFragment.class,
                TarjetasListadoFragment.class, ContactoFragment.class, ConfiguracionFragment.class, MascotaListadoFragment.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(dashboard).clickMenuItem(items[i]);
            shown(dashboard, screens[i].asSubclass(androidx.fragment.app.Fragment.class));
        }
        dashboard.onBackPressed();
        shown(dashboard, ConfiguracionFragment.class);
    }

    @Test
    public void returnFromBackgroundReloadsFromServer() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        serverPet(server, 0, 1).put("Nombre", "Tobías");
        shadowOf(dashboard).clickMenuItem(R.id.menu_mascotas);
        settle();
        ListView rows = shown(dashboard, MascotaListadoFragment.class).getView().findViewById(R.id.listView);
        assertEquals("Toby", ((MascotaListadoItem) rows.getAdapter().getItem(1)).getNombre());

        controller(dashboard).pause().stop().restart().start().resume();
        assertFalse(DashboardActivity.fromBackground);
        until(() -> "Tobías".equals(((MascotaListadoItem) ((ListView) current(dashboard).getView().findViewById(R.id.listView)).getAdapter().getItem(1)).getNombre()));
    }

    @Test
    public void serverHelperGivesEmptyTextWhenUnreachable() {
        assertTrue(MVJSONHelper.getJSONFromUrl("http://127.0.0.1:1/login", null) == "");
        assertTrue(MVJSONHelper.getJSONFromUrl(es.raldetro.config.Config.TARJETAS_URL, null).contains("tarjeta1.png"));
    }
}
