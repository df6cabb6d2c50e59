/*
 * Shows the theaters from the application's shared content in a vertical list, with a tappable
 * header that switches between distance and alphabetical order. onCreateView puts the header
 * straight into the container and builds the adapter from the activity's current location and
 * theater list. It then applies the stored order and the activity's search query. Once it
 * registers as MainActivity's location delegate, new locations reach the adapter, and refresh
 * swaps in a new adapter built from the current content.
 */
package com.talraro.talraro.fragments.home;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talraro.talraro.TalraroApplication;
import com.talraro.talraro.MainActivity;
import com.talraro.talraro.R;
import com.talraro.talraro.adapters.CinemaRecyclerViewAdapter;
import com.talraro.talraro.fragments.BaseFragment;
import com.talraro.talraro.interfaces.OnLocationChangeDelegate;
import com.talraro.talraro.models.Theater;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the {@link OnListCinemaFragmentInteractionListener}
 * interface.
 */
public class CinemaFragment extends BaseFragment implements OnLocationChangeDelegate {

    /**
     * Either "DISTANCE" or "ALPHABETICAL". It lives on the fragment, not the view, so onCreateView
     * and refresh can restore the user's choice on a new view or adapter.
     */
    String order = "DISTANCE";
    /**
     * Header views are looked up in the container, not in the returned list view, because the
     * header layout is added to the container directly.
     */
    TextView distanzaText, alfabeticoText;
    ImageView distanzaIcon, alfabeticoIcon;

    private RecyclerView recyclerView;

    /**
     * Set in onAttach, so it is already there when onCreateView hands it to the adapter.
     */
    private OnListCinemaFragmentInteractionListener mListener;
    private CinemaRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CinemaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The container is emptied first, so a header left by another fragment is gone before this one
     * is added. The list layout is inflated unattached and returned for the fragment manager to
     * place. The header lookups below work only because the header is already in the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        container.removeAllViews();
        View view = inflater.inflate(R.layout.header_cinema_list, container, false);
        container.addView(view);

        view = inflater.inflate(R.layout.fragment_cinema_list, container, false);

        distanzaText = (TextView) container.findViewById(R.id.textCinemaHeaderDistanza);
        alfabeticoText = (TextView) container.findViewById(R.id.textCinemaHeaderAlfabetico);
        distanzaIcon = (ImageView) container.findViewById(R.id.icoCinemaHeaderDistanza);
        alfabeticoIcon = (ImageView) container.findViewById(R.id.icoCinemaHeaderAlfabetico);

        setFilterClick(container);


        // Set the adapter
        if (view instanceof RecyclerView) {
            // After registration, MainActivity sends location updates to onLocationChanged, which
            // needs the adapter created a few lines below.
            Context context = view.getContext();
            ((MainActivity)getActivity()).setLocationDelegate(this);

            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            ArrayList<Theater> theaterList = TalraroApplication.getFullContent().getTheaterList();
            recyclerViewAdapter = new CinemaRecyclerViewAdapter(((MainActivity)getActivity()).getActualLocation(),theaterList, mListener);
            recyclerView.setAdapter(recyclerViewAdapter);
        }
        // Re-applies the stored order to the new adapter and restyles the header to match.
        if(order.equalsIgnoreCase("DISTANCE")){
            setOrderDistance();
        } else if (order.equalsIgnoreCase("ALPHABETICAL")){
            setOrderAlphabetical();
        }
        // Filters by the query already typed in the activity, so a view rebuilt during a search
        // stays filtered.
        onSearch(((MainActivity)getActivity()).getSearchQuery());
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at once rather than later on a
        // click.
        if (context instanceof OnListCinemaFragmentInteractionListener) {
            mListener = (OnListCinemaFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListCinemaFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLocationChanged(Location location) {
        recyclerViewAdapter.onChangeLocation(location);
    }

    /**
     * Makes a tap anywhere in each header section, not only on its text or icon, switch the order.
     */
    private void setFilterClick(ViewGroup conteiner) {
        LinearLayout layoutDistanza = (LinearLayout) conteiner.findViewById(R.id.cinemaHeaderlayoutDistanza);
        layoutDistanza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrderDistance();
            }
        });
        LinearLayout alfabetico = (LinearLayout) conteiner.findViewById(R.id.cinemaHeaderlayoutAlfabetico);
        alfabetico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOrderAlphabetical();
            }
        });
    }

    /**
     * Marks distance as chosen: its label turns black and bold with the highlighted icon, the
     * other turns grey and regular, then the adapter re-sorts. Both fonts are loaded from assets
     * again on every call.
     */
    public void setOrderDistance(){
        order = "DISTANCE";
        distanzaText.setTextColor(Color.BLACK);
        alfabeticoText.setTextColor(Color.LTGRAY);

        alfabeticoText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-REGULAR.OTF"));
        distanzaText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-BOLD.OTF"));

        distanzaIcon.setImageResource(R.drawable.icon_consigliati_y);
        alfabeticoIcon.setImageResource(R.drawable.icon_alfabetico);

        recyclerViewAdapter.orderBy(Theater.SortParameter.DISTANCE);
    }

    /**
     * Mirror of setOrderDistance with the roles of the two labels and icons swapped.
     */
    public void setOrderAlphabetical(){
        order = "ALPHABETICAL";
        distanzaText.setTextColor(Color.LTGRAY);
        alfabeticoText.setTextColor(Color.BLACK);

        alfabeticoText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-BOLD.OTF"));
        distanzaText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/MONTSERRAT-REGULAR.OTF"));

        distanzaIcon.setImageResource(R.drawable.icon_consigliati);
        alfabeticoIcon.setImageResource(R.drawable.icon_alfabetico_y);

        recyclerViewAdapter.orderBy(Theater.SortParameter.ALPHABETICAL);
    }

    /**
     * Rebuilds the adapter from the latest theater list and location, in the chosen order and with
     * the activity's search query. Until onCreateView has built the first adapter there is nothing
     * to rebuild, since onCreateView reads the latest list itself.
     */
    @Override
    public void refresh() {
        if (recyclerViewAdapter == null) return;
        recyclerViewAdapter.getComparator();
        // Reads the current theater list and a fresh location from the activity, so content
        // reloaded elsewhere shows up here.
        recyclerViewAdapter = new CinemaRecyclerViewAdapter(((MainActivity)getActivity()).getActualLocation(),TalraroApplication.getFullContent().getTheaterList(), mListener);
        if (recyclerView!= null){
            recyclerView.setAdapter(recyclerViewAdapter);
        }
        // The header keeps the styling it already has, since refresh does not touch it.
        if (order.equalsIgnoreCase("ALPHABETICAL")) recyclerViewAdapter.orderBy(Theater.SortParameter.ALPHABETICAL);
        onSearch(((MainActivity)getActivity()).getSearchQuery());
    }

    @Override
    public void onSearch(String querySearch) {
        recyclerViewAdapter.filterBy(querySearch);
    }

    @Override
    public void swipeRefresh(SwipeRefreshLayout refreshLayout) {
        mListener.isPullRefreshedCinemaFragment();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnListCinemaFragmentInteractionListener {
        void onListCinemaFragmentInteraction(Theater item);
        /**
         * Called from swipeRefresh when the user pulls the list down.
         */
        void isPullRefreshedCinemaFragment();
    }
}
