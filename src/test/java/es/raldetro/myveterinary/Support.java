package es.raldetro.myveterinary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.securepreferences.SecurePreferences;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.clinic.ClinicServer;

/** Shared steps of the tests: the stub server, waiting for the app's tasks, and the login. */
final class Support {

    static ClinicServer server() throws Exception {
        ClinicServer server = ClinicServer.start();
        server.reset();
        return server;
    }

    /** Runs the main looper, with real pauses for the worker threads, until the condition holds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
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
        assertNotNull("no activity was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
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
                && ((android.widget.ListView) current(dashboard).getView().findViewById(R.id.listView)).getCount() > 0);
        return dashboard;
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

    static SecurePreferences prefs() {
        return new SecurePreferences(RuntimeEnvironment.getApplication());
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
