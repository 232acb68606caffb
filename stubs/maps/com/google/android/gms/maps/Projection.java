// Stand-in for the Google Maps SDK (not served by the registry): keeps the map's state, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /** A box around the camera's target, 360 / 2^zoom degrees wide and half as high. */
    public VisibleRegion getVisibleRegion() {
        double halfLng = 180 / Math.pow(2, camera.zoom);
        LatLng t = camera.target;
        return new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - halfLng / 2, t.longitude - halfLng),
                new LatLng(t.latitude + halfLng / 2, t.longitude + halfLng)));
    }
}
