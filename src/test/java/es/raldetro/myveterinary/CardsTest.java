/*
 * Exercises the e-card screens of a signed-in user through the dashboard. The test opens the card
 * grid and picks a card into the detail form. It then fills in the recipient, sends, and checks
 * the stub server's outbox. Two helpers do the shared work: pick waits for the three-card grid and
 * opens one entry, and field reads a form value back. Other tests check that a connection failure
 * keeps typed text, and that changing the image keeps the text while Back discards it.
 */
package es.raldetro.myveterinary;

import static es.raldetro.myveterinary.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.clinic.ClinicServer;

/** E-cards: grid, compose, recipient checks, send, change image, back. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    private ClinicServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
    }

    /**
     * Returns the detail fragment shown after the click, so callers keep a fresh reference each
     * time the grid is reopened.
     */
    private static TarjetaDetalleFragment pick(DashboardActivity dashboard, int position) {
        TarjetasListadoFragment grid = shown(dashboard, TarjetasListadoFragment.class);
        GridView cards = grid.getView().findViewById(R.id.gridviewtarjetas);
        // The grid fills asynchronously from the server, so clicking waits until its adapter is
        // set and all three stub cards are present.
        until(() -> cards.getAdapter() != null && cards.getCount() == 3);
        // The row view is built from the adapter because an unlaid-out grid has no child views to
        // click; the position also serves as the item id.
        cards.performItemClick(cards.getAdapter().getView(position, null, cards), position, position);
        return shown(dashboard, TarjetaDetalleFragment.class);
    }

    private static String field(TarjetaDetalleFragment detalle, int id) {
        return ((EditText) detalle.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void composeChecksRecipientAndSends() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_tarjetas);
        TarjetaDetalleFragment detalle = pick(dashboard, 1);
        // Position 1 is the second stub card, so its id is 2 and its image is tarjeta2.png.
        assertEquals(2, detalle.getArguments().getInt("idpostales"));

        // The email is validated before the recipient name, and each failure shows a dialog
        // without sending anything.
        click(detalle, R.id.btnEnviar);
        assertEquals("Debe indicar el email del destinatario", dialogMessage());
        type(detalle, R.id.email, "tia@example.com");
        click(detalle, R.id.btnEnviar);
        assertEquals("Debe indicar el nombre del destinatario", dialogMessage());
        settle();
        assertTrue(server.outbox().isEmpty());

        type(detalle, R.id.destinatario, "Tía Carmen");
        type(detalle, R.id.texto, "¡Feliz Navidad!");
        click(detalle, R.id.btnEnviar);
        dialog("Tarjeta enviada correctamente");
        JSONObject card = server.outbox().get(0);
        assertEquals("tarjetas_enviar", card.getString("tipo"));
        assertEquals("tarjeta2.png", card.getString("imagen"));
        assertEquals("tia@example.com", card.getString("email"));
        // The sender's client code and name come from the signed-in session, not from the form.
        assertEquals("101", card.getString("CodCli"));
        assertEquals("Ana García", card.getString("nombre"));
    }

    @Test
    public void cardsWithoutConnectionSayTheConnectionFailed() {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_tarjetas);
        TarjetaDetalleFragment detalle = pick(dashboard, 0);
        type(detalle, R.id.email, "tia@example.com");
        type(detalle, R.id.destinatario, "Tía Carmen");
        // The server is stopped only after the form is filled, so the failure happens on send and
        // the typed recipient must survive it.
        ClinicServer.stop();
        click(detalle, R.id.btnEnviar);
        dialog("Error de conexión");
        assertEquals("Tía Carmen", field(detalle, R.id.destinatario));

        ShadowAlertDialog.reset();
        // Reopening the grid with the server still down shows the same failure while loading.
        shadowOf(dashboard).clickMenuItem(R.id.menu_tarjetas);
        dialog("Error de conexión");
    }

    @Test
    public void changingImageKeepsTheTextAndBackDropsIt() {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_tarjetas);
        TarjetaDetalleFragment detalle = pick(dashboard, 0);
        type(detalle, R.id.destinatario, "Tía Carmen");
        type(detalle, R.id.texto, "Hola");
        click(detalle, R.id.btncambiarimagen);
        // After changing the image, picking card 2 reuses the typed recipient and text and
        // switches the image to tarjeta3.png.
        detalle = pick(dashboard, 2);
        assertEquals("Tía Carmen", field(detalle, R.id.destinatario));
        assertEquals("Hola", field(detalle, R.id.texto));
        assertEquals("tarjeta3.png", detalle.getArguments().getString("Imagen"));

        click(detalle, R.id.btnVolver);
        // Leaving through the back button drops the draft, so a newly picked card starts with an
        // empty recipient.
        detalle = pick(dashboard, 0);
        assertEquals("", field(detalle, R.id.destinatario));
    }
}
