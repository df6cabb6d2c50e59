/*
 * Hosts a two-tab screen, film and cinema, whose tabs are child fragments in a FragmentTabHost
 * built in code, and forwards refresh, search and swipe-refresh calls to whichever child is
 * current. The current tab's tag is kept in selectedTab and used as the key to find that child in
 * the child fragment manager, because FragmentTabHost adds each child under its tab spec tag.
 * Switching tabs pushes the activity's current search query into the newly shown child and
 * recolors the tab titles. The host context must implement OnFragmentInteractionListener or
 * attaching throws.
 */
package com.talraro.talraro.fragments.home;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.talraro.talraro.MainActivity;
import com.talraro.talraro.R;
import com.talraro.talraro.fragments.BaseFragment;

public class InSalaFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the initial tab tag.
     */
    private static final String ARG_TAB = "selectedTab";
    private String selectedTab;
    private FragmentTabHost mTabHost;
    private OnFragmentInteractionListener mListener;
    private String actualQuery;

    public static InSalaFragment newInstance(String selectedTab) {
        InSalaFragment fragment = new InSalaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAB, selectedTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedTab = getArguments().getString(ARG_TAB);
            actualQuery = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return createView();
    }

    public View createView() {
        // The tab host is the fragment's whole view. setup must run before any addTab, and
        // getChildFragmentManager ties the tab children to this fragment's lifecycle.
        mTabHost = new FragmentTabHost(getActivity());

        // getColor with a theme argument exists only from API 23, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTabHost.setBackgroundColor(getResources().getColor(R.color.colorPrimary,null));
        } else {
            mTabHost.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.layout.fragment_in_sala);

        Bundle arg1 = new Bundle();
        arg1.putInt("Arg for Frag1", 1);
        mTabHost.addTab(mTabHost.newTabSpec("film").setIndicator("FILM"),
                FilmFragment.class, arg1);
        Bundle arg2 = new Bundle();
        arg2.putInt("Arg for Frag2", 2);

        mTabHost.addTab(mTabHost.newTabSpec("cinema").setIndicator("CINEMA"),
                CinemaFragment.class, arg2);

        // The first tab added, film, is current right after setup, so index 0 is highlighted to
        // match.
        setColorTabSelected(0);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                selectedTab = tabId;
                // The tag equals the tab id, so this finds the child for the new tab. It is null
                // if that child is not created yet. The casts require every tab child to extend
                // BaseFragment and the host activity to be MainActivity.
                BaseFragment actualFragment = ((BaseFragment)getChildFragmentManager().findFragmentByTag(selectedTab));
                if (actualFragment != null) {
                    actualFragment.onSearch(((MainActivity)getActivity()).getSearchQuery());
                }
                setColorTabSelected(mTabHost.getCurrentTab());
            }
        });
        // Matches the tab that is current after setup, so lookups by tag find the film child until
        // the user switches.
        selectedTab = "film";
        actualQuery = "";
        return mTabHost;
    }

    /**
     * Greys every tab title to (170,170,170), then whitens the title at the given index. The index
     * must be a valid tab index, here 0 or 1.
     */
    private void setColorTabSelected(int selectedTab) {

        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.rgb(170,170,170));
        }
        TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(selectedTab).findViewById(android.R.id.title);

        tv.setTextColor(Color.rgb(255,255,255));
    }

    @Override
    public void refresh() {
        // Only the visible child is refreshed, and nothing happens while that child is still null.
        BaseFragment frg = (BaseFragment) getChildFragmentManager().findFragmentByTag(selectedTab);
        if (frg != null) {
            frg.refresh();
        }
    }

    public void selectTab(int tab) {
        mTabHost.setCurrentTab(tab);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast so that mListener is set for as long as the fragment is attached. onDetach
        // clears it, which is why onButtonPressed checks for null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSearch(String querySearch) {
        // Only the visible child gets the query now. The other tab receives the activity's query
        // when it is selected, through onTabChanged.
        actualQuery = querySearch;
        BaseFragment actualFragment = (BaseFragment) getChildFragmentManager().findFragmentByTag(selectedTab);
        if (actualFragment != null) {
            actualFragment.onSearch(querySearch);
        }
    }

    @Override
    public void swipeRefresh(SwipeRefreshLayout refreshLayout) {
        BaseFragment actualFragment = (BaseFragment) getChildFragmentManager().findFragmentByTag(selectedTab);
        if (actualFragment != null) {
            actualFragment.swipeRefresh(refreshLayout);
        } else {
            // With no child available, BaseFragment handles the refresh layout itself.
            super.swipeRefresh(refreshLayout);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
