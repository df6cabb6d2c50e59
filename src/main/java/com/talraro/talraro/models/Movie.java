/*
 * Wraps one film's JSON object and reads its fields through the FILM_KEYS enum, whose toString
 * gives the JSON key. The derived views (start date text, start day in millis, option labels,
 * heading and weight) parse the options and start_date fields again on every call, so edits made
 * through changeFavoriteID or changeMyRating show up in later reads. A Movie passes between
 * Android components as a Parcelable by writing the whole JSON as a string. getComparator builds
 * an ordering whose keys are tried in the order given.
 */
package com.talraro.talraro.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Movie implements Parcelable{

    /**
     * Holds every field of the movie. It is null after unparcelling when the written flag was 0 or
     * when the JSON text failed to parse.
     */
    private JSONObject movieJSON;

    public Movie(JSONObject movieJSON) {
        this.movieJSON = movieJSON;
    }

    @Override
    public String toString() {
        return movieJSON.toString();
    }

    public String getString(FILM_KEYS key) {
        // A missing key gives an empty string rather than null, and the parsing methods below rely
        // on that.
        return movieJSON.optString(key.toString(), "");
    }

    public int getInt(FILM_KEYS key) {
        // A missing or non-numeric value reads as 0.
        return movieJSON.optInt(key.toString());
    }

    public double getDouble(FILM_KEYS key) {
        // -1 marks a missing or non-numeric value.
        return movieJSON.optDouble(key.toString(), -1);
    }

    public boolean isHiglihted() {
        return movieJSON.optBoolean("highlighted", false);
    }

    /**
     * Reads start_date as a GMT "yyyy-MM-dd" date and shows day plus short month name of that
     * same date in the device locale. Returns an empty string when the date can't be parsed.
     */
    public String getStartDate() {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());

        // Both formats use GMT, so the calendar day that is parsed is the same day that is
        // printed, with no shift from the device zone.
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        String date = "";
        try {
            // A missing start_date reads as an empty string, which throws ParseException and
            // leaves the result empty.
            Date d = inputFormat.parse(getString(FILM_KEYS.START_DATE));
            date = outputFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    protected Movie(Parcel in) {
        try {
            // Reads the presence byte first, in the same order writeToParcel writes it. If the
            // string fails to parse, movieJSON stays null.
            movieJSON = in.readByte() == 0 ? null : new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final Creator<Movie> CREATOR = new Creator<Movie>() {
        @Override
        public Movie createFromParcel(Parcel in) {
            return new Movie(in);
        }

        @Override
        public Movie[] newArray(int size) {
            return new Movie[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The leading byte tells the Parcel constructor whether a JSON string follows.
        if (movieJSON == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeString(movieJSON.toString());
        }
    }

    /**
     * Maps each numeric option code to a short label: 1 gives v.o., 2 gives v.m. 14 and 3 gives
     * v.m. 18; any other code is skipped. A missing options field reads as an empty string, its
     * parse throws, and the list comes back empty.
     */
    private ArrayList<String> listOfOptions () {
        ArrayList<String> result = new ArrayList<>();
        try {
            String optionsString = getString(FILM_KEYS.OPTIONS);
            if (optionsString != null) {
                JSONArray optionsArray = new JSONArray(getString(FILM_KEYS.OPTIONS));
                for (int i = 0; i < optionsArray.length(); i++) {
                    int valueOptions = optionsArray.getInt(i);
                    if (valueOptions == 1) {
                        result.add("v.o.");
                    } else if (valueOptions == 2) {
                        result.add("v.m. 14");
                    } else if (valueOptions == 3) {
                        result.add("v.m. 18");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds an upper-case heading from the same codes. For example, options [1,3] give "VERSIONE
     * ORIGINALE VIETATO MINORI 18", while an empty, "[]" or "null" value gives "VERSIONE NORMALE".
     * If parsing fails partway, the words appended so far are kept.
     */
    public String getOptionsTitle() {
        String result = "VERSIONE";
        try {
            String optionsString = getString(FILM_KEYS.OPTIONS);
            if (optionsString != null && !optionsString.equalsIgnoreCase("null") && !optionsString.equalsIgnoreCase("[]") && !optionsString.equalsIgnoreCase("")) {
                JSONArray optionsArray = new JSONArray(getString(FILM_KEYS.OPTIONS));
                for (int i = 0; i < optionsArray.length(); i++) {
                    int valueOptions = optionsArray.getInt(i);
                    if (valueOptions == 1) {
                        result += " ORIGINALE";
                    } else if (valueOptions == 2) {
                        result += " VIETATO MINORI 14";
                    } else if (valueOptions == 3) {
                        result += " VIETATO MINORI 18";
                    }
                }
            } else {
                result += " NORMALE";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns 1 when the array holds at least one of the codes 1, 2 or 3, and 0 otherwise. The
     * VERSIONS sort uses it only to split movies with a special version from the rest.
     */
    public int getOptionsWeight() {
        int result = 0;
        try {
            String optionsString = getString(FILM_KEYS.OPTIONS);
            if (optionsString != null) {
                JSONArray optionsArray = new JSONArray(getString(FILM_KEYS.OPTIONS));
                for (int i = 0; i < optionsArray.length(); i++) {
                    int valueOptions = optionsArray.getInt(i);
                    if (valueOptions == 1) {
                        result = 1;
                    } else if (valueOptions == 2) {
                        result = 1;
                    } else if (valueOptions == 3) {
                        result = 1;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Joins the labels with " - ", so [1,3] gives "v.o. - v.m. 18". When no known code is present
     * it returns null rather than an empty string, so callers must check for null.
     */
    public String getOptions() {
        ArrayList<String> optionsList = listOfOptions();

        if (optionsList != null && optionsList.size() != 0) {
            return TextUtils.join(" - ", optionsList);
        } else {
            return null;
        }
    }

    /**
     * Returns the start date as epoch milliseconds at midnight in the default zone.
     * Returns 0 when the date can't be parsed.
     */
    public long getStartDayInMillis() {
        Calendar filmDate = Calendar.getInstance();
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Parsing in the device zone puts the parsed instant at local midnight, unlike
        // getStartDate, which works in GMT. Resetting the time fields below keeps the result at
        // midnight.
        inputFormat.setTimeZone(TimeZone.getDefault());
        long result = 0;
        Date date = new Date();
        try {
            date = inputFormat.parse(getString(FILM_KEYS.START_DATE));
            filmDate.setTime(date);
            filmDate.set(Calendar.HOUR_OF_DAY, 0);
            filmDate.clear(Calendar.MINUTE);
            filmDate.clear(Calendar.SECOND);
            filmDate.clear(Calendar.MILLISECOND);

            result = filmDate.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes into the wrapped JSON in place, so every holder of this Movie sees the change and it
     * is carried along when the Movie is parcelled. Returns false only when put throws.
     */
    public boolean changeFavoriteID(int newId) {
        boolean result;
        try {
            movieJSON.put(FILM_KEYS.FAVOURITE_ID.toString(), newId);
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public boolean changeMyRating(int rate) {
        boolean result;
        try {
            movieJSON.put(FILM_KEYS.MY_RATING.toString(), rate);
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Parameters are applied in the order given, and each later one only breaks ties left by the
     * earlier ones. With no parameters, every pair compares equal.
     */
    public static Comparator<Movie> getComparator(Movie.SortParameter... sortParameters) {
        return new Movie.MovieComparator(sortParameters);
    }

    public static enum SortParameter {
        ALPHABETICAL, RECOMANDED, DATE, VERSIONS
    }


    private static class MovieComparator implements Comparator<Movie> {
        private SortParameter[] parameters;
        private MovieComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }
        @Override
        public int compare(Movie o1, Movie o2) {
            for (SortParameter parameter : parameters) {
                int compareTo;
                switch (parameter) {
                    case ALPHABETICAL:
                        // Uses case-sensitive text order. A missing title reads as an empty string
                        // and sorts first.
                        compareTo = o1.getString(FILM_KEYS.TITLE).compareTo(o2.getString(FILM_KEYS.TITLE));
                        if (compareTo != 0) {
                            return compareTo;
                        }
                        break;
                    case RECOMANDED:
                        // Compares recommendation values as text in ascending order, so numbers
                        // sort by their digits: "10" comes before "9".
                        compareTo = o1.getString(FILM_KEYS.RECOMMANDATION).compareTo(o2.getString(FILM_KEYS.RECOMMANDATION));
                        if (compareTo != 0) {
                            return compareTo;
                        }
                        break;
                    case DATE:
                        // The operands are swapped so that later dates come first. Plain string
                        // comparison gives calendar order because yyyy-MM-dd text sorts that way.
                        compareTo = (o2.getString(FILM_KEYS.START_DATE)).compareTo(o1.getString(FILM_KEYS.START_DATE));
                        if (compareTo != 0) {
                            return compareTo;
                        }
                        break;
                    case VERSIONS:
                        // The operands are reversed so that weight 1 comes before weight 0.
                        // Weights are only 0 or 1, so the subtraction cannot overflow.
                        compareTo = o2.getOptionsWeight() - o1.getOptionsWeight();
                        if (compareTo != 0) {
                            return compareTo;
                        }
                        break;
                }
            }
            return 0;

        }

    }


    /**
     * Each constant's toString returns the exact JSON key, which can differ from the constant
     * name: AVARAGE_RATING reads "average_rating".
     */
    public enum FILM_KEYS {
        ID("id"),
        TITLE("title"),
        PLOT("plot"),
        CAST("cast"),
        DIRECTOR("director"),
        LENGHT("length"),
        FAVOURITE_ID("favourite_id"),
        OPTIONS("options"),
        GENERE("genre"),
        COUNTRY("country"),
        YEAR("year"),
        TRAILER("trailer"),
        TRAILER_IMAGE("trailer_image"),
        START_DATE("start_date"),
        TMDB_ID("tmdb_id"),
        PLAYBILL("playbill"),
        RECOMMANDATION("recommandation"),
        AVARAGE_RATING("average_rating"),
        MY_RATING("my_rating");

        private final String text;

        private FILM_KEYS(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

}
