/*
 * Shows favourite theaters in a RecyclerView with name, address, phone and a heart button whose
 * image follows the theater's favourite id. Heart taps go to one listener. Row taps play a short
 * pulse animation on the row and hand the theater to the favourites delegate when the animation
 * ends. removeTheater drops a theater by ID from the same list the rows read.
 */
package com.talraro.talraro.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.fragments.preferiti.CinemaPreferitiFragment;
import com.talraro.talraro.interfaces.OnHeartTheaterClickedListener;
import com.talraro.talraro.models.Theater;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import java.util.List;

public class TheaterPreferitiRecyclerViewAdapter extends RecyclerView.Adapter<TheaterPreferitiRecyclerViewAdapter.ViewHolder> {


    private final List<Theater> theaterList;
    private final CinemaPreferitiFragment.OnCinemaPreferitiFragmentListener selectionCinemaDelegate;
    private final OnHeartTheaterClickedListener heartListener;
    public TheaterPreferitiRecyclerViewAdapter(List<Theater> items, CinemaPreferitiFragment.OnCinemaPreferitiFragmentListener selectionDelegate, OnHeartTheaterClickedListener heartListener) {
        this.selectionCinemaDelegate = selectionDelegate;
        this.theaterList = items;
        this.heartListener = heartListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cinema_preferiti_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.theater = theaterList.get(position);
        holder.nomeCinemaText.setText(holder.theater.getString(Theater.THEATER_KEYS.NAME));
        holder.viaCinemaText.setText(holder.theater.getString(Theater.THEATER_KEYS.ADDRESS));
        holder.phoneCinemaText.setText(holder.theater.getString(Theater.THEATER_KEYS.PHONE));
        // Values 0 and -2 give the plain heart; -1 and every other value, such as a positive id,
        // give the yellow one. Every branch sets an image, so a recycled holder never keeps the
        // previous theater's heart.
        int favorite_id = holder.theater.getInt(Theater.THEATER_KEYS.FAVOURITE_ID);
        if (favorite_id == 0){
            holder.heartButton.setImageResource(R.drawable.heart);
        } else if (favorite_id == -1){
            holder.heartButton.setImageResource(R.drawable.heart_yellow);
        } else if (favorite_id == -2){
            holder.heartButton.setImageResource(R.drawable.heart);
        } else {
            holder.heartButton.setImageResource(R.drawable.heart_yellow);
        }
        holder.heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (heartListener != null){
                    // Only forwards the theater; changing its favourite state or the list is left
                    // to the listener.
                    heartListener.heartTheaterClicked(holder.theater);
                }
            }
        });
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null delegate the tap neither animates nor selects.
                if (selectionCinemaDelegate != null) {
                    YoYo.with(Techniques.Pulse)
                            .duration(300)
                            .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    selectionCinemaDelegate.onCinemaPreferitiSelected(holder.theater);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            })
                            .playOn(v);
                }
            }
        });
    }

    /**
     * Removes the first theater whose ID matches; with no match, toRemove stays null and remove is
     * called with null. No notify call is made, so the caller must tell the RecyclerView that a
     * row went away.
     */
    public void removeTheater(int theaterID){
        Theater toRemove = null;
        for (Theater t: theaterList) {
            if (t.getInt(Theater.THEATER_KEYS.ID) == theaterID){
                toRemove = t;
                break;
            }
        }
        theaterList.remove(toRemove);
    }
    @Override
    public int getItemCount() {
        return this.theaterList.size();
    }

    /**
     * Keeps the bound theater so the click listeners read the current one at tap time, and finds
     * the row's views once in the constructor.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public Theater theater;
        public final View mView;
        private final TextView nomeCinemaText;
        private final TextView viaCinemaText;
        private final TextView phoneCinemaText;
        private final ImageButton heartButton;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            this.nomeCinemaText = (TextView) view.findViewById(R.id.preferitiCinemaNome);
            this.viaCinemaText = (TextView) view.findViewById(R.id.preferitiCinemaIndirizzo);
            this.phoneCinemaText = (TextView) view.findViewById(R.id.preferitiCinemaPhone);
            this.heartButton = (ImageButton) view.findViewById(R.id.preferitiCinemaHeartButton);
        }

        @Override
        public String toString() {
            return super.toString() + "'" + " '";
        }
    }
}
