/*
 * Displays favourite Movie entries with title, director, rating, poster and a heart button. A row
 * tap plays a 300 ms pulse animation on the row, and only when the animation ends is the movie
 * passed to the fragment's listener. A heart tap goes straight to OnHeartFilmClickedListener with
 * the bound movie. The movie list is shared by reference with the caller. removeFilm deletes from
 * that list by movie id and sends no change notification itself.
 */
package com.talraro.talraro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.fragments.preferiti.FilmPreferitiFragment;
import com.talraro.talraro.interfaces.OnHeartFilmClickedListener;
import com.talraro.talraro.models.Movie;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.ornolfr.ratingview.RatingView;
import com.nineoldandroids.animation.Animator;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Movie} and makes a call to the
 * specified {@link com.talraro.talraro.fragments.preferiti.FilmPreferitiFragment.OnPreferitiMovieInteractionListener}.
 */
public class FilmPreferitiRecyclerViewAdapter extends RecyclerView.Adapter<FilmPreferitiRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, so removeFilm also changes the caller's list.
     */
    private final List<Movie> filmList;
    private final FilmPreferitiFragment.OnPreferitiMovieInteractionListener selectionFilmDelegate;
    private final OnHeartFilmClickedListener heartListener;
    private final Context mContext;

    public FilmPreferitiRecyclerViewAdapter(Context context, List<Movie> items, FilmPreferitiFragment.OnPreferitiMovieInteractionListener listener, OnHeartFilmClickedListener heartListener) {
        filmList = items;
        selectionFilmDelegate = listener;
        this.heartListener = heartListener;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.preferiti_movie_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.movie = filmList.get(position);                                                      //Prelevo l'item dell'elenco
        holder.movieTitle.setText(holder.movie.getString(Movie.FILM_KEYS.TITLE));                   //Setto il titolo del film
        holder.regia.setText(holder.movie.getString(Movie.FILM_KEYS.DIRECTOR));                     //Setto la regia del film
        // The int cast truncates the average rating toward zero, so 3.9 shows as 3.
        holder.rate.setRating((int) holder.movie.getDouble(Movie.FILM_KEYS.AVARAGE_RATING));                   //Setto il rating del film
        // Icon choice by favourite id: 0 and -2 show the plain heart, while -1 and every other
        // value show the yellow heart. For example, id 57 gives heart_yellow.
        int favorite_id = holder.movie.getInt(Movie.FILM_KEYS.FAVOURITE_ID);
        if (favorite_id == 0) {
            holder.heartButton.setImageResource(R.drawable.heart);
        } else if (favorite_id == -1) {
            holder.heartButton.setImageResource(R.drawable.heart_yellow);
        } else if (favorite_id == -2) {
            holder.heartButton.setImageResource(R.drawable.heart);
        } else {
            holder.heartButton.setImageResource(R.drawable.heart_yellow);

        }
        // Each bind replaces this listener. It reads holder.movie when tapped, so it reports the
        // movie the row currently shows.
        holder.heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (heartListener != null) {
                    heartListener.heartMovieClicked(holder.movie);
                }
            }
        });
        // No null or empty check is made here: whatever PLAYBILL returns goes straight to Picasso,
        // with the splash placeholder shown until the image loads.
        Picasso.with(mContext).load(holder.movie.getString(Movie.FILM_KEYS.PLAYBILL)).placeholder(R.drawable.splash).into(holder.imagePreview);            //Scarico l'immagine del poster

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked before the animation, so without a listener a tap
                // neither animates nor reports anything.
                if (null != selectionFilmDelegate) {
                    YoYo.with(Techniques.Pulse)
                            .duration(300)
                            .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    selectionFilmDelegate.onPreferitiMovieSelected(holder.movie);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).playOn(v);

                }
            }
        });
    }

    /**
     * Scans the list in order and keeps the first movie whose ID equals movieID.
     */
    public void removeFilm(int movieID) {
        Movie toRemove = null;
        for (Movie m : filmList) {
            if (m.getInt(Movie.FILM_KEYS.ID) == movieID) {
                toRemove = m;
                break;
            }
        }
        // Removal is by object, not by index, so the int movieID is never taken as a list
        // position.
        filmList.remove(toRemove);
    }

    @Override
    public int getItemCount() {
        return filmList.size();
    }

    /**
     * Holds the row's views, looked up once when the row is created, and the movie last bound to
     * it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public Movie movie;
        private TextView movieTitle;
        private RatingView rate;
        private ImageView imagePreview;
        private TextView regia;
        private ImageButton heartButton;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            movieTitle = (TextView) view.findViewById(R.id.movieTitlePreferiti);
            rate = (RatingView) view.findViewById(R.id.movieRatingPreferiti);
            imagePreview = (ImageView) view.findViewById(R.id.movieImagePreferiti);
            regia = (TextView) view.findViewById(R.id.movieRegiaPreferiti);
            heartButton = (ImageButton) view.findViewById(R.id.heartMoviePreferiti);


        }

        @Override
        public String toString() {
            // Appends the title currently shown in the row.
            return super.toString() + " '" + movieTitle.getText() + "'";
        }
    }
}
