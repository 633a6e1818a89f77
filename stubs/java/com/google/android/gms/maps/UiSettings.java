package com.google.android.gms.maps;

/** Stand-in for Google Maps (absent here): a plain view has no gestures to switch. */
public class UiSettings {

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
