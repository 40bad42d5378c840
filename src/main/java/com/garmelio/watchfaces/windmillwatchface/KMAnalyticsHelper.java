/*
 * Reports app events through the Yandex AppMetrica library. initAPP activates the library with the
 * key and turns on automatic activity tracking, and it must run before any sendEvent;
 * KMApplication.onCreate calls it first. Both sendEvent overloads attach whether this package is
 * the active live wallpaper, read through KMpromo.isCurrentLiveWallpaper, so each report queries
 * WallpaperManager. The public string constants are event names for callers to pass as eventName.
 */
package com.garmelio.watchfaces.windmillwatchface;

import android.app.Application;
import android.content.Context;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

public class KMAnalyticsHelper {
    private static final String YAMETIKA_APIKEY = "YOUR_APPMETRICA_API_KEY";
    public static final String LCHR_OK_TAP = "LCHR_OK_TAP";
    public static final String LCHR_SETUPBUTTON_TAP = "LCHR_SETUPBUTTON_TAP";
    public static final String LCHR_SETTINGS_TAP = "LCHR_SETTINGS_TAP";
    public static final String LCHR_GETPAID_TAP = "LCHR_GETPAID_TAP";
    public static final String LCHR_MORE_KM_TAP= "LCHR_MORE_KM_TAP";
    public static final String LCHR_GET_CLAYBEE_TAP= "LCHR_GET_CLAYBEE_TAP";
    public static final String LCHR_RATEUS_TAP= "LCHR_RATEUS_TAP";
    public static final String LCHR_SHARE_TAP = "LCHR_SHARE_TAP";
    public static final String LCHR_FOLLOW_FB_TAP = "LCHR_FOLLOW_FB_TAP";
    public static final String LCHR_FOLLOW_GP_TAP = "LCHR_FOLLOW_GP_TAP";
    public static final String LCHR_FOLLOW_TW_TAP = "LCHR_FOLLOW_TW_TAP";
    public static final String LCHR_SHARE_FB_TAP = "LCHR_SHARE_FB_TAP";
    public static final String LCHR_SHARE_GP_TAP = "LCHR_SHARE_GP_TAP";
    public static final String LCHR_SHARE_TW_TAP = "LCHR_SHARE_TW_TAP";
    public static final String LCHR_SHOW = "LCHR_SHOW";
    /**
     * The string value differs from the constant name, so these reports arrive as
     * LWP_SETTINGS_SHOW.
     */
    public static final String LWP_SETTINGS_ACTIVITY_SHOW = "LWP_SETTINGS_SHOW";
    public static final String LWP_VISIBLITY_CHANGED = "LWP_VISIBLITY_CHANGED";
    public static final String AD_SETTINGS_INT_SHOW = "AD_SETTINGS_INT_SHOW";
    public static final String LWP_SETTINGS_CHANGED = "LWP_SETTINGS_CHANGED";


    public static void initAPP(Application myApplication){
        YandexMetrica.activate(myApplication.getApplicationContext(), YAMETIKA_APIKEY);

        YandexMetrica.enableActivityAutoTracking(myApplication);
    }

    /**
     * Every event also gets "is_current_user_lwp", which overwrites the caller's pair if key has
     * that same name.
     */
    public static void sendEvent(Context context, String eventName, String key, String value){
        Map<String, Object> eventAttributes = new HashMap<String, Object>();
        eventAttributes.put(key, value);
        // The flag is a Boolean while caller values are Strings, which is why the map is typed
        // Map<String, Object>.
        eventAttributes.put("is_current_user_lwp", KMpromo.isCurrentLiveWallpaper(context));
        YandexMetrica.reportEvent(eventName, eventAttributes);
    }

    /**
     * Same as the four-argument overload, but the wallpaper flag is the only attribute.
     */
    public static void sendEvent(Context context, String eventName){
        Map<String, Object> eventAttributes = new HashMap<String, Object>();
        eventAttributes.put("is_current_user_lwp", KMpromo.isCurrentLiveWallpaper(context));
        YandexMetrica.reportEvent(eventName, eventAttributes);
    }
}
