/*
 * Holds one shared list of theaters, created on first use through getInstance. setContent replaces
 * the list with the theaters parsed from a JSON array, taking the theater object of each element.
 * Lookups and favourite updates then scan that list by id.
 */
package com.talraro.talraro.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TheaterPreritiContent {
    static TheaterPreritiContent instance;
    ArrayList<Theater> theaterList;
    JSONObject contentJSON;

    public static TheaterPreritiContent getInstance() {
        if (instance == null) {
            instance = new TheaterPreritiContent();
        }
        return instance;
    }

    private TheaterPreritiContent() {
        //init default variable
        theaterList = new ArrayList<>();
        contentJSON = new JSONObject();
    }

    public void setContent( String content ) {
        //re-init local variable
        theaterList = new ArrayList<>();

        //parsing of content
        try {
            JSONArray contentJSONArray = new JSONArray(content);

            //estrai liste di cinema dalla projectionList
            for (int i = 0; i < contentJSONArray.length(); ++i) {
                // Each element must contain a "theater" object; getJSONObject throws otherwise,
                // which ends the loop.
                theaterList.add( new Theater(contentJSONArray.getJSONObject(i).getJSONObject(ALLKEYS.THEATHER.toString())) );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Theater> getTheaterList(){
        return theaterList;
    }
    public Theater getTheater( int theaterID ) {
        for (Theater t : theaterList){
            // Returns the first theater with the id, or null if none matches; getInt gives 0 for a
            // missing id, so an id of 0 can match such theaters.
            if (t.getInt(Theater.THEATER_KEYS.ID) == theaterID ) return t;
        }
        return null;
    }

    //Metodo che aggiorna i cinema diventati preferiti
    public void updateTheaterFavorite( int theaterID , int actualFavorite ) {
        for (Theater t : theaterList){
            // Every theater with the id is updated, not just the first.
            if (t.getInt(Theater.THEATER_KEYS.ID) == theaterID ) {
                t.changeFavoriteID(actualFavorite);
            }
        }
    }


    //INTERFACE ENUM
    public enum ALLKEYS{
        MOVIE("movie"),
        PROJECTION("projection"),
        THEATHER("theater");

        private final String text;

        private ALLKEYS( final String t ) {
            text = t;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
