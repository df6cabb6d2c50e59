/*
 * Shows the movies from the application's shared content in a two-column grid split into titled
 * sections. A tappable header chooses the grouping: by week, by letter range, or by the map from
 * getMovieListForVersion. Every grouping change, search and refresh rebuilds all sections through
 * calculateFilmList, which filters each group by the search text and sorts it by title. Tapping a
 * heart sends a favourite add or removal through NetworkManager. The movie gets a placeholder
 * favourite id at once, and the network callbacks, delivered to this fragment as delegate, replace
 * it or roll it back.
 */
package com.talraro.talraro.fragments.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talraro.talraro.TalraroApplication;
import com.talraro.talraro.LoginActivity;
import com.talraro.talraro.MainActivity;
import com.talraro.talraro.R;
import com.talraro.talraro.adapters.Sections.FilmSection;
import com.talraro.talraro.fragments.BaseFragment;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.interfaces.OnHeartFilmClickedListener;
import com.talraro.talraro.models.Movie;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the {@link OnListFilmFragmentInteractionListener}
 * interface.
 */
public class FilmFragment extends BaseFragment implements OnHeartFilmClickedListener, NetworkManager.SetFavouriteMovieDelegate, NetworkManager.DeleteFavouriteMovieDelegate{

    /**
     * "NOVITA", "ALFABETICO" or "CONSIGLIATI", kept across rebuilt views so onCreateView can
     * restore the last grouping. Any other value leaves calculateFilmList with no sections.
     */
    String order = "NOVITA";
    /**
     * The last search text, reused when the grouping changes. It must not be null, because
     * filterBy calls equals on it; the empty string means no filter.
     */
    String querySearch = "";
    TextView consigliatiText, novitaText, alfabeticoText;
    ImageView consigliatiIcon, alfabeticoIcon, novitaIcon;

    private OnListFilmFragmentInteractionListener filmListener;


    /**
     * Captured in onCreate, after onAttach, and used to build sections and dialogs.
     */
    Context context;

    /**
     * Reset to the title comparator on every rebuild, so each section is sorted by title whatever
     * the grouping.
     */
    Comparator<Movie> cp;
    SectionedRecyclerViewAdapter sectionAdapter;
    RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        container.removeAllViews();
        View view = inflater.inflate(R.layout.header_film_list, container, false);
        container.addView(view);
        view = inflater.inflate(R.layout.fragment_film_list, container, false);

        consigliatiText = (TextView) container.findViewById(R.id.textConsigliati);
        alfabeticoText = (TextView) container.findViewById(R.id.textAlfabetico);
        novitaText = (TextView) container.findViewById(R.id.textNovita);
        consigliatiIcon = (ImageView) container.findViewById(R.id.icoConsigliati);
        alfabeticoIcon = (ImageView) container.findViewById(R.id.icoAlfabetico);
        novitaIcon = (ImageView) container.findViewById(R.id.icoNovita);

        setFilterClick(container);


        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            // A fresh adapter for each view. calculateFilmList and the favourite callbacks update
            // whichever adapter this field holds last.
            sectionAdapter = new SectionedRecyclerViewAdapter();
            RecyclerView recyclerView = (RecyclerView) view;
            GridLayoutManager glm = new GridLayoutManager(getContext(), 2);
            // Section headers span both columns
            glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Each header takes a full row, so every section starts on a new line and its
                    // movies fill two per row.
                    switch (sectionAdapter.getSectionItemViewType(position)) {
                        case SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER:
                            return 2;
                        default:
                            return 1;
                    }
                }
            });
            recyclerView.setLayoutManager(glm);
            recyclerView.setAdapter(sectionAdapter);
        }
        // Each setOrder method restyles the header and builds the list with the stored query.
        // onSearch then rebuilds it with the activity's current query.
        if (order.equalsIgnoreCase("CONSIGLIATI")){
            setOrderConsigliati();
        } else if (order.equalsIgnoreCase("NOVITA")){
            setOrderNovita();
        }else if (order.equalsIgnoreCase("ALFABETICO")) {
            setOrderAlfabetico();
        }
        onSearch(((MainActivity)getActivity()).getSearchQuery());
        return view;
    }

    /**
     * Rebuilds every section for the given grouping and search text. Each grouping supplies a map
     * from group title to movies, plus the order in which the titles appear. Titles missing from
     * the map are skipped, and map keys absent from the fixed list are not shown. For example,
     * with "ALFABETICO" and a map holding only "M-P" and "A-D", the sections appear as "A-D" then
     * "M-P".
     */
    private void calculateFilmList(String order, String filter) {

        HashMap<String, ArrayList<Movie>> movieMap = new HashMap<String, ArrayList<Movie>>();
        // Stays empty when the order matches none of the three modes, so the adapter ends up with
        // no sections.
        String[] orderedKeys = new String[] {};
        cp = Movie.getComparator(Movie.SortParameter.ALPHABETICAL);
        if(order.equalsIgnoreCase("NOVITA")){

            movieMap = TalraroApplication.getFullContent().getMovieListForWeek();
            orderedKeys = new String[]{"IN EVIDENZA", "PROSSIME USCITE", "QUESTA SETTIMANA", "SETTIMANA SCORSA", "USCITE PRECEDENTI", "DATA NON PERVENUTA"};


        }
        if (order.equalsIgnoreCase("ALFABETICO")){
            movieMap = TalraroApplication.getFullContent().getMovieListForAlphabetical();
            orderedKeys = new String[]{"IN EVIDENZA", "0-9", "A-D", "E-H", "I-L", "M-P", "Q-T", "U-Z"};

        }
        // This mode has no fixed list: keys follow HashMap iteration order, and only "IN EVIDENZA"
        // is moved to the front when present. Keys {"X", "IN EVIDENZA"} thus become ["IN
        // EVIDENZA", "X"].
        if (order.equalsIgnoreCase("CONSIGLIATI")){
            movieMap = TalraroApplication.getFullContent().getMovieListForVersion();
            ArrayList<String> keyset =  new ArrayList<String>(movieMap.keySet());
            if (keyset.contains("IN EVIDENZA")){
               keyset.remove("IN EVIDENZA");
               keyset.add(0, "IN EVIDENZA");
            }
            orderedKeys = keyset.toArray(new String[0]);
        }

        // Clearing first keeps sections from piling up across rebuilds.
        this.sectionAdapter.removeAllSections();
        for (String key :orderedKeys){
            if (movieMap.containsKey(key)) {
                ArrayList<Movie> filmList = movieMap.get(key);
                // With an empty filter, filterBy returns this same list object, so the sort below
                // reorders the list held in movieMap in place. With search text, a new list is
                // sorted instead.
                filmList = filterBy(filmList, filter);
                Collections.sort(filmList, cp);

                // A group whose movies are all filtered out gets no section, so no empty header
                // appears.
                if (filmList.size() > 0) {
                    sectionAdapter.addSection(new FilmSection(context, key, filmList, filmListener, this));
                }
            }
        }
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Makes a tap anywhere in each header section switch the grouping.
     */
    private void setFilterClick(ViewGroup conteiner) {
        LinearLayout consigliati = (LinearLayout) conteiner.findViewById(R.id.layoutConsigliati);
        consigliati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrderConsigliati();
            }
        });
        LinearLayout alfabetico = (LinearLayout) conteiner.findViewById(R.id.layoutAlfabetico);
        alfabetico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrderAlfabetico();
            }
        });
        LinearLayout novita = (LinearLayout) conteiner.findViewById(R.id.layoutNovita);
        novita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrderNovita();
            }
        });
    }

    /**
     * Marks "CONSIGLIATI" as chosen: its label turns black and bold with the highlighted icon, the
     * other two grey and regular. It then rebuilds the list with the stored query. The other two
     * setOrder methods follow the same pattern.
     */
    public void setOrderConsigliati(){

        order = "CONSIGLIATI";
        alfabeticoText.setTextColor(Color.LTGRAY);
        novitaText.setTextColor(Color.LTGRAY);
        consigliatiText.setTextColor(Color.BLACK);


        alfabeticoText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-REGULAR.OTF"));
        novitaText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-REGULAR.OTF"));
        consigliatiText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-BOLD.OTF"));

        consigliatiIcon.setImageResource(R.drawable.icon_consigliati_y);
        alfabeticoIcon.setImageResource(R.drawable.icon_alfabetico);
        novitaIcon.setImageResource(R.drawable.icon_novita);
        calculateFilmList(order, querySearch);
    }
    public void setOrderAlfabetico(){
        order="ALFABETICO";
        consigliatiText.setTextColor(Color.LTGRAY);
        novitaText.setTextColor(Color.LTGRAY);
        alfabeticoText.setTextColor(Color.BLACK);

        alfabeticoText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-BOLD.OTF"));
        novitaText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-REGULAR.OTF"));
        consigliatiText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-REGULAR.OTF"));

        consigliatiIcon.setImageResource(R.drawable.icon_consigliati);
        alfabeticoIcon.setImageResource(R.drawable.icon_alfabetico_y);
        novitaIcon.setImageResource(R.drawable.icon_novita);

        calculateFilmList(order,querySearch);
    }
    public void setOrderNovita(){
        order = "NOVITA";
        consigliatiText.setTextColor(Color.LTGRAY);
        alfabeticoText.setTextColor(Color.LTGRAY);
        novitaText.setTextColor(Color.BLACK);

        alfabeticoText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-REGULAR.OTF"));
        novitaText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-BOLD.OTF"));
        consigliatiText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-REGULAR.OTF"));

        consigliatiIcon.setImageResource(R.drawable.icon_consigliati);
        alfabeticoIcon.setImageResource(R.drawable.icon_alfabetico);
        novitaIcon.setImageResource(R.drawable.icon_novita_y);

        calculateFilmList(order, querySearch);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at once.
        if (context instanceof OnListFilmFragmentInteractionListener) {
            filmListener = (OnListFilmFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFilmFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // swipeRefresh relies on this listener, so it works only while the fragment is attached.
        filmListener = null;
    }

    /**
     * A logged-out user sees a login prompt and nothing changes. For a logged-in user, the
     * favourite id drives the action: 0 starts an add, a positive server id starts a removal, and
     * the pending values -1 or -2 only redraw. Repeated taps while a request is out therefore send
     * no second request.
     */
    @Override
    public void heartMovieClicked(final Movie movie) {
        int actualFavorite = 0;
        if (!User.getInstance( context).isLogged())
        { Dialog dialog= new Dialog(context);
            dialog.setContentView(R.layout.popup_heart);

            TextView text = (TextView) dialog.findViewById(R.id.pop_login_text);
            text.setText("Per inserire un film nei preferiti");
            RelativeLayout accedi = (RelativeLayout)dialog.findViewById(R.id.popup_login_button_accedi);
            accedi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context,LoginActivity.class);
                    startActivity(i);
                }
            });
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();

            // The prompt closes after 3000 ms on the main thread, whether or not the login button
            // was tapped.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    dialog.dismiss();
                }
            }, 3000L);

        } else {
            actualFavorite = movie.getInt(Movie.FILM_KEYS.FAVOURITE_ID);

            // -1 marks a pending add, -2 a pending removal
            if (actualFavorite == 0) {
                movie.changeFavoriteID(-1);
                // The delegate is set on the shared NetworkManager before each request, so the
                // result comes back to this fragment.
                NetworkManager.getInstance().setSetFavouriteMovieDelegate(this);
                NetworkManager.getInstance().doSetFavriteMovie(User.getInstance(context).getToken(),movie.getInt(Movie.FILM_KEYS.ID));
            }
            else if (actualFavorite > 0){
                // The server id is saved before -2 overwrites it, because the delete request needs
                // it.
                final int favoriteKey = actualFavorite;
                movie.changeFavoriteID(-2);
                NetworkManager.getInstance().setDeleteFavouriteMovieDelegate(this);
                NetworkManager.getInstance().doDeleteFavriteMovie(User.getInstance(context).getToken(),movie.getInt(Movie.FILM_KEYS.ID), favoriteKey);
            }
            // Redraws the sections at once so they reflect the placeholder id.
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces a pending -1 with the "id" from the server's JSON, so a body {"id": 42} turns -1
     * into 42. A movie whose id is no longer -1 keeps it. If the body cannot be parsed, the trace
     * is printed, the movie keeps -1 and the list is redrawn.
     */
    @Override
    public void setFavouriteMovieSuccess(int movieID, String content) {
        try {
            JSONObject serverResponse = new JSONObject(content);

            int favouriteID = serverResponse.getInt("id");
            Movie movie = TalraroApplication.getFullContent().getMovie(movieID);
            if (movie.getInt(Movie.FILM_KEYS.FAVOURITE_ID) == -1){
                movie.changeFavoriteID(favouriteID);
            }
            // A fragment that has left the screen keeps the new id and shows nothing.
            if (!isAdded()) return;
            // A persisted counter limits the confirmation popup. Counts 0 to 5 each show it and
            // add one, so it appears six times. From 6 on the method refreshes the list and returns
            // here, skipping the popup and the analytics event below.
            SharedPreferences sharedPref = getContext().getSharedPreferences("com.talraro.preferences", Context.MODE_PRIVATE);
            int counter = sharedPref.getInt("preferiti_popup_counter", 0);
            if (counter > TalraroApplication.MAX_PREFERITI_POPUP_COUNTER) { sectionAdapter.notifyDataSetChanged(); return ; }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("preferiti_popup_counter", counter + 1);
            editor.apply();


            Dialog dialog=new Dialog(context);
            dialog.setContentView(R.layout.preferiti_popup);
            TextView text = (TextView) dialog.findViewById(R.id.filmPreferitiPopupName);
            text.setText(movie.getString(Movie.FILM_KEYS.TITLE));

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    dialog.dismiss();
                }
            }, 3000L);
            // Logs a Crashlytics Answers event named "Favourite" with the film title, only on the
            // calls that show the popup.
            Answers.getInstance().logCustom(new CustomEvent("Favourite")
                    .putCustomAttribute("Film", movie.getString(Movie.FILM_KEYS.TITLE)));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after the popup or after a parse failure; the counter branch redraws and returns
        // on its own.
        sectionAdapter.notifyDataSetChanged();

    }

    /**
     * A 401 or 403 clears the saved user and offers a login, leaving the movie at -1. Any other
     * failure resets the id to 0, so the heart is empty again.
     */
    @Override
    public void setFavouriteMovieError(int movieID, int code, String content) {
        if (code == 401 || code == 403) {
            User.getInstance(getContext()).clearAndSave();
            Utility.createErrorAlertDialogDetail(getContext(), "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int i ) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity( intent );
                }
            });
        } else {
            Movie movie = TalraroApplication.getFullContent().getMovie(movieID);
            movie.changeFavoriteID(0);
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the id only while the movie is still pending removal; an id that changed since the
     * tap is kept.
     */
    @Override
    public void deleteFavouriteMovieSuccess(int movieID) {
        Movie movie = TalraroApplication.getFullContent().getMovie(movieID);

        if (movie.getInt(Movie.FILM_KEYS.FAVOURITE_ID) == -2){
            movie.changeFavoriteID(0);
        }
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Authentication failures are handled as for adding and leave the movie at -2. Otherwise the
     * server's message is shown and the movie gets back the id passed in actualFavorite.
     */
    @Override
    public void deleteFavouriteMovieError(int movieID, int actualFavorite, int code, String content) {
        if (code == 401 || code == 403) {
            User.getInstance(getContext()).clearAndSave();
            Utility.createErrorAlertDialogDetail(getContext(), "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int i ) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity( intent );
                }
            });
        } else {
            Utility.createErrorWebDialogDetail(getContext(), content);
            Movie movie = TalraroApplication.getFullContent().getMovie(movieID);
            movie.changeFavoriteID(actualFavorite);
            sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Storing the query lets a later change of grouping keep filtering by it.
     */
    @Override
    public void onSearch(String querySearch) {
        this.querySearch = querySearch;
        calculateFilmList(this.order,querySearch);
    }

    /**
     * Rebuilds from the application's current content with the chosen grouping and query; the
     * header is not restyled.
     */
    @Override
    public void refresh() {
        calculateFilmList(this.order,querySearch);
    }

    @Override
    public void swipeRefresh(SwipeRefreshLayout refreshLayout) {
        filmListener.isPullRefreshedFilmFragment();
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnListFilmFragmentInteractionListener {
        void onListFilmFragmentInteraction(Movie item);
        /**
         * Called from swipeRefresh when the user pulls the grid down.
         */
        void isPullRefreshedFilmFragment();
    }

    /**
     * Keeps a movie when its title, director or cast contains the query, ignoring case. The
     * else-if chain adds each movie at most once even when several fields match. For example,
     * "ros" matches the title "Rosso" because "ROSSO" contains "ROS". getString must return
     * non-null for each field checked, since toUpperCase is called on it.
     */
    public   ArrayList<Movie> filterBy(ArrayList<Movie> fullFilmList, String queryString){
        ArrayList<Movie> filteredList = new ArrayList<Movie>();
        if (queryString.equals("")){
            filteredList = fullFilmList;
        } else {
            filteredList =  new ArrayList<Movie>();
            for (Movie movie : fullFilmList){
                if (movie.getString(Movie.FILM_KEYS.TITLE).toUpperCase().contains(queryString.toUpperCase())){
                    filteredList.add(movie);
                } else
                if (movie.getString(Movie.FILM_KEYS.DIRECTOR).toUpperCase().contains(queryString.toUpperCase())){
                    filteredList.add(movie);
                } else
                if (movie.getString(Movie.FILM_KEYS.CAST).toUpperCase().contains(queryString.toUpperCase())){
                    filteredList.add(movie);
                }
            }
        }
        return filteredList;
    }

}
