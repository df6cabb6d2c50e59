/*
 * Supplies the rows of a drop-down selector of TheaterProjection items, showing each projection's
 * theater name and address. getView inflates the _drop layout for the closed selector, and
 * getDropDownView inflates the plain item layout for each row of the open list. Both inflate a new
 * row on every call and ignore convertView, and both read the theater from listOfTheater by
 * position.
 */
package com.talraro.talraro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.TheaterProjection;

import java.util.ArrayList;

public class FilmShareCinemaListAdapter extends ArrayAdapter<TheaterProjection>
    {

    Context mContext;
    /**
     * The same list object that is given to ArrayAdapter, indexed directly by position in both
     * view methods.
     */
    ArrayList<TheaterProjection> listOfTheater;

    public FilmShareCinemaListAdapter(Context context, int textViewResourceId, ArrayList<TheaterProjection> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        listOfTheater = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View row = LayoutInflater.from(mContext).inflate(R.layout.condividi_film_cinema_item, parent, false);
        TextView cinemaName = (TextView) row.findViewById(R.id.condividiFilmCinemaName);
        TextView cinemaAddress = (TextView) row.findViewById(R.id.condividiFilmCinemaAddress);

        // getTheater must return a theater here, because its name and address are read without a
        // check.
        Theater actualCinema = listOfTheater.get(position).getTheater();

        cinemaName.setText(actualCinema.getString(Theater.THEATER_KEYS.NAME));
        cinemaAddress.setText(actualCinema.getString(Theater.THEATER_KEYS.ADDRESS));

        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both layouts must contain views with the condividiFilmCinemaName and
        // condividiFilmCinemaAddress ids, because both methods look up the same ids.
        View row = LayoutInflater.from(mContext).inflate(R.layout.condividi_film_cinema_item_drop, parent, false);
        TextView cinemaName = (TextView) row.findViewById(R.id.condividiFilmCinemaName);
        TextView cinemaAddress = (TextView) row.findViewById(R.id.condividiFilmCinemaAddress);

        Theater actualCinema = listOfTheater.get(position).getTheater();

        cinemaName.setText(actualCinema.getString(Theater.THEATER_KEYS.NAME));
        cinemaAddress.setText(actualCinema.getString(Theater.THEATER_KEYS.ADDRESS));

        return row;
    }
}
