// Stand-in for the Google Maps SDK (not served by the registry): keeps the map's state, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }

    /** Centres on the bounds at the largest zoom whose visible region (see Projection) holds them. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double span = Math.max(bounds.northeast.longitude - bounds.southwest.longitude,
                2 * (bounds.northeast.latitude - bounds.southwest.latitude));
        float zoom = (float) Math.min(21, Math.floor(Math.log(360 / Math.max(span, 1e-6)) / Math.log(2)));
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), zoom, 0, 0));
    }
}
