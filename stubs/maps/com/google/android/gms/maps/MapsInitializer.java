// Stand-in for the Google Maps SDK (not served by the registry): keeps the map's state, draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
