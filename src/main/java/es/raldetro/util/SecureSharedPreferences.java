package es.raldetro.util;

import android.content.Context;

import com.securepreferences.SecurePreferences;

/**
 * Hands out the app's encrypted preferences: the instance a caller already holds, or a new one.
 */
public class SecureSharedPreferences {

    public SecurePreferences getSharedPreferences(SecurePreferences shared, Context context) {
        return shared != null ? shared : new SecurePreferences(context);
    }
}
