/*
 * Holds one process-wide list of movies parsed from a JSON array, reached through the instance
 * that getInstance creates on first use. setContent replaces the list, and getMovie and
 * updateFilmFavorite search it by the id field.
 */
package com.talraro.talraro.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoviePreritiContent {

    static MoviePreritiContent instance;


    ArrayList<Movie> movieList = new ArrayList<>();
    JSONObject contentJSON = new JSONObject();

    private MoviePreritiContent () {

    }

    public static MoviePreritiContent getInstance() {
        if (instance == null) {
            instance = new MoviePreritiContent();
        }
        return instance;
    }

    /**
     * Each element must wrap its film under a "movie" key. A failure stops parsing but keeps the
     * movies read before it.
     */
    public void setContent (String content) {

        movieList = new ArrayList<>();
        try {
            JSONArray contentJSONArray = new JSONArray(content);
            for (int i = 0; i < contentJSONArray.length(); i++) {
                movieList.add(new Movie(contentJSONArray.getJSONObject(i).getJSONObject("movie")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Movie> getMovieList () {
        return movieList;
    }

    public Movie getMovie (int movieID) {
        for(Movie m : movieList) {
            // A movie without an id reads as 0, so a lookup for 0 can match it.
            if (m.getInt(Movie.FILM_KEYS.ID) == movieID) {
                return m;
            }
        }
        return  null;
    }

    /**
     * Updates every entry with a matching id, not only the first one.
     */
    public void updateFilmFavorite (int FilmID, int actualFavorite) {
        for(Movie m : movieList) {
            if (m.getInt(Movie.FILM_KEYS.ID) == FilmID) {
                m.changeFavoriteID(actualFavorite);
            }
        }
    }

}
