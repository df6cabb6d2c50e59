/*
 * Lists theater projections in a RecyclerView, one row per entry, showing the theater's name,
 * address, times and distance. The constructor sorts the given list by distance from the location
 * returned by LocationProvider. Each bind reads the location again to show the distance in km.
 * Tapping a row, or its buy button when the theater is purchasable, passes that row's projection
 * to the listener.
 */
package com.talraro.talraro.adapters;

import android.content.Context;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.interfaces.OnListProjectionInteractionListener;
import com.talraro.talraro.models.LocationProvider;
import com.talraro.talraro.models.Theater;
import com.talraro.talraro.models.TheaterProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SpettacoliRecyclerViewAdapter extends RecyclerView.Adapter<SpettacoliRecyclerViewAdapter.ViewHolder> {


    private final ArrayList<TheaterProjection> projectionList;
    private final Context mContext;
    private final OnListProjectionInteractionListener selectionProjectionDelegate;

    public SpettacoliRecyclerViewAdapter(Context context, ArrayList<TheaterProjection> items, OnListProjectionInteractionListener projectionDelegate) {
        this.projectionList = items;
        this.mContext = context;
        this.selectionProjectionDelegate = projectionDelegate;


        // Collections.sort works in place and projectionList is the caller's list, so the caller's
        // list is reordered too. The order is set once here and is not redone when the location
        // changes later.
        Location actualLocation = LocationProvider.getInstance(context).getLocation();
        Comparator<TheaterProjection> cp = TheaterProjection.getComparator(actualLocation, TheaterProjection.SortParameter.DISTANCE);
        Collections.sort(projectionList, cp);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.spettacoli_item_2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stores the projection on the holder so the click listeners below read whichever
        // projection the holder is bound to at tap time.
        holder.projection = projectionList.get(position);
        Theater theater = holder.projection.getTheater();

        holder.cinemaProjectionText.setText(theater.getString(Theater.THEATER_KEYS.NAME));
        holder.viaProjectionText.setText(theater.getString(Theater.THEATER_KEYS.ADDRESS));
        holder.oarariProjectionText.setText(holder.projection.getOrariString());
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes taps do nothing instead of failing.
                if (selectionProjectionDelegate != null) {
                    selectionProjectionDelegate.onListProjectionFragmentInteraction(holder.projection);
                }
            }
        });
        Boolean purchasble = theater.getBoolean(Theater.THEATER_KEYS.PURCHASABLE);
        // Both branches set visibility because holders are recycled. Without the VISIBLE branch, a
        // row reusing a holder from a non-purchasable theater would keep its button hidden.
        if (!purchasble) {
            holder.buttonAcquista.setVisibility(View.GONE);
        } else {
            holder.buttonAcquista.setVisibility(View.VISIBLE);
            holder.buttonAcquista.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectionProjectionDelegate != null) {
                        selectionProjectionDelegate.onListProjectionFragmentInteraction(holder.projection);
                    }
                }
            });
        }
        // Fetches the location on every bind, so distances follow the latest fix while row order
        // still follows the fix used at construction.
        Location actLocation = LocationProvider.getInstance(mContext).getLocation();

        holder.distanceProjectionText.setText(theater.getDistance(actLocation) + " km");


    }

    @Override
    public int getItemCount() {
        return this.projectionList.size();
    }

    /**
     * Finds the row's views once in the constructor, so binding only sets text and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TheaterProjection projection;
        public final View mView;
        private final TextView cinemaProjectionText;
        private final TextView viaProjectionText;
        private final TextView oarariProjectionText;
        private final TextView distanceProjectionText;
        private final Button buttonAcquista;


        public ViewHolder(View view) {
            super(view);
            mView = view;

            this.cinemaProjectionText = (TextView) view.findViewById(R.id.cinemaSpettacoliItem2);
            this.viaProjectionText = (TextView) view.findViewById(R.id.viaSpettacoliItem2);

            this.oarariProjectionText = (TextView) view.findViewById(R.id.orariSpettacoliItem2);
            this.distanceProjectionText = (TextView) view.findViewById(R.id.distanzaSpettacoliItem2);
            this.buttonAcquista = (Button) view.findViewById(R.id.spettacoliItemButtonAcquista2);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + " '";
        }
    }
}
