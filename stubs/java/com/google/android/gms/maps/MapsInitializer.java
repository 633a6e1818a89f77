package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for Google Maps (absent here): nothing to initialise. */
public class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
