// Stand-in for the Facebook SDK's AppEventsLogger (ad measurement; the real SDK needs a Facebook
// app id and client token). Each event is written to the log under the tag AppEventsLogger.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeSet;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        if (!FacebookSdk.isFullyInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized");
        }
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i(TAG, "Purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode() + " " + describe(parameters));
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, eventName + " " + describe(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, eventName + " " + valueToSum + " " + describe(parameters));
    }

    /**
     * Keys are sorted, giving e.g. {a=1, b=x}; a null Bundle throws here, whereas the SDK accepts
     * null parameters.
     */
    private static String describe(Bundle parameters) {
        StringBuilder text = new StringBuilder("{");
        for (String key : new TreeSet<>(parameters.keySet())) {
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(parameters.get(key));
        }
        return text.append('}').toString();
    }
}
