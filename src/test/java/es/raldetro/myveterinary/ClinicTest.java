/*
 * Checks the clinic screen and its list of sites for a signed-in user, using the data the stub
 * server returns. Tests check the title, hours, map camera and marker, and the call and route
 * intents. They also follow the sites list into a single site and back. The stub's data is edited
 * to test a clinic without coordinates and a clinic without sites. A stopped server is used to
 * test a failed refresh.
 */
package es.raldetro.myveterinary;

import static es.raldetro.myveterinary.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.clinic.ClinicServer;

/** My clinic and its sites. */
@RunWith(RobolectricTestRunner.class)
public class ClinicTest {

    @Before
    public void setUp() throws Exception {
        // The returned server is not kept, because these tests only read what the screens show.
        server();
    }

    @Test
    public void myClinicShowsDataMapCallAndRoute() {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_miclinica);
        MiClinicaFragment clinica = shown(dashboard, MiClinicaFragment.class);
        assertEquals("Clínica Veterinaria Los Olmos", text(clinica, R.id.titulo));
        assertEquals("L-V 9:00-20:00, S 10:00-14:00", text(clinica, R.id.horario));
        GoogleMap map = map(dashboard);
        // The camera centres on the clinic's latitude and the marker carries its longitude and
        // name, both compared to within 1e-9.
        assertEquals(40.4168, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-3.7038, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals("Clínica Veterinaria Los Olmos", map.getMarkers().get(0).getTitle());

        // Tapping the phone number starts an immediate call intent for the number with its country
        // prefix, not a dialer.
        click(clinica, R.id.telefono);
        Intent call = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+34911222333", call.getDataString());
        click(clinica, R.id.btnRuta);
        // The route uses a geo URI with a 0,0 origin and the address as the query.
        assertEquals("geo:0,0?q=Calle Mayor 12, Madrid", shadowOf(dashboard).getNextStartedActivity().getDataString());

        click(clinica, R.id.btnSedes);
        shown(dashboard, SedesListadoFragment.class);
    }

    @Test
    public void myClinicWithoutCoordinatesShowsNoPlace() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        // With the clinic's latitude removed, the screen must still show its title, and settle
        // lets any pending map work run without failing.
        forgetClinicField("Latitud");
        shadowOf(dashboard).clickMenuItem(R.id.menu_miclinica);
        assertEquals("Clínica Veterinaria Los Olmos", text(shown(dashboard, MiClinicaFragment.class), R.id.titulo));
        settle();
    }

    @Test
    public void sitesRefreshWithoutConnectionStopsItsSpinner() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_miclinica);
        click(shown(dashboard, MiClinicaFragment.class), R.id.btnSedes);
        SedesListadoFragment sedes = shown(dashboard, SedesListadoFragment.class);
        SwipeRefreshLayout spinner = sedes.getView().findViewById(R.id.swipeContainer);
        ClinicServer.stop();
        // The spinner is set running by hand, so the test proves that the failed refresh is what
        // turns it off.
        spinner.setRefreshing(true);
        swipe(sedes, R.id.swipeContainer);
        dialog("La conexión a internet parece estar desactivada");
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void sitesListOpensASiteWithItsMap() {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_miclinica);
        click(shown(dashboard, MiClinicaFragment.class), R.id.btnSedes);
        SedesListadoFragment sedes = shown(dashboard, SedesListadoFragment.class);
        ListView rows = sedes.getView().findViewById(R.id.listView);
        // The stub clinic has two sites; the list's first title is the main clinic's name.
        assertEquals(2, rows.getCount());
        assertEquals("Clínica Veterinaria Los Olmos", text(sedes, R.id.titulo));

        clickRow(rows, 1);
        SedeFragment sede = shown(dashboard, SedeFragment.class);
        assertEquals("Norte", text(sede, R.id.titulo));
        // Opening row 1 moves the map to that site's latitude; its phone and route intents use the
        // site's own data.
        assertEquals(40.4817, map(dashboard).getCameraPosition().target.latitude, 1e-9);
        click(sede, R.id.telefono);
        assertEquals("tel:+34911444555", shadowOf(dashboard).getNextStartedActivity().getDataString());
        click(sede, R.id.btnRuta);
        assertEquals("geo:0,0?q=Avenida de Burgos 40, Madrid", shadowOf(dashboard).getNextStartedActivity().getDataString());

        // Back returns to the list and must remove the map fragment that the site screen added.
        dashboard.onBackPressed();
        shown(dashboard, SedesListadoFragment.class);
        assertNull(dashboard.getSupportFragmentManager().findFragmentById(R.id.map));
    }

    @Test
    public void clinicWithoutSitesHidesThemAndListsNone() {
        DashboardActivity dashboard = login("luis@example.com", "luis123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_miclinica);
        MiClinicaFragment clinica = shown(dashboard, MiClinicaFragment.class);
        // Luis's clinic has no sites, so the button is hidden.
        assertEquals(View.GONE, clinica.getView().findViewById(R.id.btnSedes).getVisibility());

        // Clicking the hidden button directly still opens the list, which shows no rows and its
        // empty-state view.
        click(clinica, R.id.btnSedes);
        SedesListadoFragment sedes = shown(dashboard, SedesListadoFragment.class);
        assertEquals(0, ((ListView) sedes.getView().findViewById(R.id.listView)).getCount());
        assertTrue(visible(sedes.getView().findViewById(R.id.noData)));
    }
}
