/*
 * Animates a view with a pulse: its X and Y scale go from 1 to scaleFactor and back, played
 * together, and each animator repeats repeatCount more times after the first run.
 */
package com.talraro.talraro.graphic;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

public class BounceView extends BaseViewAnimator {

    float scaleFactor;
    int repeatCount;

    public BounceView(float scale, int repeatCount){
        this.scaleFactor = scale;
        this.repeatCount = repeatCount;
    }

    @Override
    public void prepare(View target) {

        // The three keyframes bring the view back to full size at the end of each cycle; a factor
        // below 1 shrinks it instead.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", 1.0f, scaleFactor, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", 1.0f, scaleFactor, 1.0f);
        scaleX.setRepeatCount(repeatCount);
        scaleY.setRepeatCount(repeatCount);

        getAnimatorAgent().playTogether(
                scaleX,
                scaleY
        );
    }
}
