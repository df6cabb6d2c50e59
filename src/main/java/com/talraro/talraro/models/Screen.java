/*
 * Models the screen as a Seat that takes no part in selection: it keeps the rectangle from the
 * JSON, stays FREE, has an empty name and remote id, never reports a touch and ignores state
 * switches.
 */
package com.talraro.talraro.models;

import android.graphics.RectF;

import org.json.JSONObject;

public class Screen extends Seat {
    public Screen(JSONObject seatJSON) {
        float x = (float) seatJSON.optDouble("x");
        float y = (float) seatJSON.optDouble("y");
        float w = (float) seatJSON.optDouble("width");
        float h = (float) seatJSON.optDouble("height");

        rect = new RectF(x, y, x+w, y+h);
        state = STATE.FREE;
        name = "";
        remote_id = "";
    }

    @Override
    public boolean contains(float x, float y) {
        return false;
    }

    @Override
    public void switchState() {
        return;
    }
}
