/*
 * Wraps one theater's JSON and reads its fields by the keys in THEATER_KEYS. Its position comes
 * from a coordinates array, longitude first. From it the class gives a map point, an Android
 * Location, and the distance from a given location in meters or as a kilometre string. The
 * favourite id can be rewritten in the JSON in place. A comparator puts purchasable theaters first
 * and then applies the requested sort parameters; Parcels carry the JSON text only.
 */
package com.talraro.talraro.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Theater implements Parcelable {
    private JSONObject theaterJSON;

    //set theaterJSON
    public Theater(JSONObject theaterJSON) {
        this.theaterJSON = theaterJSON;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    //get single value
    public String getString( THEATER_KEYS key ) {
        return theaterJSON.optString(key.toString(), "");
    }

    //get single value
    public int getInt( THEATER_KEYS key ) {
        // Unlike the other getters there is no explicit default, so a missing or non-numeric value
        // gives 0.
        return theaterJSON.optInt(key.toString());
    }
    /**
     * A missing value reads as false, so such theaters sort after purchasable ones.
     */
    public Boolean getBoolean( THEATER_KEYS key ) { return theaterJSON.optBoolean(key.toString(), false); }

    public LatLng getMapsPoint() {
        // The position must hold a coordinates array; index 0 is read as longitude and index 1 as
        // latitude.
        JSONArray coordinates = theaterJSON.optJSONObject(THEATER_KEYS.POSITION.toString()).optJSONArray("coordinates");
        double lat = coordinates.optDouble(1);
        double lon = coordinates.optDouble(0);
        return new LatLng(lat, lon);
    }

    //return position
    public Location getPosition() {
        JSONArray coordinates = theaterJSON.optJSONObject(THEATER_KEYS.POSITION.toString()).optJSONArray("coordinates");
        double lat = coordinates.optDouble(1);
        double lon = coordinates.optDouble(0);

        // "theater" is only the provider name given to the Location.
        Location result = new Location("theater");
        result.setLatitude(lat);
        result.setLongitude(lon);
        return result;
    }

    //modify favourite id
    public boolean changeFavoriteID( int newId ) {
        try {
            // put replaces any earlier value in this JSON object, so every holder of this Theater
            // sees the new id; the method returns false only if put throws.
            theaterJSON.put(THEATER_KEYS.FAVOURITE_ID.toString(), newId);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //return distance
    public String getDistance( Location fromLocation ) {
        // Returned unchanged when no location is known.
        String result = "-.-";
        float distance;
        if (fromLocation != null) {
            // The distance is cut to whole meters before dividing by 1000: 1234.7 m becomes 1234,
            // then 1.234, shown as "1.2". String.format uses the default locale, so the separator
            // can be a comma.
            distance = (int) fromLocation.distanceTo(getPosition()) / 1000.f;
            result = String.format("%.01f", distance);
        }
        return result;
    }

    public float getFloatDistance(Location fromLocation) {
        float distance = 0;
        // Returns 0 without a location, so with a null location every theater compares as equally
        // near.
        if (fromLocation != null) distance = fromLocation.distanceTo(getPosition());
        return distance;
    }

    //INTERFACE ENUM
    public enum THEATER_KEYS {
        ID("id"),
        NAME("name"),
        ADDRESS("address"),
        PHONE("phone"),
        FAVOURITE_ID("favourite_id"),
        POSITION("position"),
        PURCHASABLE("purchasable");

        private final String text;

        private THEATER_KEYS(final String t) {
            text = t;
        }

        @Override
        public String toString() {
            return text;
        }
    }



    //PARCELABLE
    protected Theater(Parcel in) {
        try {
            // The flag byte is read before the string, matching writeToParcel; on a malformed
            // string the field stays null.
            theaterJSON = in.readByte() == 0x00 ? null : new JSONObject(in.readString());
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
        if (theaterJSON == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeString(theaterJSON.toString());
        }
    }

    @SuppressWarnings("unused")
    public static final Creator<Theater> CREATOR = new Creator<Theater>() {
        @Override
        public Theater createFromParcel(Parcel in) {
            return new Theater(in);
        }

        @Override
        public Theater[] newArray(int size) {
            return new Theater[size];
        }
    };

    //COMPARATOR
    public static Comparator<Theater> getComparator(Location actualLocation, SortParameter... sortParameters) {
        return new TheaterComparator(sortParameters, actualLocation);
    }
    private static class TheaterComparator implements Comparator<Theater>{
        private SortParameter[] parameters;
        private Location actualLocation;
        private TheaterComparator(SortParameter[] parameters, Location actualLocation){
            this.parameters = parameters;
            this.actualLocation = actualLocation;
        }

        @Override
        public int compare(Theater o1, Theater o2) {
            // Purchasable theaters always come before the others, whatever parameters were given.
            boolean o1Purch = o1.getBoolean(THEATER_KEYS.PURCHASABLE);
            boolean o2Purch  = o2.getBoolean(THEATER_KEYS.PURCHASABLE);
            if (o1Purch && !o2Purch) return -1;
            if (!o1Purch && o2Purch) return 1;

            // Parameters are tried in order and the first decisive one wins.
            for (SortParameter parameter : parameters) {
                switch ( parameter ){
                    case ALPHABETICAL:
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                        int compareTo = o1.getString(THEATER_KEYS.NAME).compareTo(o2.getString(THEATER_KEYS.NAME));
                        if (compareTo != 0) return compareTo;
                        break;
                    case DISTANCE:
                        // Values are in meters and gaps under 0.0001 count as equal. This case
                        // returns in every branch, so parameters listed after DISTANCE are never
                        // consulted.
                        float distance = o1.getFloatDistance(actualLocation) - o2.getFloatDistance(actualLocation);
                        if (Math.abs(distance) < 0.0001) return 0;
                        if (distance < 0) return -1;
                        return 1;
                }
            }
            return 0;
        }
    }
    // enum SortParameter ALPHABETICAL crescente  - DISTANCE crescente
    public enum SortParameter{
        ALPHABETICAL,
        DISTANCE
    }



}
