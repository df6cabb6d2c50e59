/*
 * Shows Notifica items as rows with an image, a date and a text, and highlights unread ones. The
 * list starts empty and is replaced whole by setNotificheList, which triggers a full rebind.
 * Tapping a row opens Utility.createErrorWebDialogDetail with the notification's HTML, or with its
 * text when the HTML is empty or the string "null". getNotificaId and removeItemAtPosition work by
 * position. removeItemAtPosition sends no change notification, so the caller has to notify the
 * RecyclerView itself.
 */
package com.talraro.talraro.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.graphic.Utility;
import com.talraro.talraro.models.Notifica;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NotificheRecyclerViewAdapter extends RecyclerView.Adapter<NotificheRecyclerViewAdapter.ViewHolder> {

    /**
     * setNotificheList assigns the caller's list here without copying it, so both refer to the
     * same object.
     */
    private ArrayList<Notifica> notificheList;
    private Context mContext;

    public NotificheRecyclerViewAdapter(Context context) {
        notificheList = new ArrayList<>();
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notifiche_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.notifica = notificheList.get(position);

        // An empty image URL skips the Picasso load and clears the image.
        if(!holder.notifica.getImageURL().equals("")) {
            Picasso.with(mContext)
                    .load(holder.notifica.getImageURL())
                    .placeholder(R.drawable.splash)
                    .into(holder.imagePreview);
        } else {
            // Cancelling stops a load still pending from an earlier bind of this recycled holder,
            // which could otherwise fill the image after it is cleared.
            Picasso.with(mContext).cancelRequest(holder.imagePreview);
            holder.imagePreview.setImageDrawable(null);
        }

        // getImageURL must not return null for any notification, because equals is called on its
        // result above.
        holder.notificaDataText.setText(holder.notifica.getData());
        holder.notificaTestoText.setText(holder.notifica.getText());

        // Unread notifications get the accent background, read ones the layout's white. From API 23
        // (M) the theme-aware getColor overload is used, and older versions use the one-argument form.
        if( ! holder.notifica.getIsRead()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.mView.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccentNotifica, null));
            } else {
                holder.mView.setBackgroundColor(mContext.getResources().getColor(R.color.colorAccentNotifica));
            }
        } else {
            holder.mView.setBackgroundColor(Color.WHITE);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The literal text "null" is treated like an empty string, so such
                    // notifications show their plain text instead.
                    if(holder.notifica.getHtml().equals("") || holder.notifica.getHtml().equals("null")){
                        Utility.createErrorWebDialogDetail(mContext, holder.notifica.getText());
                    } else {
                        Utility.createErrorWebDialogDetail(mContext, holder.notifica.getHtml());
                    }
            }
        });
    }

    public void setNotificheList(ArrayList<Notifica> notificheList) {
        this.notificheList = notificheList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return notificheList.size();
    }

    /**
     * The position must be valid in the current list, otherwise get throws
     * IndexOutOfBoundsException.
     */
    public String getNotificaId(int position) {

        return notificheList.get(position).getID();
    }

    /**
     * Only removes the entry; the caller must notify the RecyclerView so that the row count and
     * positions match the list again.
     */
    public void removeItemAtPosition(int position) {
        notificheList.remove(position);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final ImageView imagePreview;
        private final TextView notificaDataText;
        private final TextView notificaTestoText;

        public Notifica notifica;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            imagePreview = (ImageView) view.findViewById(R.id.notificheItemImagePreview);
            notificaDataText = (TextView) view.findViewById(R.id.notificheItemData);
            notificaTestoText = (TextView) view.findViewById(R.id.notificheItemDescrizione);
        }


        @Override
        public String toString() {
            return super.toString() + "' '";
        }
    }
}
