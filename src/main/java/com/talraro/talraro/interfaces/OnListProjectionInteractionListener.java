/*
 * Single-method callback that receives a TheaterProjection through
 * onListProjectionFragmentInteraction.
 */
package com.talraro.talraro.interfaces;

import com.talraro.talraro.models.TheaterProjection;

public interface OnListProjectionInteractionListener {
    void onListProjectionFragmentInteraction(TheaterProjection projection);
}
