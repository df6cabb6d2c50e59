/*
 * Lists Theater entries with name, address, phone and distance from the user, and lets the user
 * filter them by text and reorder them. fullList keeps every theater given to the constructor,
 * while theaterList is what is shown. filterBy rebuilds theaterList from fullList and sorts it by
 * the last parameter stored by orderBy(SortParameter). onChangeLocation stores a new position and
 * re-sorts the list. Taps on a row or on its buy button both report that theater to the fragment's
 * listener.
 */
package com.talraro.talraro.adapters;

import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.fragments.home.CinemaFragment;
import com.talraro.talraro.models.Theater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CinemaRecyclerViewAdapter extends RecyclerView.Adapter<CinemaRecyclerViewAdapter.ViewHolder> {

    /**
     * Source for filtering. The reference is never replaced, but its order changes while
     * theaterList still points to the same list object.
     */
    private final List<Theater> fullList;
    private List<Theater> theaterList;
    private final CinemaFragment.OnListCinemaFragmentInteractionListener selectionCinemaDelegate;
    private Location actualLocation;
    private Theater.SortParameter actualParameter;
    private Comparator<Theater> cp;

    public CinemaRecyclerViewAdapter(Location userLocation, List<Theater> items, CinemaFragment.OnListCinemaFragmentInteractionListener selectionDelegate) {
        fullList = items;
        actualLocation = userLocation;
        selectionCinemaDelegate = selectionDelegate;
        // theaterList starts as the same list object as fullList, so the sort below and any
        // orderBy before the first filterBy also reorder fullList.
        theaterList = items;
        actualParameter = Theater.SortParameter.DISTANCE;
        // cp is assigned only here and in getComparator. orderBy(SortParameter) sorts with a local
        // comparator and leaves this field unchanged.
        cp = Theater.getComparator(userLocation, Theater.SortParameter.DISTANCE);
        Collections.sort(theaterList, cp);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cinema_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.theater = theaterList.get(position);
        holder.nomeCinemaText.setText(holder.theater.getString(Theater.THEATER_KEYS.NAME));
        holder.viaCinemaText.setText(holder.theater.getString(Theater.THEATER_KEYS.ADDRESS));
        holder.phoneCinemaText.setText(holder.theater.getString(Theater.THEATER_KEYS.PHONE));
        // Distance is computed from actualLocation on each bind, so a location change needs only a
        // rebind to refresh the shown kilometres.
        holder.distanceCinemaText.setText(holder.theater.getDistance(actualLocation) + " km");

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != selectionCinemaDelegate){
                    selectionCinemaDelegate.onListCinemaFragmentInteraction(holder.theater);
                }
            }
        });
        Boolean purchasble;
        purchasble = holder.theater.getBoolean(Theater.THEATER_KEYS.PURCHASABLE);
        if(!purchasble) {
            // Rows are recycled, so the VISIBLE branch has to restore a button that an earlier
            // bind removed with GONE, and it also sets the button's listener again.
            holder.acquistaButton.setVisibility(View.GONE);
        }else{
            holder.acquistaButton.setVisibility(View.VISIBLE);
            // The button reports the same theater to the listener as a tap on the whole row.
            holder.acquistaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != selectionCinemaDelegate){
                        selectionCinemaDelegate.onListCinemaFragmentInteraction(holder.theater);
                    }
                }
            });
        }
    }

    public void onChangeLocation(Location newLocation){
        actualLocation = newLocation;
        // Re-sorting with the stored parameter keeps a distance order correct for the new
        // position. Each row is then rebound, so the shown distances update.
        orderBy(actualParameter);
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public int getItemCount() {
        return theaterList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final TextView nomeCinemaText;
        private final TextView viaCinemaText;
        private final TextView phoneCinemaText;
        private final TextView distanceCinemaText;
        private final Button acquistaButton;
        public Theater theater;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            nomeCinemaText = (TextView) view.findViewById(R.id.nomeCinemaItem);
            viaCinemaText = (TextView) view.findViewById(R.id.viaCinemaItem);
            phoneCinemaText = (TextView) view.findViewById(R.id.phoneCinemaItem);
            distanceCinemaText = (TextView) view.findViewById(R.id.distanzaCinemaItem);
            acquistaButton = (Button) view.findViewById(R.id.cinemaItemButtonAcquista);

        }

        @Override
        public String toString() {
            return super.toString() + "' '";
        }
    }

    public void filterBy(String queryString){
        if(queryString.equals("")){
            // An empty query shows a copy of fullList, so later sorts of theaterList no longer
            // reorder fullList.
            theaterList = new ArrayList<>(fullList);
        } else {

            theaterList = new ArrayList<>();
            for (Theater t : fullList) {
                // Matching is case-insensitive, on name first, then address. The else-if adds a
                // theater once even when both match.
                if(t.getString(Theater.THEATER_KEYS.NAME).toUpperCase().contains(queryString.toUpperCase())){
                    theaterList.add(t);
                }else if(t.getString(Theater.THEATER_KEYS.ADDRESS).toUpperCase().contains(queryString.toUpperCase())) {
                    theaterList.add(t);
                }
            }
        }
        // The result takes the last chosen order.
        Collections.sort(theaterList, Theater.getComparator(actualLocation, actualParameter));
        notifyDataSetChanged();
    }
    /**
     * Sorts with any comparator but leaves actualParameter unchanged, so a later filterBy or
     * onChangeLocation goes back to the stored parameter's order.
     */
    public void orderBy(Comparator<Theater> comparator){
        Collections.sort(theaterList, comparator);
        // The item count is unchanged and every position is rebound in place, which fits a sort
        // that only moves items around.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void orderBy(Theater.SortParameter parameter){
        // Stored so that filterBy and onChangeLocation reapply the same order.
        actualParameter = parameter;
        Comparator<Theater> cp = Theater.getComparator(actualLocation, parameter);
        Collections.sort(theaterList, cp);
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Builds a distance comparator only when cp is null. Since the constructor already sets cp,
     * this returns the comparator created there from the location first passed in.
     */
    public Comparator<Theater> getComparator(){
        if(cp== null){
            cp = Theater.getComparator(actualLocation, Theater.SortParameter.DISTANCE);
        }
        return cp;
    }
}
