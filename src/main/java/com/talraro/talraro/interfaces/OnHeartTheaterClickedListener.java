/*
 * Single-method callback that receives a Theater through heartTheaterClicked.
 */
package com.talraro.talraro.interfaces;

import com.talraro.talraro.models.Theater;

public interface OnHeartTheaterClickedListener {
    void heartTheaterClicked(Theater theatre);
}
