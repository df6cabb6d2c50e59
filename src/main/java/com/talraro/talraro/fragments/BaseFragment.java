/*
 * Gives fragments overridable refresh and search hooks that do nothing by default, except
 * swipeRefresh, which stops the layout's spinner at once.
 */
package com.talraro.talraro.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

public class BaseFragment extends Fragment {


    public void refresh() {


    }

    public void swipeRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setRefreshing(false);
    }

    public void onSearch(String querySearch) {
        // Do nothing
    }

}
