/*
 * Launches the app against a running stub server and walks through the activities it starts,
 * exactly as a user would see them. It signs in when an email property is given and the first
 * screen reached is login. After a fixed wait it prints the final screen's name, any open dialog
 * and every visible text. It then draws the whole window into a PNG. Results go to standard output
 * and a file rather than being asserted.
 */
package es.raldetro.myveterinary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.clinic.ClinicServer;

/**
 * The app's start (README): not a test. Launches MainActivity against the stub server, follows
 * the activities it starts, signs in when given -Demail and -Dpassword, then prints the screen
 * reached and its texts and writes a screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ClinicServer.start();
        Activity activity = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        String email = System.getProperty("email");
        // Sign-in is tried only when an email was passed and the app actually stopped at login; a
        // stored session that went straight to the dashboard skips it.
        if (email != null && activity instanceof LoginActivity) {
            Support.type(activity, R.id.email, email);
            Support.type(activity, R.id.password, System.getProperty("password", ""));
            activity.findViewById(R.id.email_sign_in_button).performClick();
            Activity login = activity;
            // Waits until login either finishes or shows a dialog, so both a success and a refusal
            // end the wait. The local copy gives the lambda an effectively final reference.
            Support.until(() -> login.isFinishing() || Support.dialogMessage() != null);
            activity = follow(activity);
        }
        // Time for the screen's own requests and Picasso's pictures.
        long end = System.currentTimeMillis() + 4000;
        Support.until(() -> System.currentTimeMillis() > end);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        if (Support.dialogMessage() != null) {
            System.out.println("Dialog: " + Support.dialogMessage());
        }
        printTexts(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because its measured width and height size the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** Starts each activity the current one asks for, as the system would. */
    private static Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next;
        // Each pass replaces the current activity with the one it started. The loop stops at the
        // first activity that starts nothing further, and that one is returned.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // the system's permission dialog
            }
            // A started class that is not an Activity makes asSubclass throw instead of being
            // launched.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children, so only text a user could see
        // is printed.
        if (!view.isShown()) {
            return;
        }
        // Empty text views are left out; texts are printed depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
