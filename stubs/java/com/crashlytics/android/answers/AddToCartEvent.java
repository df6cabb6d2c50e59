// Stand-in for Crashlytics Answers' AddToCartEvent (outside service).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {

    public AddToCartEvent() {
        super("AddToCart");
    }

    /**
     * Kept as given; Answers itself stores prices as micros in a long.
     */
    public AddToCartEvent putItemPrice(BigDecimal value) {
        return put("itemPrice", value);
    }

    public AddToCartEvent putCurrency(Currency value) {
        return put("currency", value);
    }

    public AddToCartEvent putItemName(String value) {
        return put("itemName", value);
    }

    public AddToCartEvent putItemType(String value) {
        return put("itemType", value);
    }

    public AddToCartEvent putItemId(String value) {
        return put("itemId", value);
    }
}
