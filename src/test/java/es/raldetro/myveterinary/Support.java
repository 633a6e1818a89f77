package es.raldetro.myveterinary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.securepreferences.SecurePreferences;
import com.sun.net.httpserver.HttpServer;

import es.raldetro.config.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.clinic.ClinicServer;

/** Shared steps of the tests: the stub server, waiting for the app's tasks, and the login. */
final class Support {

    static ClinicServer server() throws Exception {
        if (empty != null) {
            empty.stop(0);
            empty = null;
        }
        Photos.withPath = true;
        // FileProvider keeps each authority's folders as the first test that used it found them.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        ClinicServer server = ClinicServer.start();
        server.reset();
        controllers.clear();
        return server;
    }

    private static HttpServer empty;

    /** In place of the clinic server, one on its address that answers every request with no body. */
    static void emptyReplies() throws IOException {
        ClinicServer.stop();
        empty = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Config.SERVER_URL).getPort()), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
    }

    /** Sends the dashboard to the background and back, as the home key and the launcher do. */
    static void backFromBackground(DashboardActivity dashboard) {
        controller(dashboard).pause().stop().restart().start().resume();
    }

    /** Runs the main looper, with real pauses for the worker threads, until the condition holds. */
    interface Check {
        boolean holds() throws Exception;
    }

    static void until(Check condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Exception failure = null;
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                failure = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time", failure);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Gives the app's tasks time to run out, for checks that something did not happen. */
    static void settle() {
        long end = System.currentTimeMillis() + 600;
        until(() -> System.currentTimeMillis() > end);
    }

    /** Starts the activity that from asked for last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A permission request starts the system's dialog, which has no component here.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** The lifecycle driver of an activity that follow started. */
    static ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    static LoginActivity submitLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    /** Logs in through the login screen and opens the dashboard it starts, with its pet list loaded. */
    static DashboardActivity login(String email, String password) {
        LoginActivity login = submitLogin(email, password);
        until(login::isFinishing);
        DashboardActivity dashboard = follow(login, DashboardActivity.class);
        until(() -> current(dashboard) instanceof MascotaListadoFragment && current(dashboard).getView() != null
                && ((ListView) current(dashboard).getView().findViewById(R.id.listView)).getCount() > 0);
        // The first start of the list refreshes everything, the sites too.
        until(() -> prefs().getString("datosSedes", null) != null);
        return dashboard;
    }

    /** The fragments in the dashboard's content area, once the pending work has run. */
    static List<Fragment> inContentFrame(DashboardActivity dashboard) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> held = new ArrayList<>();
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.content_frame) {
                held.add(fragment);
            }
        }
        return held;
    }

    /** How many dashboards the activity has started since the last look at its starts. */
    static int dashboardsStarted(Activity from) {
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(DashboardActivity.class.getName())) {
                count++;
            }
        }
        return count;
    }

    static Fragment current(DashboardActivity dashboard) {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the dashboard shows a fragment of that type, with its view. */
    static <T extends Fragment> T shown(DashboardActivity dashboard, Class<T> type) {
        until(() -> type.isInstance(current(dashboard)) && current(dashboard).getView() != null);
        return type.cast(current(dashboard));
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Waits for a dialog with that message. */
    static AlertDialog dialog(String message) {
        until(() -> message.equals(dialogMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog's button and lets its listener run. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls to refresh, as a user's swipe does. */
    static void swipe(Fragment fragment, int id) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(id))).onRefresh();
    }

    /** Chooses a spinner entry; the spinner reports it after its next layout, as on a device. */
    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        until(() -> spinner.getSelectedItemPosition() == position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list row as a user would. */
    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** From the pet list, opens the pet's main screen. */
    static MascotaPrincipalFragment openPet(DashboardActivity dashboard, int position) {
        clickRow(current(dashboard).getView().findViewById(R.id.listView), position);
        return shown(dashboard, MascotaPrincipalFragment.class);
    }

    /** Picks an entry of the list dialog shown last. */
    static void choose(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity the dashboard started for a result with a photo from the gallery. */
    static void answerWithPhoto(DashboardActivity dashboard) throws Exception {
        File file = new File(dashboard.getCacheDir().getParentFile(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Photos.file = file;
        Robolectric.setupContentProvider(Photos.class, "photos.test");
        Intent request = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        shadowOf(dashboard).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos.test/1")));
    }

    /** The gallery: one picture, with its file path in the DATA column unless withPath is off. */
    public static class Photos extends ContentProvider {
        static File file;
        static boolean withPath = true;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (withPath) {
                cursor.addRow(new Object[]{file.getAbsolutePath()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The pet as the app has it stored. */
    static JSONObject storedPet(int index) throws Exception {
        return new JSONArray(prefs().getString("datosMascotas", null)).getJSONObject(index);
    }

    /** The pet as the server has it. */
    static JSONObject serverPet(ClinicServer server, int client, int pet) throws Exception {
        return server.data().getJSONArray("clientes").getJSONObject(client).getJSONArray("mascotas").getJSONObject(pet);
    }

    /** Where the map of the screen shown points. */
    static GoogleMap map(DashboardActivity dashboard) {
        GoogleMap[] map = new GoogleMap[1];
        until(() -> dashboard.getSupportFragmentManager().findFragmentById(R.id.map) != null);
        ((SupportMapFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        until(() -> map[0] != null && map[0].getCameraPosition() != null);
        return map[0];
    }

    /** Takes a field out of the clinic's data as the app has it stored. */
    static void forgetClinicField(String key) throws Exception {
        JSONObject clinica = new JSONObject(prefs().getString("datosClinica", null));
        clinica.remove(key);
        prefs().edit().putString("datosClinica", clinica.toString()).commit();
    }

    static SecurePreferences prefs() {
        return new SecurePreferences(RuntimeEnvironment.getApplication());
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
