// Stand-in for the Google Maps SDK (not served by the registry): keeps the map's state, draws nothing.
package com.google.android.gms.maps;

/** Nothing is drawn, so there are no gestures to turn on or off. */
public final class UiSettings {
    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
