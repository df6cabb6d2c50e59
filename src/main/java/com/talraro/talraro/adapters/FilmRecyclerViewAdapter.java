/*
 * Shows a list of Movie items in a RecyclerView, one film_item row per movie with title, start
 * date, rating, poster, options tag and heart button. Both constructors keep the caller's list as
 * the full list and as the displayed list, and sort it in place, so the caller's own list is
 * reordered. orderBy re-sorts the displayed list, and filterBy rebuilds it from the full list and
 * sorts it with the stored comparator. Row taps and heart taps go back through the two listeners
 * with the bound movie, and either listener may be null.
 */
package com.talraro.talraro.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.fragments.home.FilmFragment;
import com.talraro.talraro.interfaces.OnHeartFilmClickedListener;
import com.talraro.talraro.models.Movie;
import com.github.ornolfr.ratingview.RatingView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilmRecyclerViewAdapter extends RecyclerView.Adapter<FilmRecyclerViewAdapter.ViewHolder> {

    /**
     * Source for filterBy. Until filterBy first runs, this is the same object as filmList, so any
     * sort before then reorders it as well.
     */
    private final List<Movie> fullFilmList;
    /**
     * Rows currently on screen; getItemCount and onBindViewHolder both read this list.
     */
    private List<Movie> filmList;
    private final FilmFragment.OnListFilmFragmentInteractionListener selectionFilmDelegate;
    private final OnHeartFilmClickedListener heartListener;
    private final Context mContext;
    /**
     * Order that filterBy reapplies through getComparator. Only the constructors and
     * orderBy(SortParameter) replace it; orderBy(Comparator) leaves it untouched.
     */
    private Comparator<Movie> cp;

    /**
     * Default order is the comparator Movie builds from DATE and then ALPHABETICAL.
     */
    public FilmRecyclerViewAdapter(Context context, List<Movie> items, FilmFragment.OnListFilmFragmentInteractionListener listener, OnHeartFilmClickedListener heartListener) {
        fullFilmList= items;
        filmList = items;
        selectionFilmDelegate = listener;
        this.heartListener = heartListener;
        mContext = context;

        cp = Movie.getComparator(Movie.SortParameter.DATE, Movie.SortParameter.ALPHABETICAL);
        Collections.sort(filmList, cp );
    }

    /**
     * Same as the default constructor except that the caller's comparator is stored and used for
     * the initial sort; a null cp stored here is later replaced by getComparator with the default.
     */
    public FilmRecyclerViewAdapter(Context context, List<Movie> items, FilmFragment.OnListFilmFragmentInteractionListener listener, OnHeartFilmClickedListener heartListener, Comparator<Movie>cp) {
        fullFilmList= items;
        filmList = items;
        selectionFilmDelegate = listener;
        this.heartListener = heartListener;
        mContext = context;

        this.cp = cp;
        Collections.sort(filmList, cp);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.film_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the movie so the click listeners, created on each bind, report the
        // movie this recycled row currently shows.
        holder.movie = filmList.get(position);

        holder.filmTitle.setText(holder.movie.getString(Movie.FILM_KEYS.TITLE));
        holder.date.setText(holder.movie.getStartDate());
        // The rating is truncated to an int before display, so an average of 3.8 shows as 3.
        holder.rate.setRating((int) holder.movie.getDouble(Movie.FILM_KEYS.AVARAGE_RATING));

        // A value of 0 or -2 gives the empty heart; -1 and every other value give the yellow
        // heart.
        int favorite_id = holder.movie.getInt(Movie.FILM_KEYS.FAVOURITE_ID);

        // The favourite id selects the heart icon
        if(favorite_id == 0){
            holder.preferitiButton.setImageResource(R.drawable.heart);
        } else if(favorite_id == -1){
            holder.preferitiButton.setImageResource(R.drawable.heart_yellow);
        } else if(favorite_id == -2){
            holder.preferitiButton.setImageResource(R.drawable.heart);
        } else {
            holder.preferitiButton.setImageResource(R.drawable.heart_yellow);
        }

        // The listener is replaced on each bind, and it reads holder.movie only when tapped.
        holder.preferitiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (heartListener != null) {
                    heartListener.heartMovieClicked(holder.movie);
                }
            }
        });

        String optionsText = holder.movie.getOptions();

        // A null options text hides the label with INVISIBLE, which keeps its space in the layout.
        // Text containing "v.m." gets the red corner background, and any other text gets the
        // yellow one.
        if(optionsText != null){
            holder.optionsText.setVisibility(View.VISIBLE);
            holder.optionsText.setText(optionsText);


            if(optionsText.contains("v.m.")){
                holder.optionsText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_red));
            } else {
                holder.optionsText.setBackground(ContextCompat.getDrawable(mContext, R.drawable.corner_yellow));
            }

        } else {
            holder.optionsText.setVisibility(View.INVISIBLE);
        }

        // Picasso shows the splash drawable until the playbill image has loaded into this row.
        Picasso.with(mContext)
                .load(holder.movie.getString(Movie.FILM_KEYS.PLAYBILL))
                .placeholder(R.drawable.splash)
                .into(holder.image);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionFilmDelegate != null) {
                    selectionFilmDelegate.onListFilmFragmentInteraction(holder.movie);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filmList.size();
    }

    /**
     * Sorts the displayed list without storing the comparator, so a later filterBy goes back to
     * the stored order. Notifying over positions 0 to getItemCount rebinds every row in place.
     */
    public void orderBy (Comparator<Movie> comparator) {
        Collections.sort(filmList, comparator);
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * The chosen parameter is the first key and ALPHABETICAL the second. The comparator is stored
     * so later filterBy calls keep this order.
     */
    public void orderBy(Movie.SortParameter parameter){
        cp = Movie.getComparator(parameter, Movie.SortParameter.ALPHABETICAL);
        Collections.sort(filmList, cp );
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Falls back to the DATE then ALPHABETICAL comparator when cp is null, and stores it so later
     * calls return the same object.
     */
    public Comparator<Movie> getComparator(){
        if(cp == null){ cp = Movie.getComparator(Movie.SortParameter.DATE, Movie.SortParameter.ALPHABETICAL);}
        return cp;
    }

    /**
     * An empty query restores a copy of the full list. Otherwise a movie matches if the query is a
     * case-insensitive substring of its title, director or cast. Each movie is added at most once,
     * and the result takes the order of getComparator. After this call filmList is a separate list,
     * so later sorting reorders only the displayed copy.
     */
    public void filterBy(String queryString) {

        // A null queryString throws NullPointerException here, because equals is called on it.
        if(queryString.equals("")){
            filmList= new ArrayList<>(fullFilmList);
        } else {
            filmList = new ArrayList<>();

            for(Movie movie : fullFilmList) {
                // Each query is uppercased on both sides, so "rossi" matches "Rossi". The else-if
                // chain stops at the first field that matches, and getString must not return null
                // for any of these three keys.
                if (movie.getString(Movie.FILM_KEYS.TITLE).toUpperCase().contains(queryString.toUpperCase())) {
                    filmList.add(movie);
                } else if (movie.getString(Movie.FILM_KEYS.DIRECTOR).toUpperCase().contains(queryString.toUpperCase())) {
                    filmList.add(movie);
                } else if (movie.getString(Movie.FILM_KEYS.CAST).toUpperCase().contains(queryString.toUpperCase())) {
                    filmList.add(movie);
                }
            }
        }

        Collections.sort(filmList, getComparator());
        // A full notifyDataSetChanged is needed because filtering can change how many rows there
        // are and which ones, not just their order.
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once in the constructor, so each bind only fills them in.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final TextView filmTitle;
        private final RatingView rate;
        private final ImageView image;
        private final TextView date;
        private final ImageButton preferitiButton;
        private final TextView optionsText;

        /**
         * Set on each onBindViewHolder and read by that bind's click listeners.
         */
        public Movie movie;

        public ViewHolder(View view) {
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
            return super.toString() + " '" + filmTitle.getText() + "'";
        }
    }
}
