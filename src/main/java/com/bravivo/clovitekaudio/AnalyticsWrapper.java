/*
 * A plain stand-in for the analytics service: no analytics library is named anywhere in the app,
 * so each event is only written to the log through LogManager.
 */
package com.bravivo.clovitekaudio;

import com.bravivo.clovitekaudio.utils.LogManager;

public class AnalyticsWrapper {

    private static final String TAG = AnalyticsWrapper.class.getSimpleName();

    public void sendFirstOpenEvent() {
        LogManager.print(TAG, "first_open");
    }

    public void sendAppStartEvent() {
        LogManager.print(TAG, "app_start");
    }

    public void sendPurchaseOpenRequest(String source) {
        LogManager.print(TAG, "purchase_open -> " + source);
    }

    public void sendWebsiteOpenEvent() {
        LogManager.print(TAG, "website_open");
    }

    public void sendSupportRequestEvent() {
        LogManager.print(TAG, "support_request");
    }

    public void sendListenDuration(long duration) {
        LogManager.print(TAG, "listen_duration -> " + duration);
    }
}
