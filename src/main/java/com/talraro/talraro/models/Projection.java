/*
 * Wraps one projection's JSON object and reads its fields by the keys in PROJECTION_KEYS, giving
 * "" or -1 for absent values. The start_at timestamp is read as UTC and shown in the device time
 * zone: as a time, a day, readable dates or a Date. It also decides whether the projection has not
 * yet started. Movie and theater are looked up through the application's full content by the ids
 * stored here. The object travels between components as a Parcel holding the JSON text, and a
 * comparator orders projections by their local start time.
 */
package com.talraro.talraro.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.talraro.talraro.TalraroApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Projection implements Parcelable{

    /**
     * Only state of the class; every getter reads from it, and it is null when a parcel carried no
     * JSON.
     */
    private JSONObject projectionJSON;

    //set projectionJSON
    public Projection(JSONObject projectionJSON) {
        this.projectionJSON = projectionJSON;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    //get single value
    public String getString( PROJECTION_KEYS key ) {
        // A missing key gives "" rather than an exception, so callers can test for blank.
        return projectionJSON.optString(key.toString(), "");
    }

    //get single value
    public int getInt( PROJECTION_KEYS key ) {
        // A missing or non-numeric value gives -1, which callers can take as "no id".
        return projectionJSON.optInt(key.toString(), -1);
    }


    //return associated movie
    public Movie getMovie() {
        // The movie id is -1 when the key is absent, and that value is passed on unchanged.
        return TalraroApplication.getFullContent().getMovie( getInt(PROJECTION_KEYS.MOVIE) );
    }

    public Theater getTheater() {
        return TalraroApplication.getFullContent().getTheater(getInt(PROJECTION_KEYS.THEATER));
    }


    //return true se start_at non è precedente alla data attuale
    public boolean isValidProjection(){
        Date now = new Date();
        // If start_at cannot be parsed, getCalendarDate returns a Date made after now, so the
        // check is true and the projection counts as valid.
        return !getCalendarDate().before(now);
    }

    //return only time from timestamp start_at
    public String getOrario() {
        // The pattern treats the trailing Z as a literal, so the GMT zone set below is what makes
        // the text be read as UTC. New formatters on each call mean no SimpleDateFormat is shared
        // between callers.
        SimpleDateFormat inputFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputFormat.setTimeZone(TimeZone.getDefault());

        String orario = "";
        try {
            // Example: a start_at ending in T18:30:00Z on a device at UTC+2 gives "20:30"; on a
            // parse failure the result stays "".
            orario = outputFormat.format(inputFormat.parse(getString(PROJECTION_KEYS.START_AT)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return orario;
    }

    //return only date (yyyy-MM-dd) from timestamp start_at
    public String getDate() {
        SimpleDateFormat inputFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputFormat.setTimeZone(TimeZone.getDefault());

        String data = "";
        try {
            // The day follows the device zone, so 23:30 UTC on a device at UTC+2 gives the next
            // calendar day.
            data = outputFormat.format(inputFormat.parse(getString(PROJECTION_KEYS.START_AT)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return data;
    }

    //return timestamp start_at as Date (now if not parsable)
    public Date getCalendarDate() {
        SimpleDateFormat inputFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Preset to the current time so a bad or empty start_at yields now instead of null.
        Date result = new Date();
        try {
            result = inputFormat.parse(getString(PROJECTION_KEYS.START_AT));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    //ritorna data senza l'anno
    public Date getActualDay() {
        SimpleDateFormat inputFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE dd LLLL", Locale.getDefault());
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputFormat.setTimeZone(TimeZone.getDefault());

        Date data = null;
        try {
            // The text is formatted without a year and parsed back, so the returned Date keeps the
            // local weekday, day and month of start_at but not its year. It stays null if either
            // parse fails.
            String dataString = outputFormat.format(inputFormat.parse(getString(PROJECTION_KEYS.START_AT)));
            data = outputFormat.parse(dataString);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return data;
    }

    //ritorna data con anno
    public String getReadableDate() {
        SimpleDateFormat inputFormat  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE dd LLLL yyyy", Locale.getDefault());
        inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputFormat.setTimeZone(TimeZone.getDefault());

        String data = "";
        try {
            // Same conversion as getOrario, but producing weekday, day, month name and year in the
            // default locale, or "" on failure.
            data = outputFormat.format(inputFormat.parse(getString(PROJECTION_KEYS.START_AT)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return data;
    }


    //INTERFACE ENUM
    public enum PROJECTION_KEYS {
        ID("id"),
        START_AT("start_at"),
        THEATER("theater"),
        MOVIE("movie"),
        ROOM("room"),
        ROOM_NAME("room_name");

        /**
         * Returned by toString, this is the JSON field name that every getter looks up.
         */
        private final String text;

        private PROJECTION_KEYS(final String t) {
            text = t;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    //PARCELABLE
    protected Projection(Parcel in) {
        try {
            // The flag byte is read before the string, in the order writeToParcel writes them; on
            // a malformed string the field stays null.
            projectionJSON = in.readByte() == 0x00 ? null : new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (projectionJSON == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // The whole JSON is written as text, so the parcel carries every field, including ones
            // without a key in PROJECTION_KEYS.
            dest.writeString(projectionJSON.toString());
        }
    }

    @SuppressWarnings("unused")
    public static final Creator<Projection> CREATOR = new Creator<Projection>() {
        @Override
        public Projection createFromParcel(Parcel in) {
            return new Projection(in);
        }

        @Override
        public Projection[] newArray(int size) {
            return new Projection[size];
        }
    };

    //COMPARATOR
    public static Comparator<Projection> getComparator(SortParameter... sortParameters){
        return new ProjectionComparator(sortParameters);
    }
    private static class ProjectionComparator implements Comparator<Projection>{
        private SortParameter[] parameters;
        private ProjectionComparator(SortParameter[] parameters){
            this.parameters = parameters;
        }

        @Override
        public int compare(Projection o1, Projection o2) {
            // Parameters are tried in the order given and the first non-zero result wins; with no
            // parameters every pair compares equal.
            for (SortParameter parameter : parameters) {
                switch ( parameter ){
                    case ORARIO:
                        // Compares the zero-padded "HH:mm" strings, so text order matches clock
                        // order: "09:30" sorts before "14:00" because '0' comes before '1'. Only
                        // the time of day counts, so projections on different days are not ordered
                        // by date.
                        int compareTo = o1.getOrario().compareTo(o2.getOrario());
                        if (compareTo != 0) return compareTo;
                        break;
                }
            }
            return 0;
        }
    }

    // enum SortParameter ORARIO crescente
    public enum SortParameter{
        ORARIO
    }
}
