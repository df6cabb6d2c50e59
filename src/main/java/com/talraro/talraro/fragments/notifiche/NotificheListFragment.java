/*
 * Shows the user's notifications in a RecyclerView, downloading them through the shared
 * NetworkManager each time the fragment attaches and again on swipe-refresh. The fragment
 * registers itself as the download delegate before each request, so a reply reaches whichever
 * fragment registered last. Each reply rebuilds the adapter and toggles an empty-state image.
 * Swiping a row left sends a delete request and removes the row locally at once. The delete
 * callbacks are empty, so the server's answer does not change the list. A non-cancelable progress
 * dialog covers each download and is dismissed on reply or on detach.
 */
package com.talraro.talraro.fragments.notifiche;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talraro.talraro.LoginActivity;
import com.talraro.talraro.R;
import com.talraro.talraro.adapters.NotificheRecyclerViewAdapter;
import com.talraro.talraro.fragments.BaseFragment;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.models.Notifica;
import com.talraro.talraro.models.User;
import com.talraro.talraro.network.NetworkManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificheListFragment extends BaseFragment implements NetworkManager.NotificheListDownloadDelegate, NetworkManager.NotificheDeleteDelegate{
    private NotificheRecyclerViewAdapter notificheListAdapter;
    private RecyclerView recyclerView;
    /**
     * Visible when the adapter has no items. Otherwise it is INVISIBLE, which hides it but keeps
     * its space in the layout.
     */
    ImageView emptyImage;
    ProgressDialog dialog;

    public NotificheListFragment() {
        // Required empty public constructor
    }

    public static NotificheListFragment newInstance() {
        return new NotificheListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the view exists so that onCreateView can bind it and read its count.
        notificheListAdapter = new NotificheRecyclerViewAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifiche_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.notificheList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(notificheListAdapter);

        emptyImage = (ImageView)view.findViewById(R.id.notificheListEmptyImage);
        // Reflects whatever the adapter holds right now. A freshly created adapter has zero items,
        // so the image shows until a reply arrives.
        if (notificheListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }

        setSwipe();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The dialog is reused across attaches and shown only if it is not already up, so repeated
        // requests do not stack dialogs.
        if (dialog == null) {
            dialog = new ProgressDialog(context);
        }
        if (!dialog.isShowing()) {
            dialog.setMessage("Download");
            dialog.setCancelable(false);
            dialog.show();
        }
        // The delegate is set before the request so the reply comes back to this fragment. The
        // token is read from the stored User.
        NetworkManager.getInstance().setNotificheListDownloadDelegate(this);
        NetworkManager.getInstance().doNotificheDownload(User.getInstance(context).getToken());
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
    public void notificheListSuccess(String content) {
        // After detach there is no context or live dialog to update, so the reply is dropped.
        if (!isAdded()) return;
        ArrayList<Notifica> listNotifiche = new ArrayList<>();
        // A parse failure is only logged. The list keeps the items added before the failure, so a
        // malformed body appears as an empty or partial list.
        try {
            JSONArray arrayNotifiche = new JSONArray(content);
            for (int i = 0; i < arrayNotifiche.length(); i++) {
                JSONObject obj = arrayNotifiche.optJSONObject(i);
                listNotifiche.add(new Notifica(obj));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A fresh adapter replaces the old one instead of being updated. The swipe handler reads
        // the notificheListAdapter field, so it acts on this new list.
        notificheListAdapter = new NotificheRecyclerViewAdapter(getContext());
        notificheListAdapter.setNotificheList(listNotifiche);
        recyclerView.setAdapter(notificheListAdapter);
        notificheListAdapter.notifyDataSetChanged();
        if (notificheListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }

        dialog.dismiss();
    }

    @Override
    public void notificheListError(int code, String content) {
        if (!isAdded()) return;
        // 401 and 403 mean the token was refused. The stored user is cleared, and the dialog's
        // button opens LoginActivity.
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
            Utility.createErrorAlertDialogDetail(getContext(), "Error downloading notifications" + content);
        }

        if (notificheListAdapter.getItemCount() == 0) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.INVISIBLE);
        }

        dialog.dismiss();
    }

    @Override
    public void swipeRefresh(SwipeRefreshLayout refreshLayout) {
        super.swipeRefresh(refreshLayout);

        if (dialog == null) {
            // Unlike onAttach, this path takes its context from getContext, so the fragment must
            // be attached when a refresh is triggered.
            dialog = new ProgressDialog(getContext());
        }
        if (!dialog.isShowing()) {
            dialog.setMessage("Download");
            dialog.setCancelable(false);
            dialog.show();
        }
        NetworkManager.getInstance().setNotificheListDownloadDelegate(this);
        NetworkManager.getInstance().doNotificheDownload(User.getInstance(getContext()).getToken());
    }

    private void setSwipe() {
        NetworkManager.getInstance().setNotificheDeleteDelegate(this);
        // No drag flags and only LEFT as the swipe direction, so rows cannot be reordered and can
        // only be swiped left.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The id is read before removeItemAtPosition shifts the list. The delete is sent
                // without waiting for the server, and the row is removed immediately.
                NetworkManager.getInstance().doNotificheDelete(User.getInstance(getContext()).getToken(), notificheListAdapter.getNotificaId(viewHolder.getLayoutPosition()));
                notificheListAdapter.removeItemAtPosition(viewHolder.getLayoutPosition());
                recyclerView.getAdapter().notifyItemRemoved(viewHolder.getLayoutPosition());
                if (notificheListAdapter.getItemCount() == 0) {
                    emptyImage.setVisibility(View.VISIBLE);
                } else {
                    emptyImage.setVisibility(View.INVISIBLE);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Empty because onSwiped has already removed the row. A failed delete below likewise leaves
     * the list as it is.
     */
    @Override
    public void notificheDeleteSuccess(String content) {
    }

    @Override
    public void notificheDeleteError(int code, String content) {
    }
}
