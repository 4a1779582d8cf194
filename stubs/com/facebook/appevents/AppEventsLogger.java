// Stand-in for Facebook App Events (AppEventsLogger): sends nothing; records every event it is given, for runs and tests
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {

    /** One logged event; valueToSum is null when none was given. */
    public static final class Event {
        public final String name;
        public final Double valueToSum;
        public final Bundle params;

        Event(String name, Double valueToSum, Bundle params) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + valueToSum + " " + params;
        }
    }

    public static final List<Event> loggedEvents = Collections.synchronizedList(new ArrayList<Event>());
    public static volatile boolean appActivated;

    public static void activateApp(Application application) {
        // Only sets this flag, where the SDK's activateApp starts app-event logging for the
        // application.
        appActivated = true;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Copies the bundle so that later changes by the caller do not alter a recorded event.
     */
    private static Bundle copy(Bundle b) {
        return b == null ? null : new Bundle(b);
    }

    public void logEvent(String eventName) {
        // Keeps the event in memory and sends nothing, where the SDK queues it for upload to
        // Facebook.
        loggedEvents.add(new Event(eventName, null, null));
    }

    public void logEvent(String eventName, Bundle parameters) {
        loggedEvents.add(new Event(eventName, null, copy(parameters)));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        loggedEvents.add(new Event(eventName, valueToSum, copy(parameters)));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle b = parameters == null ? new Bundle() : new Bundle(parameters);
        b.putString("fb_currency", currency.getCurrencyCode());
        loggedEvents.add(new Event("fb_mobile_purchase", purchaseAmount.doubleValue(), b));
    }
}
