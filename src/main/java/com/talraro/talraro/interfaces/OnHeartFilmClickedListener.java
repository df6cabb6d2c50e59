/*
 * Single-method callback that receives a Movie through heartMovieClicked.
 */
package com.talraro.talraro.interfaces;

import com.talraro.talraro.models.Movie;

public interface OnHeartFilmClickedListener {
    void heartMovieClicked(Movie movie);
}
