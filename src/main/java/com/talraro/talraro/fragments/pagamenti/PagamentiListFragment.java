/*
 * Lists the user's payments and lets each one be deleted, using the shared NetworkManager for both
 * the download and the delete. Attaching, and each swipe-refresh, shows a non-cancelable progress
 * dialog and starts a download whose reply fills the adapter. The adapter calls onEliminaPagamento
 * through OnClickPagamentiEliminaDelegate when a payment is to be deleted. The delete reply hands
 * back the same Pagamento, which is then removed from the adapter. Every server reply checks
 * isAdded first and ends by dismissing the current dialog. A 401 or 403 reply clears the stored
 * user and sends the user to log in again.
 */
package com.talraro.talraro.fragments.pagamenti;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talraro.talraro.LoginActivity;
import com.talraro.talraro.R;
import com.talraro.talraro.adapters.PagamentiRecyclerViewAdapter;
import com.talraro.talraro.fragments.BaseFragment;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.interfaces.OnClickPagamentiEliminaDelegate;
import com.talraro.talraro.models.Pagamento;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagamentiListFragment extends BaseFragment implements NetworkManager.PagamentiListDownloadDelegate, OnClickPagamentiEliminaDelegate, NetworkManager.PagamentiDeleteDelegate {
    private PagamentiRecyclerViewAdapter pagamentiListAdapter;
    private RecyclerView recyclerView;
    ImageView emptyImage;
    private ProgressDialog dialog;
    /**
     * Kept from onAttach so that later callbacks use the attaching context to build dialogs and
     * look up the token.
     */
    private Context mContext;

    public PagamentiListFragment() {
        // Required empty public constructor
    }

    public static PagamentiListFragment newInstance() {
        return new PagamentiListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is passed as the adapter's delete delegate, so delete taps on rows come
        // back to onEliminaPagamento.
        pagamentiListAdapter = new PagamentiRecyclerViewAdapter(getContext(), PagamentiListFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pagamento_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.pagamentiList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(pagamentiListAdapter);

        emptyImage = (ImageView)view.findViewById(R.id.pagamentoListFilmEmptyImage);
        if (pagamentiListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // A new dialog is made on every attach, and the field then points at it. onDetach and the
        // replies dismiss this one.
        dialog = new ProgressDialog(context);
        dialog.setMessage("Download");
        dialog.setCancelable(false);
        dialog.show();
        NetworkManager.getInstance().setPagamentiListDownloadDelegate(this);
        NetworkManager.getInstance().doPagamentiDownload(User.getInstance(mContext).getToken());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The progress dialog goes with the screen; a reply that arrives later is ignored.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void pagamentiListSuccess(String content) {
        // Dropped after detach, because onDetach has already dismissed the dialog and the view may
        // be gone.
        if (!isAdded()) return;
        ArrayList<Pagamento> listPagamenti = new ArrayList<>();
        // On a parse error only the stack trace is logged, and the items parsed so far are still
        // shown.
        try {
            JSONArray arrayPagamenti = new JSONArray(content);
            for (int i = 0; i < arrayPagamenti.length(); i++) {
                JSONObject obj = arrayPagamenti.optJSONObject(i);
                listPagamenti.add(new Pagamento(obj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter bound in onCreateView is kept and receives the new list.
        pagamentiListAdapter.setPagamentiList(listPagamenti);
        if (pagamentiListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }

        dialog.dismiss();
    }

    @Override
    public void pagamentiListError(int code, String content) {
        if (!isAdded()) return;
        // 401 and 403 mean the token was refused, so the stored user is cleared and the button
        // leads to LoginActivity.
        if (code == 401 || code == 403) {
            User.getInstance(getContext()).clearAndSave();
            Utility.createErrorAlertDialogDetail(getContext(), "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            Utility.createErrorAlertDialogDetail(getContext(), "Error downloading payments " + content);
        }
        dialog.dismiss();
    }

    @Override
    public void onEliminaPagamento(Pagamento pagamento) {
        // The delegate is set before the request. The "Loading" dialog replaces the field after
        // sending, so it is the dialog the delete reply dismisses.
        NetworkManager.getInstance().setPagamentiDeleteDelegate(this);
        NetworkManager.getInstance().doPagamentiDelete(User.getInstance(getContext()).getToken(), pagamento);

        dialog = new ProgressDialog(mContext);
        dialog.setMessage("Loading");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void pagamentiDeleteSuccess(String content, Pagamento pagamento) {
        if (!isAdded()) return;
        // Removes the Pagamento object carried back with the reply, which is the one passed to
        // doPagamentiDelete.
        pagamentiListAdapter.removePagamento(pagamento);
        if (pagamentiListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }

        dialog.dismiss();
    }

    @Override
    public void pagamentiDeleteError(int code, String content) {
        if (!isAdded()) return;
        if (code == 401 || code == 403) {
            User.getInstance(getContext()).clearAndSave();
            Utility.createErrorAlertDialogDetail(getContext(), "Errore nell'autenticazione. Rieffettua il login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            // Other failures show the server's content in a web dialog, not in the plain alert
            // used for download errors.
            Utility.createErrorWebDialogDetail(getContext(), content);
        }
        dialog.dismiss();
    }

    @Override
    public void swipeRefresh(SwipeRefreshLayout refreshLayout) {
        super.swipeRefresh(refreshLayout);
        // Each refresh builds a new dialog in mContext, and the field now refers to it for the
        // reply to dismiss.
        dialog = new ProgressDialog(mContext);
        dialog.setMessage("Download");
        dialog.setCancelable(false);
        dialog.show();
        NetworkManager.getInstance().setPagamentiListDownloadDelegate(this);
        NetworkManager.getInstance().doPagamentiDownload(User.getInstance(mContext).getToken());
    }
}
