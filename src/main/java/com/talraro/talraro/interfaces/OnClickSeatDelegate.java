/*
 * Callback that ZoomableView's handleClick calls with the first seat containing a tap.
 */
package com.talraro.talraro.interfaces;

import com.talraro.talraro.models.Seat;

public interface OnClickSeatDelegate {
    void onClickSeat(Seat seat);
}
