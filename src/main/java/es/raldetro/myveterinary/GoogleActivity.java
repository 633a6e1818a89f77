/*
 * Abstract FragmentActivity base whose onCreate only defers to the superclass.
 */
package es.raldetro.myveterinary;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public abstract class GoogleActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
