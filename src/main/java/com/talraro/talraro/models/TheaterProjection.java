/*
 * Groups one movie, one theater and that movie's projections in the theater. It gives derived
 * views of the projections: a sorted, de-duplicated string of show times and a de-duplicated list
 * of rooms. A comparator built from a list of sort keys orders these groups by theater name, by
 * distance from a given location, or both. Instances travel between Android components as
 * Parcelables, so writeToParcel and the Parcel constructor must handle the same fields in the same
 * order.
 */
package com.talraro.talraro.models;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Classe che rappresenta le proiezioni di un film in un teatro
 */

public class TheaterProjection  implements Parcelable {

    /**
     * Sort keys are applied in the order given; passing none yields a comparator that treats every
     * pair as equal.
     */
    public static Comparator<TheaterProjection> getComparator(final Location actualLocation, final SortParameter... sortParameters) {
        return new TheaterProjectionComparator(sortParameters, actualLocation);
    }

    private static class TheaterProjectionComparator implements Comparator<TheaterProjection> {

        private SortParameter[] parameters;
        private Location actualLocation;
        private TheaterProjectionComparator(SortParameter[] parameters, Location actualLocation) {
            this.parameters = parameters;
            this.actualLocation = actualLocation;
        }

        /**
         * ALPHABETICAL falls through to the next key when names match, but DISTANCE always
         * returns, so no key after DISTANCE is ever consulted. Example with (ALPHABETICAL,
         * DISTANCE): two theaters with the same name at distances 2.5 and 1.0 give a difference of
         * 1.5, so the method returns 1 and the nearer one sorts first.
         */
        public int compare(TheaterProjection p1, TheaterProjection p2) {
            for(SortParameter parameter: parameters) {
                switch (parameter) {
                    case ALPHABETICAL:
                        // Plain String.compareTo, so the order is case-sensitive and follows
                        // UTF-16 code units.
                        int compareTo = p1.getTheater().getString(Theater.THEATER_KEYS.NAME).compareTo(p2.getTheater().getString(Theater.THEATER_KEYS.NAME));
                        if(compareTo != 0)
                            return compareTo;
                        break;
                    case DISTANCE:
                        float distance = p1.getTheater().getFloatDistance(actualLocation) - p2.getTheater().getFloatDistance(actualLocation);
                        // Distances closer than 0.0001 count as equal, so tiny float differences
                        // do not decide the order.
                        if(Math.abs(distance) < 0.0001)
                            return 0;
                         else if(distance < 0)
                            return -1;
                        else
                            return 1;
                }
            }
            // Reached only when no keys were given, or every key was ALPHABETICAL and all names
            // matched.
            return 0;
        }

    }

    public enum SortParameter {
        ALPHABETICAL,
        DISTANCE
    }

    private Theater theater;
    private Movie movie;
    /**
     * Can be null after unparceling, because the marker byte in writeToParcel preserves a null
     * list.
     */
    private ArrayList<Projection> projectionArrayList;

    /**
     * Costruttore
     * @param movie Film
     * @param theater Teatro di proiezione
     * @param projectionArrayList coincidenze tra film e teatro
     */
    public TheaterProjection(Movie movie, Theater theater, ArrayList<Projection> projectionArrayList) {
        this.theater = theater;
        this.projectionArrayList = projectionArrayList;
        this.movie = movie;
    }

    public Theater getTheater() {
        return theater;
    }

    public ArrayList<Projection> getProjectionArrayList() {
        return projectionArrayList;
    }

    /**
     * @return string con gli orari per una certa proiezione h24
     */
    public String getOrariString() {
        // The set drops repeated times before sorting. Example: projections at 21:30, 18:00 and
        // 21:30 give "18:00 - 21:30"; an empty list gives an empty string.
        HashSet<String> orariSet = new HashSet<>();
        for(Projection p: projectionArrayList) {
            orariSet.add(p.getOrario());
        }

        List sortedList =  new ArrayList<>(orariSet);
        // Sorts by string order, which matches clock order only when all times have the same
        // width.
        Collections.sort(sortedList);

        return TextUtils.join(" - ", sortedList);
    }

    public Movie getMovie() {
        return movie;
    }

    @Override
    public String toString() {
        String res = "";
        res += "MovieID:     " + movie.getString(Movie.FILM_KEYS.TITLE) + "\n";
        res += "Theater:    " + theater.getString(Theater.THEATER_KEYS.NAME) + "\n";
        res +="Projection: " + "\n";

        for(Projection p: projectionArrayList) {
            res += p.getString(Projection.PROJECTION_KEYS.ROOM) + "\n";
        }

        return res;
    }

    /**
     * @return lista di sale, fa in modo che ci siano senza ripetizioni
     */
    public ArrayList<String> getListOfRooms() {
        // The HashSet removes duplicate rooms, so the order of the returned list is not defined.
        HashSet<String> rooms = new HashSet<>();

        for(Projection p: projectionArrayList) {
            rooms.add(p.getString(Projection.PROJECTION_KEYS.ROOM));
        }

        return new ArrayList<>(rooms);
    }

    //CREAZIONE MANUALE PER AL SERIALIZZAIZIONI
    protected TheaterProjection(Parcel in) {
        // Reads must mirror writeToParcel: movie, theater, then a marker byte telling whether a
        // list follows.
        movie = (Movie) in.readValue(Movie.class.getClassLoader());
        theater = (Theater) in.readValue(Theater.class.getClassLoader());
        if (in.readByte() == 0x01) {
            projectionArrayList = new ArrayList<Projection>();
            in.readList(projectionArrayList, Projection.class.getClassLoader());
        } else {
            projectionArrayList = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(movie);
        dest.writeValue(theater);
        // The marker byte records null versus present, so the reader restores a null list rather
        // than an empty one.
        if (projectionArrayList == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(projectionArrayList);
        }
    }

    /**
     * Android looks up this static field named CREATOR to rebuild single instances and arrays from
     * a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<TheaterProjection> CREATOR = new Parcelable.Creator<TheaterProjection>() {
        @Override
        public TheaterProjection createFromParcel(Parcel in) {
            return new TheaterProjection(in);
        }

        @Override
        public TheaterProjection[] newArray(int size) {
            return new TheaterProjection[size];
        }
    };
}
