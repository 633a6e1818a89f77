package es.raldetro.myveterinary;

import static es.raldetro.myveterinary.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.clinic.ClinicServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    private ClinicServer server;

    @Before
    public void setUp() throws Exception {
        server = server();
    }

    @Test
    public void startWithoutSessionOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        follow(main, LoginActivity.class);
    }

    @Test
    public void loginOpensDashboardWithPets() throws Exception {
        DashboardActivity dashboard = login("ana@example.com", "ana123");
        ListView list = current(dashboard).getView().findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        assertEquals("101", prefs().getString("CodCli", null));
    }
}
