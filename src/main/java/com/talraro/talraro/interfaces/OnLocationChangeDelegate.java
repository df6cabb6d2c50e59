/*
 * Single-method callback that receives an Android Location through onLocationChanged.
 */
package com.talraro.talraro.interfaces;

import android.location.Location;

public interface OnLocationChangeDelegate {
    void onLocationChanged(Location myLocation);
}
