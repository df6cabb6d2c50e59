/*
 * Single-method callback that receives a TheaterProjection through onMovieProgrammedSelected.
 */
package com.talraro.talraro.interfaces;

import com.talraro.talraro.models.TheaterProjection;

public interface OnListMovieProgrammedListener {
    void onMovieProgrammedSelected(TheaterProjection theaterProjection);
}
