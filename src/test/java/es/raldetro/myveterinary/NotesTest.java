/*
 * Checks notes that are stored on the device, both through the notes screens and directly through
 * NotasDBAdapter. The screen tests cover the empty list, adding, editing and deleting through the
 * menu actions, and the pet filter. They also cover which screen Back returns to. The adapter
 * tests add rows for several clients and check that reads, filters and updates touch only the
 * client given. The notes screens are reached from the menu or from a pet, and a note's client
 * code decides who sees it.
 */
package es.raldetro.myveterinary;

import static es.raldetro.myveterinary.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import es.raldetro.util.NotasDBAdapter;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notes kept on the device: list, filter, add, edit, delete, Back. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    /**
     * Builds the row view from the adapter so it can be read without the list being laid out.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void addEditAndDeleteANote() {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_notas);
        NotasListadoFragment list = shown(dashboard, NotasListadoFragment.class);
        // A new client's list starts empty and shows the no-notes text.
        assertEquals(dashboard.getString(R.string.no_hay_notas), ((TextView) list.getView().findViewById(R.id.noData)).getText().toString());

        click(list, R.id.addnotebutton);
        NotasEditFragment edit = shown(dashboard, NotasEditFragment.class);
        // With Ana's pets stored, position 3 of the editor's pet spinner is Toby, as the saved row
        // then shows.
        select(edit.getView().findViewById(R.id.spinnerMascota), 3);
        type(edit, R.id.title, "Vacuna");
        type(edit, R.id.body, "Pedir cita en enero");
        shadowOf(dashboard).clickMenuItem(R.id.menu_save);
        list = shown(dashboard, NotasListadoFragment.class);
        ListView rows = list.getListView();
        // Saving returns to the list, which reloads asynchronously, so the test waits for the
        // single new row.
        until(() -> rows.getCount() == 1);
        assertEquals("Vacuna", rowText(rows, 0, R.id.titulo));
        assertEquals("Toby", rowText(rows, 0, R.id.nombremascota));

        clickRow(rows, 0);
        edit = shown(dashboard, NotasEditFragment.class);
        assertEquals("Pedir cita en enero", ((TextView) edit.getView().findViewById(R.id.body)).getText().toString());
        type(edit, R.id.title, "Vacuna trivalente");
        shadowOf(dashboard).clickMenuItem(R.id.menu_save);
        ListView updated = shown(dashboard, NotasListadoFragment.class).getListView();
        // Editing changes the same note rather than adding one: the count stays 1 and the title
        // changes.
        until(() -> updated.getCount() == 1 && rowText(updated, 0, R.id.titulo).equals("Vacuna trivalente"));

        clickRow(updated, 0);
        shown(dashboard, NotasEditFragment.class);
        // Deleting from the editor returns to the list, which becomes empty.
        shadowOf(dashboard).clickMenuItem(R.id.menu_delete);
        ListView emptied = shown(dashboard, NotasListadoFragment.class).getListView();
        until(() -> emptied.getCount() == 0);
    }

    @Test
    public void notesWithoutStoredPetsOfferTheFixedChoices() {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        // With the stored pet data removed, the list's spinner offers 3 fixed choices and the
        // editor's offers 2.
        prefs().edit().remove("datosMascotas").remove("totalMascotas").commit();
        shadowOf(dashboard).clickMenuItem(R.id.menu_notas);
        NotasListadoFragment list = shown(dashboard, NotasListadoFragment.class);
        assertEquals(3, ((Spinner) list.getView().findViewById(R.id.spinnerMascota)).getCount());
        click(list, R.id.addnotebutton);
        NotasEditFragment edit = shown(dashboard, NotasEditFragment.class);
        assertEquals(2, ((Spinner) edit.getView().findViewById(R.id.spinnerMascota)).getCount());
    }

    @Test
    public void backLeavesEditorThenListForPets() {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        shadowOf(dashboard).clickMenuItem(R.id.menu_notas);
        click(shown(dashboard, NotasListadoFragment.class), R.id.addnotebutton);
        shown(dashboard, NotasEditFragment.class);
        dashboard.onBackPressed();
        shown(dashboard, NotasListadoFragment.class);
        dashboard.onBackPressed();
        shown(dashboard, MascotaListadoFragment.class);

        click(openPet(dashboard, 0), R.id.btnNotas);
        NotasListadoFragment fromPet = shown(dashboard, NotasListadoFragment.class);
        // Opened from a pet, the list is already filtered to that pet, so its spinner is hidden.
        assertEquals(View.GONE, fromPet.getView().findViewById(R.id.spinnerMascota).getVisibility());
        dashboard.onBackPressed();
        MascotaPrincipalFragment pet = shown(dashboard, MascotaPrincipalFragment.class);
        dashboard.onBackPressed();
        // Back from the pet's main screen leaves it as the only fragment in the content frame.
        assertEquals(Collections.singletonList(pet), inContentFrame(dashboard));
    }

    @Test
    public void listFiltersByPetAndTranslatesFixedNames() {
        NotasDBAdapter notas = new NotasDBAdapter(RuntimeEnvironment.getApplication()).open();
        // Three notes: Luna's and a no-pet note for client 101, and a Luna note for client 102,
        // which Ana must never see.
        notas.add(501, "Luna", 101, "Paseo", "", "1/12/2026");
        notas.add(0, "Ninguna_mascota", 101, "Farmacia", "", "2/12/2026");
        notas.add(501, "Luna", 102, "Ajena", "", "3/12/2026");
        DashboardActivity dashboard = login("ana@example.com", "ana123");

        click(openPet(dashboard, 0), R.id.btnNotas);
        ListView lunaNotes = shown(dashboard, NotasListadoFragment.class).getListView();
        // Opened from Luna, the list shows only client 101's Luna note.
        until(() -> lunaNotes.getCount() == 1);
        assertEquals("Paseo", rowText(lunaNotes, 0, R.id.titulo));

        shadowOf(dashboard).clickMenuItem(R.id.menu_notas);
        NotasListadoFragment all = shown(dashboard, NotasListadoFragment.class);
        ListView rows = all.getListView();
        until(() -> rows.getCount() == 2);
        // The stored name "Ninguna_mascota" is shown as its translated resource string, and that
        // row comes first.
        assertEquals(dashboard.getString(R.string.Ninguna_mascota), rowText(rows, 0, R.id.nombremascota));
        // Spinner position 2 filters to notes without a pet, leaving only "Farmacia".
        select(all.getView().findViewById(R.id.spinnerMascota), 2);
        until(() -> rows.getCount() == 1 && rowText(rows, 0, R.id.titulo).equals("Farmacia"));
    }

    @Test
    public void storeKeepsEachClientsNotesApart() {
        NotasDBAdapter notas = new NotasDBAdapter(RuntimeEnvironment.getApplication()).open();
        long mine = notas.add(501, "Luna", 101, "Paseo", "Largo", "1/12/2026");
        notas.add(502, "Toby", 101, "Gato", "", "1/12/2026");
        long other = notas.add(501, "Luna", 102, "Ajena", "", "1/12/2026");

        // Client 101 owns two of the three rows; filtering by pet 501 leaves only Luna's, whose
        // pet name is in column 2.
        assertEquals(2, notas.getAll(101).getCount());
        Cursor luna = notas.getAllByMascota(501, 101);
        assertEquals(1, luna.getCount());
        luna.moveToFirst();
        assertEquals("Luna", luna.getString(2));
        // A note owned by client 102 can't be read or updated with client 101's code: get returns
        // no rows and update returns false.
        assertEquals(0, notas.get(other, 101).getCount());
        assertFalse(notas.update(other, 501, "Luna", 101, "Mía", "", "1/12/2026"));
        // The first note's text is still "Largo", so the refused update didn't touch other rows.
        assertEquals("Largo", notas.get(mine, 101).getString(notas.get(mine, 101).getColumnIndexOrThrow("texto")));
    }
}
