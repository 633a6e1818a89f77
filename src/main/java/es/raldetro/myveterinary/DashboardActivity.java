package es.raldetro.myveterinary;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

/**
 * Hosts every screen of a logged-in client as a fragment. It opens on the pet list, and its
 * options menu leads to the top-level screens.
 */
public class DashboardActivity extends GoogleActivity {

    /**
     * True while the fragments start again after the app came back from the background, so they
     * reload from the server.
     */
    public static boolean fromBackground = false;

    private OnBackPressedListener onBackPressedListener;

    public interface OnBackPressedListener {
        void doBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_activity);
        if (savedInstanceState == null) {
            switchContent(new MascotaListadoFragment(), false, false);
        }
    }

    @Override
    protected void onRestart() {
        fromBackground = true;
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fromBackground = false;
    }

    /**
     * Shows the fragment in the content area, on the back stack when addToBackStack says so. A
     * switch without the back stack first empties it, so Back never brings back a screen from
     * before it; reordering lets the emptied screens go without being shown again. The back
     * listener of the screen being left is dropped; a new screen sets its own.
     */
    public void switchContent(Fragment fragment, boolean animate, boolean addToBackStack) {
        onBackPressedListener = null;
        if (!addToBackStack) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setReorderingAllowed(true);
        transaction.replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null) {
            onBackPressedListener.doBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Applies the language code to the app's resources and shows the screens again in it. One tap
     * may call it more than once: each call applies its language, only the first restarts the
     * dashboard, which opens after the tap in the last language asked for.
     */
    public void setLocale(String lang) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(lang);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        Intent refresh = new Intent(this, DashboardActivity.class);
        if (!isFinishing()) {
            finish();
            startActivity(refresh);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.menu_mascotas:
                fragment = new MascotaListadoFragment();
                break;
            case R.id.menu_miclinica:
                fragment = new MiClinicaFragment();
                break;
            case R.id.menu_miperfil:
                fragment = new MiPerfilFragment();
                break;
            case R.id.menu_notas:
                fragment = new NotasListadoFragment();
                break;
            case R.id.menu_tarjetas:
                fragment = new TarjetasListadoFragment();
                break;
            case R.id.menu_contacto:
                fragment = new ContactoFragment();
                break;
            case R.id.menu_configuracion:
                fragment = new ConfiguracionFragment();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        switchContent(fragment, false, false);
        return true;
    }
}
