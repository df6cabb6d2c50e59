/*
 * Shows a list of Day items and keeps exactly one of them highlighted, starting with position 0.
 * During binding, selectedPosition decides which row is highlighted. actualSelectedDay lets a
 * click un-highlight the previous row directly, without a rebind. A tap moves both the position
 * and the holder to the tapped row, then reports that holder, its position and its Day to the
 * optional listener.
 */
package com.talraro.talraro.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talraro.talraro.R;
import com.talraro.talraro.models.Day;

import java.util.ArrayList;

public class DaysListAdapter extends RecyclerView.Adapter<DaysListAdapter.ViewHolder> {
    /**
     * The caller's list is held by reference, and the adapter only reads from it.
     */
    private final ArrayList<Day> daysList;
    private DaysListItemClickListener itemClickListenerDelegate;
    private Context mContext;
    /**
     * Holds the highlighted row's holder; selectedPosition is its day, so a recycled holder is
     * coloured by the day it shows.
     */
    private ViewHolder actualSelectedDay;
    /**
     * Starts at 0, so the first day is highlighted before any tap.
     */
    private int selectedPosition = 0;

    public interface DaysListItemClickListener {
        /**
         * index is the adapter position at click time, and selectedDate is the Day at that index.
         */
        void dayListItemClicked(ViewHolder selectedDay, int index, Day selectedDate);
    }

    public DaysListAdapter(Context context, ArrayList<Day> daysList, DaysListItemClickListener itemClickListenerDelegate) {
        mContext = context;
        this.daysList = daysList;
        this.itemClickListenerDelegate = itemClickListenerDelegate;
        actualSelectedDay = null;
    }

    /**
     * Without a listener, taps still move the highlight but report nothing.
     */
    public DaysListAdapter(Context context, ArrayList<Day> daysList) {
        this(context, daysList, null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.day_share_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Position 0 is the selected day until another is tapped.
        if (position == selectedPosition) {
            setSelectedColors(holder);
            // Remembering the holder bound to the selected day lets the click handler clear that
            // row's colours later.
            actualSelectedDay = holder;
        } else {
            // Recycled holders keep their old colours, so every row that is not selected is reset
            // explicitly.
            setUnselectedColors(holder);
        }
        holder.dayOfMonthText.setText(daysList.get(position).getDayOfMonth());
        holder.dayOfWeekText.setText(daysList.get(position).getDayOfWeek());
        holder.monthText.setText(daysList.get(position).getMonth());
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // actualSelectedDay is null only until the selected row has been bound or tapped
                // for the first time.
                if (actualSelectedDay != null) {
                    setUnselectedColors(actualSelectedDay);
                }
                setSelectedColors(holder);
                actualSelectedDay = holder;
                // The position is read at click time instead of the position captured at bind,
                // which can be out of date after the list changes.
                selectedPosition = holder.getAdapterPosition();
                if (itemClickListenerDelegate != null) {
                    itemClickListenerDelegate.dayListItemClicked(holder, selectedPosition, daysList.get(selectedPosition));
                }
            }
        });
    }

    /**
     * Black text over the visible background marks the selection. setUnselectedColors does the
     * exact reverse: white text with the background hidden.
     */
    private void setSelectedColors(ViewHolder holder) {
        holder.dayOfMonthText.setTextColor(Color.BLACK);
        holder.dayOfWeekText.setTextColor(Color.BLACK);
        holder.monthText.setTextColor(Color.BLACK);
        holder.selectedBackground.setVisibility(View.VISIBLE);
    }

    private void setUnselectedColors(ViewHolder holder) {
        holder.dayOfMonthText.setTextColor(Color.WHITE);
        holder.dayOfWeekText.setTextColor(Color.WHITE);
        holder.monthText.setTextColor(Color.WHITE);
        holder.selectedBackground.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return daysList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;

        private final View selectedBackground;
        private final TextView dayOfMonthText;
        private final TextView dayOfWeekText;
        private final TextView monthText;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            selectedBackground = view.findViewById(R.id.dayShareSelectedBackground);
            dayOfMonthText = (TextView) view.findViewById(R.id.dayShareDayMonth);
            dayOfWeekText = (TextView) view.findViewById(R.id.dayShareDayWeek);
            monthText = (TextView) view.findViewById(R.id.dayShareMonth);

        }

        @Override
        public String toString() {
            return super.toString() + " ' '";
        }
    }
}
