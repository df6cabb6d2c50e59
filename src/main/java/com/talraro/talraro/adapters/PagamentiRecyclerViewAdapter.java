/*
 * Lists saved payment cards as rows with a card-type image, a masked number, an expiry date and a
 * delete button. The list starts empty; setPagamentiList replaces it and removePagamento drops one
 * entry, and both trigger a full rebind. The delete button only hands the bound Pagamento to
 * OnClickPagamentiEliminaDelegate. The row stays on screen until the caller calls removePagamento.
 */
package com.talraro.talraro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.interfaces.OnClickPagamentiEliminaDelegate;
import com.talraro.talraro.models.Pagamento;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PagamentiRecyclerViewAdapter extends RecyclerView.Adapter<PagamentiRecyclerViewAdapter.ViewHolder> {

    private ArrayList<Pagamento> pagamentiList;
    private Context mContext;
    /**
     * Must be non-null, because the delete click calls it without a check.
     */
    private OnClickPagamentiEliminaDelegate pagamentiEliminaDelegate;

    public PagamentiRecyclerViewAdapter(Context context, OnClickPagamentiEliminaDelegate pagamentiEliminaDelegate) {
        pagamentiList = new ArrayList<>();
        mContext = context;
        this.pagamentiEliminaDelegate = pagamentiEliminaDelegate;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pagamento_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.pagamento = pagamentiList.get(position);

        // An empty image URL skips the card-type image load and clears the image.
        if(!holder.pagamento.getImageURL().equals("")) {
            Picasso.with(mContext)
                    .load(holder.pagamento.getImageURL())
                    .into(holder.imageCartType);
        } else {
            // Cancelling stops a load still pending from an earlier bind of this recycled holder,
            // which could otherwise fill the cleared image.
            Picasso.with(mContext).cancelRequest(holder.imageCartType);
            holder.imageCartType.setImageDrawable(null);
        }

        // The last digits are appended with no space after the mask, so "1234" shows as "**** ****
        // ****1234".
        holder.pagamentoCardNumber.setText("**** **** ****" + holder.pagamento.getLastDigit());
        holder.pagamentoCardExpire.setText(holder.pagamento.getExpiration());

        // The listener reads holder.pagamento when tapped, so it always reports the card the row
        // currently shows.
        holder.pagamentoButtonElimina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagamentiEliminaDelegate.onEliminaPagamento(holder.pagamento);
            }
        });
    }

    public void setPagamentiList(ArrayList<Pagamento> pagamentiList) {
        // The caller's list is kept without copying, so later changes the caller makes to it show
        // up on the next rebind.
        this.pagamentiList = pagamentiList;
        notifyDataSetChanged();
    }

    public void removePagamento(Pagamento pagamento) {
        // remove(Object) drops the first entry equal to pagamento. If there is none, the list is
        // unchanged, but the rows are still rebound.
        pagamentiList.remove(pagamento);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return pagamentiList.size();
    }


    /**
     * Looks up the row's views once, so each bind only fills them in and sets the delete listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final ImageView imageCartType;
        private final TextView pagamentoCardNumber;
        private final TextView pagamentoCardExpire;
        private final Button pagamentoButtonElimina;

        public Pagamento pagamento;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            imageCartType = (ImageView) view.findViewById(R.id.pagamentoItemCreditCardImage);
            pagamentoCardNumber = (TextView) view.findViewById(R.id.pagamentoItemCreditCardNumber);
            pagamentoCardExpire = (TextView) view.findViewById(R.id.pagamentoItemCreditCardData);
            pagamentoButtonElimina = (Button) view.findViewById(R.id.pagamentoBigliettoEliminaButton);
        }


        @Override
        public String toString() {
            return super.toString() + "' '";
        }
    }
}
