/*
 * Draws a list of seats through one transform matrix that pinch gestures scale and drag gestures
 * translate, and maps taps back to seats. onTouchEvent passes every event to a scale detector and
 * a gesture detector, then tracks down and up itself: a scroll clears the click flag, so only an
 * up with no scroll since the down counts as a tap. A tap is converted from screen to content
 * coordinates by undoing the matrix's translation and scale, tested against each seat, and
 * reported to the delegate. Seat states pick the fill colours, and setOccupied resets and re-marks
 * reserved seats from a JSON list.
 */
package com.talraro.talraro.graphic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.talraro.talraro.interfaces.OnClickSeatDelegate;
import com.talraro.talraro.models.Screen;
import com.talraro.talraro.models.Seat;

import java.util.ArrayList;

import org.json.JSONArray;

public class ZoomableView extends View {

    private Paint painter = new Paint();
    private ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    private GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    /**
     * Content-to-screen transform applied in onDraw; setInitialScaleFactor, onScale and onScroll
     * all post-concatenate onto it, so their effects pile up and nothing in this class resets it.
     */
    Matrix drawMatrix = new Matrix();
    /**
     * Base scale stored by setInitialScaleFactor; onScroll divides the mapped content corners by
     * it.
     */
    float initialScaleFactor = 1.0f;
    /**
     * Pinch zoom on top of the initial scale, kept between 1 and 5 by onScale, so it can never go
     * below the initial view.
     */
    float zoomScale = 1.0f;

    private OnClickSeatDelegate delegate;

    /**
     * Set on ACTION_DOWN and cleared by any scroll; ACTION_UP hit-tests seats only while it is
     * still true.
     */
    private boolean isClicked;

    /**
     * Content size in unscaled units; onScroll maps the corner (maxWidth, maxHeight) to find the
     * right and bottom edges.
     */
    float maxWidth, maxHeight;
    float liveWidth, liveHeight;

    /**
     * Running pan offset in content units: each scroll step divided by the current zoom.
     */
    float actualX, actualY;

    /**
     * Seats in content coordinates; addSeat and setOccupied use it without a null check, so
     * setListOfSeat must be called first.
     */
    ArrayList<Seat> listOfSeats;

    public ZoomableView(Context context) {
        this(context, null, 0);
    }

    public ZoomableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * Post-concatenates a uniform scale onto the current matrix, so repeated calls multiply:
     * factors 2 then 1.5 give a total scale of 3.
     */
    public void setInitialScaleFactor(float factor) {
        this.initialScaleFactor = factor;

        Matrix transformationMatrix = new Matrix();

        transformationMatrix.postScale(factor, factor);

        transformationMatrix.postTranslate(0, 0);

        drawMatrix.postConcat(transformationMatrix);
        invalidate();

    }

    /**
     * Sets the right-hand scroll bound; liveWidth starts equal to it.
     */
    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
        this.liveWidth = maxWidth;
    }

    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
        this.liveHeight = maxHeight;
    }

    public void setListOfSeat(ArrayList<Seat> list) {
        this.listOfSeats = list;
        invalidate();
    }

    public void addSeat(Seat seat) {
        listOfSeats.add(seat);
        invalidate();
    }

    /**
     * Works in two passes: every RESERVED seat first goes back to FREE, so seats absent from the
     * new list are cleared; then each entry marks the first seat whose name matches ignoring case.
     * OCCUPIED seats are left alone.
     */
    public void setOccupied(JSONArray occupied) {
        for (Seat s : listOfSeats) {
            if (s.getState().equals(Seat.STATE.RESERVED)) {
                s.setState(Seat.STATE.FREE);
            }
        }
        if (occupied != null) {
            for (int i = 0; i < occupied.length(); i++) {
                for (Seat s : listOfSeats) {
                    // Each entry is turned into a string and every backslash character is removed
                    // before it is compared with the seat name.
                    String seatName = occupied.opt(i).toString().replaceAll("\\\\", "");
                    if (s.getName().equalsIgnoreCase(seatName)) {
                        s.setState(Seat.STATE.RESERVED);
                        break;
                    }
                }
            }
        }
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    public void setDelegate(OnClickSeatDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // handle pinch event detector
        mScaleDetector.onTouchEvent(ev);
        // Both detectors see every event first: the scale detector may zoom the matrix, and the
        // gesture detector's onScroll pans it and clears isClicked.
        mGestureDetector.onTouchEvent(ev);

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {

            // A new press arms the click flag, so a later up with no scroll in between counts as a
            // tap.
            case MotionEvent.ACTION_DOWN: {

                // set isClicked for detect click event
                isClicked = true;

                // get first touch x y
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                Rect r = new Rect();
                getLocalVisibleRect(r);

                invalidate();
                break;
            }

            // The up position is turned into content coordinates before the seats are hit-tested.
            case MotionEvent.ACTION_UP: {

                if (isClicked) {

                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);

                    handleClick(relativizeX(x), relativizeY(y));
                    invalidate();
                }
                break;
            }
        }
        // Consuming every event keeps the rest of the gesture, including ACTION_UP, coming to this
        // view.
        return true;
    }

    /**
     * Undoes the matrix on the x axis, ignoring skew: content x = (screen x - translation) /
     * scale. For example, translation 100 and scale 2 map a touch at 300 to content x 100.
     */
    public float relativizeX(float screenX) {
        float[] matrixValues = new float[9];
        drawMatrix.getValues(matrixValues);

        return (screenX - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Same inversion on the y axis, using MTRANS_Y and MSCALE_Y.
     */
    public float relativizeY(float screenY) {
        float[] matrixValues = new float[9];
        drawMatrix.getValues(matrixValues);
        return (screenY - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // Seat rectangles are stored in content coordinates, so the matrix is applied here and
        // restore undoes it after drawing.
        canvas.concat(drawMatrix);

        if (listOfSeats != null) {

            for (Seat seat : listOfSeats) {
                // The shared painter is recoloured for each seat by getColorForState, then a
                // rectangle with corner radius 4 is drawn.
                canvas.drawRoundRect(seat.getRect(), 4, 4, getColorForState(seat.getState(), painter));

                if (seat instanceof Screen) {
                    Paint p = new Paint();
                    p.setColor(Color.WHITE);

                    // The label starts a fixed 26.5 left of the rectangle's centre and its
                    // baseline sits 4 below the vertical centre; both offsets are in content
                    // units, so they scale with zoom.
                    float x = seat.getRect().left + seat.getRect().width() / 2 - 26.5f;
                    float y = seat.getRect().bottom - seat.getRect().height() / 2 + 4;

                    canvas.drawText("SCHERMO", x, y, p);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Changes and returns the paint passed in: FREE gives grey, OCCUPIED yellow and RESERVED red;
     * a state not listed here keeps the paint's previous colour.
     */
    public Paint getColorForState(Seat.STATE state, Paint paint) {
        switch (state) {
            case FREE:
                paint.setColor(Color.GRAY);
                break;

            case OCCUPIED:
                paint.setColor(Color.YELLOW);
                break;

            case RESERVED:
                paint.setColor(Color.RED);
                break;
        }
        return paint;
    }

    /**
     * Reports only the first seat in list order that contains the content-space point; a miss does
     * nothing, and setDelegate must have been called before a tap hits a seat.
     */
    public void handleClick(float x, float y) {
        if (listOfSeats != null) {
            for (Seat seat : listOfSeats) {
                if (seat.contains(x, y)) {
                    delegate.onClickSeat(seat);
                    return;
                }
            }
        }
    }

    /**
     * Zooms around the pinch focus point and rejects any step that would take the total zoom
     * outside 1 to 5.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            Matrix transformationMatrix = new Matrix();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            float oldZoom = zoomScale;
            // The detector's factor is relative to the previous event, so multiplying builds up
            // the total zoom. For example, 4.5 times 1.2 gives 5.4, above 5, so zoomScale goes
            // back to 4.5 and the matrix is not changed.
            zoomScale *= detector.getScaleFactor();

            // set max / min zoom scale
            final float MAX_SCALE_FACTOR = 5f;
            final float MIN_SCALE_FACTOR = 1f;
            if (zoomScale > MAX_SCALE_FACTOR) {
                zoomScale = oldZoom;
            } else if (zoomScale < MIN_SCALE_FACTOR) {
                zoomScale = oldZoom;
            } else {

                // scale around the gesture focus point
                transformationMatrix.postTranslate(-focusX, -focusY);
                transformationMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor());

                transformationMatrix.postTranslate(focusX, focusY);
                drawMatrix.postConcat(transformationMatrix);

                invalidate();
            }
            // Returning true marks the event as handled, so the detector measures its next factor
            // from this event.
            return true;
        }
    }

    /**
     * Only scrolling does anything here; the tap and fling callbacks return false.
     */
    public class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        // tap
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        // scroll
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A scroll makes the gesture a drag, so the following ACTION_UP selects no seat.
            isClicked = false;

            float baseScale = initialScaleFactor;

            float[] point_min = new float[]{0, 0};

            // Maps the content origin to the screen and divides by the initial scale to find where
            // the left and top edges sit now.
            drawMatrix.mapPoints(point_min);

            float liveX0 = point_min[0] / baseScale;
            float liveY0 = point_min[1] / baseScale;

            float[] point_max = new float[]{maxWidth, maxHeight};
            // Maps the far corner the same way, giving the right and bottom edges in the same
            // units as maxWidth and maxHeight.
            drawMatrix.mapPoints(point_max);

            float liveXm = point_max[0] / baseScale;
            float liveYm = point_max[1] / baseScale;

            // block scrolling past the content bounds
            if (liveX0 >= 0 && distanceX < 0) {
                distanceX = 0;
            }
            if (liveXm <= maxWidth && distanceX > 0) {
                distanceX = 0;
            }

            if (liveY0 >= 0 && distanceY < 0) {
                distanceY = 0;
            }
            if (liveYm <= maxHeight && distanceY > 0) {
                distanceY = 0;
            }

            // At zoom 2, a step with distanceX 10 subtracts 5 from actualX.
            actualX += (-distanceX/zoomScale);
            actualY += (-distanceY/zoomScale);

            // Translating by the negated distances makes the content follow the finger, after the
            // bound checks above.
            drawMatrix.postTranslate(-distanceX, -distanceY);
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }
}
