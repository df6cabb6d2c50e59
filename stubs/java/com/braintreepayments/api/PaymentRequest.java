// Stand-in for the Braintree drop-in 2.x PaymentRequest (billing service): the values go to the payment screen as extras.
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {

    public static final String EXTRA_ACTION_BAR_TITLE = "actionBarTitle";
    public static final String EXTRA_CLIENT_TOKEN = "clientToken";
    public static final String EXTRA_PRIMARY_DESCRIPTION = "primaryDescription";
    public static final String EXTRA_SECONDARY_DESCRIPTION = "secondaryDescription";
    public static final String EXTRA_AMOUNT = "amount";

    private final Intent extras = new Intent();

    public PaymentRequest actionBarTitle(String title) {
        extras.putExtra(EXTRA_ACTION_BAR_TITLE, title);
        return this;
    }

    public PaymentRequest clientToken(String clientToken) {
        extras.putExtra(EXTRA_CLIENT_TOKEN, clientToken);
        return this;
    }

    public PaymentRequest primaryDescription(String description) {
        extras.putExtra(EXTRA_PRIMARY_DESCRIPTION, description);
        return this;
    }

    public PaymentRequest secondaryDescription(String description) {
        extras.putExtra(EXTRA_SECONDARY_DESCRIPTION, description);
        return this;
    }

    public PaymentRequest amount(String amount) {
        extras.putExtra(EXTRA_AMOUNT, amount);
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(extras).setClass(context, BraintreePaymentActivity.class);
    }
}
