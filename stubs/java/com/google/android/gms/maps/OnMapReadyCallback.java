// Stand-in for Google Maps' OnMapReadyCallback (Play services, not usable here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
