/*
 * Stand-in for the analytics service's client library. The served versions refuse the key that
 * KMAnalyticsHelper ships, so this plain replacement takes its place: once activated, each
 * reported event is written to the Android log, one line an event with its name and attributes.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    private static volatile boolean sActivated;

    private YandexMetrica() {
    }

    public static void activate(Context context, String apiKey) {
        sActivated = true;
        Log.i(TAG, "activated");
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName) {
        reportEvent(eventName, null);
    }

    /** Events reported before activate are dropped, as the library ignores them. */
    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        if (!sActivated) {
            return;
        }
        Log.i(TAG, "event: " + eventName + (attributes == null ? "" : " " + new TreeMap<>(attributes)));
    }
}
