/*
 * Robolectric tests drive the pet screens inside the dashboard against a stub clinic server and
 * check three things: what each screen shows, the pets stored in secure preferences, and what the
 * server ends up holding. Each test logs in through the real login screen, then taps views, list
 * rows and dialog entries. Because the app's network work runs on other threads, checks that
 * depend on it go through until, which runs the main looper in short steps. Photo flows pick
 * dialog entry 0 for the camera and entry 1 for the gallery; the gallery is answered by a local
 * content provider.
 */
package es.raldetro.myveterinary;

import static es.raldetro.myveterinary.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;


import com.google.firebase.messaging.FirebaseMessaging;

import es.raldetro.config.Config;
import es.raldetro.util.NotasDBAdapter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stub.clinic.ClinicServer;

/** The pet screens: list, main screen, information, appointments, news, booking. */
@RunWith(RobolectricTestRunner.class)
public class PetsTest {

    /**
     * Fresh for each test; tests read its data and outbox and also edit its data directly to
     * change what later requests return.
     */
    private ClinicServer server;

    @Before
    public void setUp() throws Exception {
        // Stops any empty-reply server a previous test left, resets the gallery stub and
        // FileProvider's cached folders, then starts and resets the clinic data.
        server = server();
    }

    /** Waits for Toby's new photo on the server and in the app's stored pets; gives its name. */
    private String uploadedPhotoOfToby() throws Exception {
        // Toby is pet 1 of client 0 on the server and index 1 in the stored list; the server is
        // waited on first because the stored name can only be compared once the upload has given
        // it.
        until(() -> !serverPet(server, 0, 1).optString("Imagen").isEmpty());
        String name = serverPet(server, 0, 1).getString("Imagen");
        until(() -> name.equals(storedPet(1).getString("Imagen")));
        return name;
    }

    @Test
    public void petListRefreshesOnSwipeAndOpensPet() throws Exception {
        // Login returns only after the pet list has rows and the sites are stored, so the version
        // check and row reads need no extra wait.
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        assertEquals(Config.VERSION, prefs().getString("version", null));
        MascotaListadoFragment list = shown(dashboard, MascotaListadoFragment.class);
        ListView rows = list.getView().findViewById(R.id.listView);
        assertEquals("Luna", ((MascotaListadoItem) rows.getAdapter().getItem(0)).getNombre());

        // Renaming on the server alone proves the swipe fetched again; the wait re-finds the list
        // each pass instead of holding the old adapter.
        serverPet(server, 0, 0).put("Nombre", "Luna Mar");
        swipe(list, R.id.swipeContainer);
        until(() -> "Luna Mar".equals(((MascotaListadoItem) ((ListView) list.getView().findViewById(R.id.listView)).getAdapter().getItem(0)).getNombre()));

        // A new app version sends the token again, in place of the old one.
        JSONObject ana = server.data().getJSONArray("clientes").getJSONObject(0);
        // Server and preferences are set to look like version 0.9 holding old-token, so reopening
        // the pet list counts as a first start after an update.
        ana.put("tokens", new JSONArray().put("old-token"));
        prefs().edit().putString("version", "0.9").putString("token", "old-token").commit();
        shadowOf(dashboard).clickMenuItem(R.id.menu_mascotas);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // JSONArray has no value equality, so the arrays are compared as text; the expected array
        // holds only the new token, so appending it beside old-token would fail.
        until(() -> ana.getJSONArray("tokens").toString().equals(new JSONArray().put(token).toString()));
        assertEquals(Config.VERSION, prefs().getString("version", null));

        shown(dashboard, MascotaListadoFragment.class);
        // Row 1 is Toby, and the chosen position is kept as the string "1" rather than an int.
        MascotaPrincipalFragment principal = openPet(dashboard, 1);
        assertEquals("1", prefs().getString("indexMascota", null));
        assertEquals("Toby", ((Spinner) principal.getView().findViewById(R.id.spinnerMascota)).getSelectedItem());
    }

    @Test
    public void petRowPhotoIsUploadedAndKeptOnRefresh() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        // After login the content frame holds the pet list fragment, so its list view is the one
        // with the pet rows.
        ListView rows = current(dashboard).getView().findViewById(R.id.listView);

        // Taking a photo goes through the FileProvider authority this screen names.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // getView builds a fresh view for row 1, and its image view carries the same tap handler
        // as the one on screen.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.Imagen).performClick();
        choose(0);
        Intent camera = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The list row hands the camera a Uri under the ".provider" authority; the information
        // screen uses ".fileprovider" instead.
        assertEquals("es.raldetro.myveterinary.provider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

        rows.getAdapter().getView(1, null, rows).findViewById(R.id.Imagen).performClick();
        choose(1);
        answerWithPhoto(dashboard);
        String name = uploadedPhotoOfToby();
        // The adapter's own item must take the uploaded name, not only the stored data.
        until(() -> name.equals(((MascotaListadoItem) rows.getAdapter().getItem(1)).getImagen()));

        // With the stored pets emptied, the name can only come back from the server, which shows
        // the upload was kept there.
        prefs().edit().putString("datosMascotas", "[]").commit();
        swipe(current(dashboard), R.id.swipeContainer);
        until(() -> storedPet(1).getString("Imagen").equals(name));
    }

    @Test
    public void petMainShowsBadgesNotesAndOpensSections() throws Exception {
        // The note uses animal code 501 and client 101, which the checks below and the booking
        // test show belong to Luna and Ana, so the notes badge reads 1.
        NotasDBAdapter notas = new NotasDBAdapter(RuntimeEnvironment.getApplication()).open();
        notas.add(501, "Luna", 101, "Pienso", "Comprar pienso", "1/12/2026");
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        MascotaPrincipalFragment principal = openPet(dashboard, 0);
        // Badges load asynchronously, so the first one is waited on and the rest are read
        // directly.
        until(() -> text(principal, R.id.badgeNoticias).equals("2"));
        assertEquals("1", text(principal, R.id.badgeCitas));
        assertEquals("1", text(principal, R.id.badgeConsejos));
        // The reminders badge is hidden, yet its button still opens the reminders list.
        assertFalse(visible(principal.getView().findViewById(R.id.badgeRecordatorios)));
        assertEquals("1", text(principal, R.id.badgeNotas));

        click(principal, R.id.btnRecordatorios);
        MascotaCitasRecordatoriosFragment reminders = shown(dashboard, MascotaCitasRecordatoriosFragment.class);
        assertEquals("recordatorios", reminders.getArguments().getString("tipo"));
        assertEquals("501", String.valueOf(reminders.getArguments().getInt("CodigoAnimal")));
    }

    @Test
    public void petWithoutPhotoGetsOneByTappingThePicture() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        MascotaPrincipalFragment principal = openPet(dashboard, 1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(principal, R.id.imagenMascota);
        choose(0);
        Intent camera = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals("es.raldetro.myveterinary.provider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // A cancelled capture must leave the picture tappable: the second tap below opens the
        // chooser again.
        shadowOf(dashboard).receiveResult(camera, Activity.RESULT_CANCELED, null);
        click(principal, R.id.imagenMascota);
        choose(1);
        answerWithPhoto(dashboard);
        // The returned name is unused; the waits inside are the check.
        uploadedPhotoOfToby();
    }

    @Test
    public void informationShowsDetailsChangesPhotoAndBooks() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        click(openPet(dashboard, 1), R.id.btnInfo);
        MascotaInformacionFragment info = shown(dashboard, MascotaInformacionFragment.class);
        assertEquals("Toby", text(info, R.id.Nombre));
        assertEquals("Europeo común", text(info, R.id.Raza));
        // Toby has no chip, so the placeholder text shows, and the photo button offers to add
        // rather than change.
        assertEquals(dashboard.getString(R.string.sin_informacion), text(info, R.id.Chip));
        assertEquals(dashboard.getString(R.string.anadir_foto), text(info, R.id.btnCambiarImagen));

        // The camera gets a file of this app's FileProvider, under the authority this screen names.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With the permission granted up front, the next activity started for a result is the
        // capture intent itself rather than a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Robolectric keeps public folders apart from the storage root; on a device they sit in it.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        click(info, R.id.btnCambiarImagen);
        choose(0);
        Intent camera = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // This screen names a different authority from the list row and the main screen.
        assertEquals("es.raldetro.myveterinary.fileprovider",
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        shadowOf(dashboard).receiveResult(camera, Activity.RESULT_CANCELED, null);

        // A gallery picture whose file path is not known is still read.
        Photos.withPath = false;
        click(info, R.id.btnCambiarImagen);
        choose(1);
        answerWithPhoto(dashboard);
        uploadedPhotoOfToby();
        // After an upload, the button text switches from adding a photo to changing it.
        assertEquals(dashboard.getString(R.string.cambiar_imagen), text(info, R.id.btnCambiarImagen));

        click(info, R.id.btnPedirCita);
        // Ana's clinic books online, so the booking screen opens with Toby's index; Luis below
        // gets the phone screen instead.
        assertEquals(1, shown(dashboard, MascotaPedirCitaFragment.class).getArguments().getInt("indexMascota"));
        dashboard.onBackPressed();
        // Tapping the name on the information screen returns to the pet's main screen.
        click(shown(dashboard, MascotaInformacionFragment.class), R.id.Nombre);
        shown(dashboard, MascotaPrincipalFragment.class);
    }

    @Test
    public void appointmentsShadePastRowsAndResetTheirBadge() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        click(openPet(dashboard, 0), R.id.btnCitas);
        MascotaCitasRecordatoriosFragment citas = shown(dashboard, MascotaCitasRecordatoriosFragment.class);
        ListView rows = citas.getView().findViewById(R.id.listView);
        assertEquals(2, rows.getCount());
        // Row 0 is shaded 0xFFC8C8C8 and row 1 0xFFF2F2F2, matching the test name's past row and
        // upcoming row.
        assertEquals(0xFFC8C8C8, ((ColorDrawable) rows.getAdapter().getView(0, null, rows).findViewById(R.id.fila).getBackground()).getColor());
        assertEquals(0xFFF2F2F2, ((ColorDrawable) rows.getAdapter().getView(1, null, rows).findViewById(R.id.fila).getBackground()).getColor());
        assertFalse(visible(citas.getView().findViewById(R.id.noData)));

        // Opening appointments clears badgecitas on the stored pet; the pet's Badges and the total
        // read 3 and 5 after that.
        JSONObject luna = storedPet(0);
        assertEquals(0, luna.getJSONObject("datos_badges").getInt("badgecitas"));
        assertEquals(3, luna.getInt("Badges"));
        assertEquals(5, prefs().getInt("totalBadges", -1));
        // The reset is also sent to the server, which is checked separately.
        until(() -> serverPet(server, 0, 0).getJSONObject("datos_badges").getInt("badgecitas") == 0);

        emptyReplies();
        swipe(citas, R.id.ContenedorSwipe);
        dialog("La conexión a internet parece estar desactivada");

        click(citas, R.id.btnPedirCita);
        shown(dashboard, MascotaPedirCitaFragment.class);
    }

    @Test
    public void emptySectionsShowTheirPlaceholderAndBadgesNeverGoNegative() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        MascotaPrincipalFragment principal = openPet(dashboard, 1);
        // The total is forced to 0 so clearing Toby's reminder would go negative without a floor.
        prefs().edit().putInt("totalBadges", 0).commit();
        click(principal, R.id.btnCitas);
        MascotaCitasRecordatoriosFragment citas = shown(dashboard, MascotaCitasRecordatoriosFragment.class);
        // Toby has no appointments, so the list is empty and the no_citas placeholder is visible.
        assertEquals(0, ((ListView) citas.getView().findViewById(R.id.listView)).getCount());
        assertEquals(dashboard.getString(R.string.no_citas), text(citas, R.id.noData));
        assertTrue(visible(citas.getView().findViewById(R.id.noData)));

        dashboard.onBackPressed();
        click(shown(dashboard, MascotaPrincipalFragment.class), R.id.btnRecordatorios);
        shown(dashboard, MascotaCitasRecordatoriosFragment.class);
        // Toby: Badges 2 less 1 reminder; the total was already 0 and stays there.
        assertEquals(1, storedPet(1).getInt("Badges"));
        assertEquals(0, prefs().getInt("totalBadges", -1));

        dashboard.onBackPressed();
        click(shown(dashboard, MascotaPrincipalFragment.class), R.id.btnNoticias);
        MascotaNoticiasFragment news = shown(dashboard, MascotaNoticiasFragment.class);
        assertEquals(dashboard.getString(R.string.no_noticias), text(news, R.id.noData));
    }

    @Test
    public void newsResetBadgeAndOpenDetailAndPdf() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        click(openPet(dashboard, 0), R.id.btnNoticias);
        MascotaNoticiasFragment news = shown(dashboard, MascotaNoticiasFragment.class);
        ListView rows = news.getView().findViewById(R.id.listView);
        // Opening news clears badgenoticias, first in the stored pet and then on the server.
        assertEquals(2, rows.getCount());
        assertEquals(0, storedPet(0).getJSONObject("datos_badges").getInt("badgenoticias"));
        until(() -> serverPet(server, 0, 0).getJSONObject("datos_badges").getInt("badgenoticias") == 0);

        clickRow(rows, 0);
        MascotaDetalleFragment detalle = shown(dashboard, MascotaDetalleFragment.class);
        assertEquals("Horario de Navidad", text(detalle, R.id.Titulo));
        click(detalle, R.id.btnPDF);
        MascotaPdfFragment pdf = shown(dashboard, MascotaPdfFragment.class);
        // The WebView is checked only for loading an https address.
        assertTrue(shadowOf((WebView) pdf.getView().findViewById(R.id.webView)).getLastLoadedUrl().startsWith("https://"));
        // Each back button returns one step: PDF to detail, then detail to the news list with tipo
        // "noticias".
        click(pdf, R.id.btnVolver);
        detalle = shown(dashboard, MascotaDetalleFragment.class);
        assertEquals("Horario de Navidad", text(detalle, R.id.Titulo));
        click(detalle, R.id.btnVolver);
        assertEquals("noticias", shown(dashboard, MascotaNoticiasFragment.class).getArguments().getString("tipo"));

        // The list is looked up again from the dashboard because the news fragment shown now may
        // not be the one held in the news variable.
        clickRow(current(dashboard).getView().findViewById(R.id.listView), 1);
        // The second news item has no PDF, so its button is hidden.
        assertFalse(visible(shown(dashboard, MascotaDetalleFragment.class).getView().findViewById(R.id.btnPDF)));
    }

    @Test
    public void bookOnlineSendsTheChosenPet() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        click(openPet(dashboard, 0), R.id.btnInfo);
        click(shown(dashboard, MascotaInformacionFragment.class), R.id.btnPedirCita);
        MascotaPedirCitaFragment cita = shown(dashboard, MascotaPedirCitaFragment.class);
        // Toby is picked on the spinner although the screen was opened from Luna, so the request
        // must name the spinner's pet.
        select(cita.getView().findViewById(R.id.spinnerMascota), 1);
        type(cita, R.id.observaciones, "Vacuna, por la tarde");
        click(cita, R.id.btnEnviar);
        dialog("Información enviada correctamente");
        JSONObject request = server.outbox().get(0);
        assertEquals("pedir_cita", request.getString("tipo"));
        assertEquals("Toby", request.getString("NombreMascota"));
        assertEquals("Vacuna, por la tarde", request.getString("texto"));
        // Besides the pet name and text, the request carries client 101 as a string.
        assertEquals("101", request.getString("idclientes"));
        // A successful send clears the observations field.
        assertEquals("", text(cita, R.id.observaciones));

        type(cita, R.id.observaciones, "Revisión");
        // With the server down, the request fails, the error dialog shows and the typed text is
        // kept.
        ClinicServer.stop();
        click(cita, R.id.btnEnviar);
        dialog("Error de conexión");
        assertEquals("Revisión", text(cita, R.id.observaciones));

        click(cita, R.id.btnVer);
        // btnVer opens the appointments list with tipo "citas".
        assertEquals("citas", shown(dashboard, MascotaCitasRecordatoriosFragment.class).getArguments().getString("tipo"));
    }

    @Test
    public void bookByPhoneDialsTheClinicOrHidesWithoutPhone() throws Exception {
        DashboardActivity dashboard = login("luis@example.com", "luis123");
        click(openPet(dashboard, 0), R.id.btnInfo);
        click(shown(dashboard, MascotaInformacionFragment.class), R.id.btnPedirCita);
        MascotaPedirCitaTelefonoFragment phone = shown(dashboard, MascotaPedirCitaTelefonoFragment.class);
        click(phone, R.id.btnTelefono);
        Intent dial = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number dialled is the telephone field of Luis's clinic, prefixed with tel:.
        assertEquals("tel:34956111222", dial.getDataString());

        // Blanking the phone of clinic 1 and logging in again makes the app load the changed
        // clinic, whose screen then hides the call button.
        server.data().getJSONArray("clinicas").getJSONObject(1).put("telefono", "");
        dashboard = login("luis@example.com", "luis123");
        click(openPet(dashboard, 0), R.id.btnInfo);
        click(shown(dashboard, MascotaInformacionFragment.class), R.id.btnPedirCita);
        phone = shown(dashboard, MascotaPedirCitaTelefonoFragment.class);
        assertFalse(visible(phone.getView().findViewById(R.id.btnTelefono)));
    }
}
