// Stand-in for Crashlytics Answers (outside service): each logged event goes to android.util.Log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    /**
     * Always ready here, unlike Crashlytics Answers, whose instance needs Fabric initialized
     * first.
     */
    public static Answers getInstance() {
        return INSTANCE;
    }

    private void log(AnswersEvent<?> event) {
        Log.i("Answers", event.toString());
    }

    public void logCustom(CustomEvent event) { log(event); }

    public void logRating(RatingEvent event) { log(event); }

    public void logShare(ShareEvent event) { log(event); }

    public void logSignUp(SignUpEvent event) { log(event); }

    public void logPurchase(PurchaseEvent event) { log(event); }

    public void logAddToCart(AddToCartEvent event) { log(event); }

    public void logStartCheckout(StartCheckoutEvent event) { log(event); }
}
