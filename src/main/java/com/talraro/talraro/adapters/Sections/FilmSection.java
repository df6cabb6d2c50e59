/*
 * Shows one titled group of movies in a sectioned RecyclerView adapter: a header row with the
 * title, then one row per Movie in the list. Each bind fills a row with the title, start date,
 * rating, poster, heart icon and options badge. Taps on the heart and on the row are handed to the
 * two listeners given to the constructor, with the bound Movie. The list is kept by reference, not
 * copied, so the row count follows the caller's list.
 */
package com.talraro.talraro.adapters.Sections;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.fragments.home.FilmFragment;
import com.talraro.talraro.interfaces.OnHeartFilmClickedListener;
import com.talraro.talraro.models.Movie;
import com.github.ornolfr.ratingview.RatingView;
import com.squareup.picasso.Picasso;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Comparator;

public class FilmSection extends StatelessSection {
    String title;
    ArrayList<Movie> list;
    Context mContext;
    /**
     * Either listener may be null; each click handler checks before calling, so a null listener
     * makes that tap do nothing.
     */
    private FilmFragment.OnListFilmFragmentInteractionListener selectionFilmDelegate;
    private OnHeartFilmClickedListener heartListener;
    private Comparator<Movie> cp;

    public FilmSection(Context context, String title, ArrayList<Movie> list,
                       FilmFragment.OnListFilmFragmentInteractionListener listener,OnHeartFilmClickedListener heartListener) {
        // The sectioned adapter inflates rows from film_item_2 and the header from
        // film_list_header, then passes those views to getItemViewHolder and getHeaderViewHolder.
        super(SectionParameters.builder()
                .itemResourceId(R.layout.film_item_2)
                .headerResourceId(R.layout.film_list_header)
                .build());

        this.title = title;
        this.list = list;
        mContext = context;
        this.selectionFilmDelegate = listener;
        this.heartListener=heartListener;
    }

    @Override
    public int getContentItemsTotal() {
        // Counts only the movie rows; the header is not included. An empty list gives 0, leaving
        // just the header.
        return list.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every row holder of this section is built by getItemViewHolder.
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        list.get(position).getString(Movie.FILM_KEYS.TITLE);
        // The movie is stored on the holder. The click listeners below read itemHolder.movie when
        // tapped, so a recycled holder reports the movie of its latest bind, not an earlier one.
        itemHolder.movie = list.get(position);

        itemHolder.filmTitle.setText(itemHolder.movie.getString(Movie.FILM_KEYS.TITLE));
        itemHolder.date.setText(itemHolder.movie.getStartDate());
        // The average is truncated by the int cast, so 3.8 shows as 3 stars.
        itemHolder.rate.setRating((int) itemHolder.movie.getDouble(Movie.FILM_KEYS.AVARAGE_RATING));

        int favorite_id = itemHolder.movie.getInt(Movie.FILM_KEYS.FAVOURITE_ID);

        // 0: not a favourite, -1: pending save, -2: pending removal, otherwise a saved favourite
        if (favorite_id == 0) {
            // Values 0 and -2 show the plain heart; -1 and any other value, such as 57, show the
            // yellow one.
            itemHolder.preferitiButton.setImageResource(R.drawable.heart);
        }
        else if (favorite_id == -1) {
            itemHolder.preferitiButton.setImageResource(R.drawable.heart_yellow);

        }else if(favorite_id == -2){
            itemHolder.preferitiButton.setImageResource(R.drawable.heart);
        }
        else {
            itemHolder.preferitiButton.setImageResource(R.drawable.heart_yellow);
        }

        // A fresh listener replaces the one from an earlier bind, so a recycled button holds one
        // handler for its current movie.
        itemHolder.preferitiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (heartListener != null) {
                    // The icon is not changed here; it changes only when the row is bound again
                    // with the movie's new favourite id.
                    heartListener.heartMovieClicked(itemHolder.movie);

                }

            }
        });

        String optionsText = itemHolder.movie.getOptions();

        // Visibility and background are set on every bind, because a recycled holder would
        // otherwise keep the badge of the row it showed before.
        if(optionsText!=null){
            itemHolder.optionsText.setVisibility(View.VISIBLE);
            itemHolder.optionsText.setText(optionsText);
            // Text containing "v.m." anywhere gets the red background; any other non-null text
            // gets yellow.
            if(optionsText.contains("v.m.")){
                itemHolder.optionsText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_red));
            }
            else{
                itemHolder.optionsText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_yellow));
            }

        }
        else{
            // INVISIBLE rather than GONE keeps the badge's space, so rows with and without options
            // keep the same layout.
            itemHolder.optionsText.setVisibility(View.INVISIBLE);
        }

        // The poster loads in the background with the splash image shown meanwhile; loading into
        // the same ImageView again replaces Picasso's earlier request for it.
        Picasso
                .with(mContext)
                .load(itemHolder.movie.getString(Movie.FILM_KEYS.PLAYBILL))
                .placeholder(R.drawable.splash)
                .into(itemHolder.image);

        // A tap anywhere on the row hands the bound movie to the selection listener.
        itemHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != selectionFilmDelegate) {
                    selectionFilmDelegate.onListFilmFragmentInteraction(itemHolder.movie);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }



    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

        // The header always shows the title passed to the constructor.
        headerHolder.tvTitle.setText(title);
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;

        HeaderViewHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public Movie movie;
        private final TextView filmTitle;
        private final RatingView rate;
        private final ImageView image;
        private final TextView date;
        private final ImageButton preferitiButton;
        private final TextView optionsText;

        public ItemViewHolder(View view) {
            super(view);

            mView = view;
            filmTitle = (TextView) view.findViewById(R.id.itemFilmTitle);
            rate = (RatingView) view.findViewById(R.id.bigliettoDetailFilmRating);
            image = (ImageView) view.findViewById(R.id.itemFilmImage);
            date = (TextView) view.findViewById(R.id.itemFilmDate);
            preferitiButton = (ImageButton) view.findViewById(R.id.buttonPreferitiMovieRecycler);
            optionsText = (TextView) view.findViewById(R.id.filmOptions);

        }

        @Override
        public String toString() {
            // Adds the shown film title to the default text, which helps when holders are logged.
            return super.toString() + " '" + filmTitle.getText() + "'";
        }

    }


}
