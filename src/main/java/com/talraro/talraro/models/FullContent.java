package com.talraro.talraro.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide cache of backend content, split into movies, theaters and projections. The getters
 * return the live lists, so every caller shares them.
 */
public class FullContent {

    public enum ALLKEYS {
        MOVIE("movie"),
        PROJECTION("projection"),
        THEATHER("theater");

        private final String text;

        private ALLKEYS(final String text) {
            this.text = text;
        }

        /* (non-Javadoc)
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return text;
        }

    }

    static FullContent ourInstance;

    JSONObject contentJSON;
    boolean isSetted = false;

    ArrayList<Movie> movieList;
    ArrayList<Theater> theaterList;
    ArrayList<Projection> projectionList;

    public static FullContent getInstance() {
        if (ourInstance == null) {
            ourInstance = new FullContent();
        }
        return ourInstance;
    }

    private FullContent() {
        isSetted = false;
        movieList = new ArrayList<>();
        theaterList = new ArrayList<>();
        projectionList = new ArrayList<>();
        contentJSON = new JSONObject();
    }

    private void reset() {
        isSetted = false;
        movieList = new ArrayList<>();
        theaterList = new ArrayList<>();
        projectionList = new ArrayList<>();
        contentJSON = new JSONObject();
    }

    /**
     * ES: Fornisce un formato JSON contenente tutta l'applicazione proveniente dal backend
     * ENG: Provide a JSON Format containing all contents from backend
     *
     * @param content Il JSON
     */
    public void setContent(String content) {

        //Si resetta di base la lista di contenuti
        reset();
        // Set before parsing, so it stays true even when parsing fails. Anything parsed before the
        // exception is kept.
        isSetted = true;

        try {
            JSONArray contentJSONArray = new JSONArray(content);
            for (int i = 0; i<contentJSONArray.length(); i++) {
                // Each element is checked for "movie", then "projection", then "theater". Only the
                // first key present is read, and elements with none of them are skipped.
                JSONObject contentItem = contentJSONArray.getJSONObject(i);

                //Si valuta se è un contenuto di tipo Film
                JSONArray movieArray = contentItem.optJSONArray(ALLKEYS.MOVIE.toString());
                if (movieArray != null) {
                    for (int j = 0; j<movieArray.length(); j++) {
                        movieList.add(new Movie(movieArray.getJSONObject(j)));
                    }
                } else {

                    //Si valuta se è un contenuto di tipo Proiezione
                    JSONArray projectionArray = contentItem.optJSONArray(ALLKEYS.PROJECTION.toString());
                    if (projectionArray != null) {
                        for (int j = 0; j<projectionArray.length(); j++) {
                            projectionList.add(new Projection(projectionArray.getJSONObject(j)));
                        }
                    } else {

                        //Si valuta il contenuto di tipo Teatro
                        JSONArray theaterArray = contentItem.optJSONArray(ALLKEYS.THEATHER.toString());
                        if (theaterArray != null) {
                            for (int j = 0; j<theaterArray.length(); j++) {
                                theaterList.add(new Theater(theaterArray.getJSONObject(j)));
                            }
                        }
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* FILM */

    /**
     * Restituisce tutti i film
     * @return lista dei films
     */
    public ArrayList<Movie> getMovieList() {
        return movieList;
    }

    /**
     * Restituisce l'oggetto Film grazie all'ID univoco
     * @param movieID ID univoco del film
     * @return Film restituito
     */
    public Movie getMovie(int movieID) {

        // Linear scan that returns the first match, or null when no movie has that ID.
        for (Movie m: movieList) {
            if (m.getInt(Movie.FILM_KEYS.ID) == movieID) {
                return m;
            }
        }

        return null;
    }

    /**
     * @return Restituisce i movie "raccolti per settimana di uscita"
     * [In Evidenza, Data non pervenuta, Questa settimana, Settimana scorsa, Uscite precedenti, Prossime uscite]
     */
    public HashMap<String, ArrayList<Movie>> getMovieListForWeek() {

        // Buckets use initWeek, which is midnight of the locale's first day of the current week
        // minus four days. "QUESTA SETTIMANA" covers initWeek to initWeek+7d. "SETTIMANA SCORSA"
        // covers the seven days before that. Anything older is "USCITE PRECEDENTI".
        Date now = new Date();

        Calendar initWeekCalendar = Calendar.getInstance();
        initWeekCalendar.setTime(now);
        initWeekCalendar.set(Calendar.HOUR_OF_DAY, 0);
        initWeekCalendar.clear(Calendar.MINUTE);
        initWeekCalendar.clear(Calendar.SECOND);
        initWeekCalendar.clear(Calendar.MILLISECOND);
        // Which day this is depends on the locale, for example Sunday or Monday.
        initWeekCalendar.set(Calendar.DAY_OF_WEEK, initWeekCalendar.getFirstDayOfWeek());
        initWeekCalendar.add(Calendar.DAY_OF_YEAR, -4);
        long initWeekInMillis = initWeekCalendar.getTimeInMillis();

        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(now);
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.clear(Calendar.MINUTE);
        todayCalendar.clear(Calendar.SECOND);
        todayCalendar.clear(Calendar.MILLISECOND);
        long todayInMillis = todayCalendar.getTimeInMillis();

        HashMap<String, ArrayList<Movie>> result = new HashMap<>();

        // 7 × 24 × 3600 × 1000 = 604800000 ms, one week.
        long weekInMillis = 604800000;

        for (Movie m: movieList) {

            String key = "DATA NON PERVENUTA";
            // The highlight flag wins over any date. A non-positive release value means "DATA NON
            // PERVENUTA".
            if (m.isHiglihted()) {
                key = "IN EVIDENZA";
            } else if (m.getStartDayInMillis() > 0) {
                long diference = (m.getStartDayInMillis() - initWeekInMillis - weekInMillis);
                // A release after today's midnight counts as upcoming even if it falls inside the
                // current window. This also covers later the same day.
                if (diference <= 0 && m.getStartDayInMillis() <= todayInMillis) {
                    if (diference <= 0 && diference >= -weekInMillis) {
                        key = "QUESTA SETTIMANA";
                    } else if (diference < -weekInMillis && diference >= -2*weekInMillis) {
                        key = "SETTIMANA SCORSA";
                    } else {
                        key = "USCITE PRECEDENTI";
                    }
                } else {
                    key = "PROSSIME USCITE";
                }
            }

            ArrayList<Movie> listWeek = result.get(key);
            if (listWeek == null) {
                listWeek = new ArrayList<>();
            }

            listWeek.add(m);

            result.put(key, listWeek);
        }

        return result;

    }

    /**
     * @return Restituisce i movie "raccolti per test alfabetico"
     * [In Evidenza, A-D, E-H, I-L, M-P, Q-T, U-Z, 0-9]
     */
    public HashMap<String, ArrayList<Movie>> getMovieListForAlphabetical() {

        HashMap<String, ArrayList<Movie>> result = new HashMap<>();

        for (Movie m: movieList) {

            // Only the first character, uppercased, is compared. Digits, symbols and letters
            // outside A–Z, including accented ones, fall into "0-9".
            char startTitle = m.getString(Movie.FILM_KEYS.TITLE).toUpperCase().toCharArray()[0];

            String key = "0-9";
            if (m.isHiglihted()) {
                key = "IN EVIDENZA";
            } else if (startTitle >= 'A' && startTitle <= 'Z') {
                if (startTitle < 'E' && startTitle >= 'A') {
                    key = "A-D";
                } else if (startTitle < 'I' && startTitle >= 'E') {
                    key = "E-H";
                } else if (startTitle < 'M' && startTitle >= 'I') {
                    key = "I-L";
                } else if (startTitle < 'Q' && startTitle >= 'M') {
                    key = "M-P";
                } else if (startTitle < 'U' && startTitle >= 'Q') {
                    key = "Q-T";
                } else if (startTitle <= 'Z' && startTitle >= 'U') {
                    key = "U-Z";
                }
            } else {
                key = "0-9";
            }

            ArrayList<Movie> listLetter = result.get(key);
            if (listLetter == null) {
                listLetter = new ArrayList<>();
            }

            listLetter.add(m);

            result.put(key, listLetter);
        }

        return result;

    }

    /**
     * @return Restituisce i movie "raccolti per Versione"
     * [In Evidenza, Versioni Differenti]
     */
    public HashMap<String, ArrayList<Movie>> getMovieListForVersion() {

        HashMap<String, ArrayList<Movie>> result = new HashMap<>();

        for (Movie m: movieList) {
            // The version title is used verbatim as the group key, so titles that differ only in
            // spelling form separate groups.
            String key = m.getOptionsTitle();
            if (m.isHiglihted()) {
                key = "IN EVIDENZA";
            }

            ArrayList<Movie> listVersion = result.get(key);
            if (listVersion == null) {
                listVersion = new ArrayList<>();
            }

            listVersion.add(m);

            result.put(key, listVersion);
        }

        return result;

    }

    /* TEATRO */

    /**
     * Restituisce tutti i teatri
     * @return lista dei teatri
     */
    public ArrayList<Theater> getTheaterList() {
        return theaterList;
    }

    /**
     * Restituisce l'oggetto Teatro grazie all'ID univoco
     * @param theaterID ID univoco del teatro
     * @return Teatro restituito
     */
    public Theater getTheater(int theaterID) {

        for (Theater t: theaterList) {
            if (t.getInt(Theater.THEATER_KEYS.ID) == theaterID) {
                return t;
            }
        }

        return null;
    }

    /* PROIEZIONE */

    /**
     * Restituisce tutte le proiezioni
     * @return lista delle proiezioni
     */
    public ArrayList<Projection> getProjectionList() {
        return projectionList;
    }

    /*  RAGGRUPPAMENTI  */

    /**
     * @param movieID id del  Movie
     * @return Restituisce le proiezioni riguardanti il movieID,
     */
    public ArrayList<Projection> getProjectionListForMovie(int movieID) {

        ArrayList<Projection> result = new ArrayList<>();

        for (Projection p: projectionList) {
            // Only projections starting now or later are kept.
            if (p.getInt(Projection.PROJECTION_KEYS.MOVIE) == movieID && isValidProjection(p)) {
                result.add(p);
            }
        }

        return result;
    }

    /**
     * @param movieID id del Movie
     * @return Restutuisce una mappa che ha come chiave il Teatro, e valore le proiezioni (Projection) che sono previste per quel movieID
     */
    public HashMap<com.talraro.talraro.models.Theater, ArrayList<com.talraro.talraro.models.Projection>> getAggregateProjectionMapForMovie(int movieID) {

        // Grouping relies on Theater's equals and hashCode. Without overrides, only the same
        // instance groups together.
        HashMap<Theater, ArrayList<Projection>> result = new HashMap<>();
        for (Projection p : getProjectionListForMovie(movieID)) {
            ArrayList<Projection> projectList = new ArrayList<>();

            if (result.containsKey(p.getTheater())) {
                projectList = result.get(p.getTheater());
            }

            projectList.add(p);
            result.put(p.getTheater(), projectList);
        }

        return result;
    }

    /**
     * @param movieID id del Movie
     * @return Restutuisce una lista di tutti i TheaterProjection, raggruppate date le proiezioni, per il movie identificato in movieID
     */
    public ArrayList<TheaterProjection> getAggregateProjectionListForMovie(int movieID) {
        ArrayList<TheaterProjection> result = new ArrayList<>();

        HashMap<Theater, ArrayList<Projection>> map = getAggregateProjectionMapForMovie(movieID);
        // HashMap iteration order is unspecified, so the order of the result list is not stable.
        for (Theater t: map.keySet()) {
            result.add(new TheaterProjection(getMovie(movieID), t, map.get(t)));
        }

        return result;
    }

    /**
     * @param theaterID id del Theater
     * @return Restituisce le proiezioni riguardanti il theaterID,
     */
    public ArrayList<Projection> getProjectionListForTheater(int theaterID) {

        ArrayList<Projection> result = new ArrayList<>();

        for (Projection p: projectionList) {
            if (p.getInt(Projection.PROJECTION_KEYS.THEATER) == theaterID && isValidProjection(p)) {
                result.add(p);
            }
        }

        return result;
    }

    /**
     * @param theaterID id del Theater
     * @return Restutuisce una mappa che ha come chiave il Movie, e valore le proiezioni (Projection) che sono previste per quel theaterID
     */
    public HashMap<Movie, ArrayList<Projection>> getAggregateProjectionMapForTheater(int theaterID) {

        HashMap<Movie, ArrayList<Projection>> result = new HashMap<>();
        for (Projection p : getProjectionListForTheater(theaterID)) {
            // Projections whose movie resolves to null are left out of the map.
            if (p.getMovie() != null) {
                ArrayList<Projection> projectList = new ArrayList<>();

                if (result.containsKey(p.getMovie())) {
                    projectList = result.get(p.getMovie());
                }

                projectList.add(p);
                result.put(p.getMovie(), projectList);
            }
        }

        return result;
    }

    /**
     * @param theaterID id del Theater
     * @return Restutuisce una lista di tutti i TheaterProjection, raggruppate date le proiezioni, per il theater identificato in theaterID
     */
    public ArrayList<TheaterProjection> getAggregateProjectionListForTheater(int theaterID) {
        ArrayList<TheaterProjection> result = new ArrayList<>();

        HashMap<Movie, ArrayList<Projection>> map = getAggregateProjectionMapForTheater(theaterID);
        for (Movie m: map.keySet()) {
            result.add(new TheaterProjection(m, getTheater(theaterID), map.get(m)));
        }

        return result;
    }

    public void updateFilmFavorite(int FilmID, int actualFavorite) {
        // Updates every movie with this ID, not just the first.
        for(Movie m:movieList){

            if(m.getInt(Movie.FILM_KEYS.ID)==FilmID){

                m.changeFavoriteID(actualFavorite);
            }
        }
    }

    /* HELPER */

    private boolean isValidProjection(Projection p) {

        Date now = new Date();

        // A projection starting exactly now still counts as valid.
        return !p.getCalendarDate().before(now);
    }

    public boolean isSetted() {
        return isSetted;
    }
}
