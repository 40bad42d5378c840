/*
 * Static promotion helpers that can be called from any Context; most of them open a web or store
 * page with an ACTION_VIEW intent. SharedPreferences track the first launch time and whether the
 * rate-us notification was shown. setFirstLaunchData stores the time once, isTimeToShowNotify
 * compares against it, and showPromoNotification or showNotifyByAlarm set the shown flag. A tap on
 * the notification opens KMpromoNotification, which opens the rating page; the alarm opens
 * KMpromoNotificationByAlarm, which posts the notification.
 */
package com.garmelio.watchfaces.windmillwatchface;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class KMpromo {
    /**
     * Keys are this prefix plus a suffix that itself starts with an underscore, so the stored key
     * is "KMWSettings__FirstLaunch" with two underscores; any other reader must build keys the
     * same way.
     */
    private static final String PREF_PREFIX_KEY = "KMWSettings_";
    private static final String PREFS_NAME = "com.garmelio.watchfaces.windmillwatchface";
    /**
     * A fixed notification ID, so posting again replaces the earlier rate-us notification instead
     * of adding a second one.
     */
    private static final int MID = 1322323338;

    static void Promo1Button(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/utCl58"));
        // NEW_TASK lets the call work from a non-Activity context such as the Application, and
        // every link helper here does the same. If no app handles the URI, startActivity throws
        // ActivityNotFoundException.
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    static void Promo2Button(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/hqKpJ4"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    static void Promo3Button(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/lzvP8E"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    static void PromoMoreButton(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    static void PromoRateApp(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/L1KhmA"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    public static void ShareGPlusButton(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/share?url=http://goo.gl/x6XzWx"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    public static void ShareFBButton(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=http://goo.gl/x6XzWx"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    public static void ShareTwitterButton(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/share?url=http://goo.gl/x6XzWx"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    public static boolean isFirstTime(Context context) {

        SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        // Only the key's presence is checked, not the stored value.
        return !mPrefs.contains(PREF_PREFIX_KEY+"_FirstLaunch");
    }

    public static boolean isNotificationNotShowed(Context context) {

        SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        return !mPrefs.contains(PREF_PREFIX_KEY+"_NotificationShowed");
    }

    public static void setNotificationShowed(Context context) {

        SharedPreferences.Editor mPrefs = context.getSharedPreferences(PREFS_NAME,0).edit();
        mPrefs.putBoolean(PREF_PREFIX_KEY+"_NotificationShowed",true);
        mPrefs.commit();
    }

    public static void showPromoNotification(Context context){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(context.getResources().getString(R.string.text_KMpromo_RateUs))
                        .setContentText(context.getResources().getString(R.string.text_KMpromo_RateUs_summary));
        Intent notifyIntent = new Intent(context, KMpromoNotification.class);
        // CLEAR_TASK together with NEW_TASK clears any existing task of the notification activity
        // before it starts.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this activity and
        // refreshes its extras if it already exists.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(MID, mBuilder.build());
        // The flag is set when the notification is posted, whether or not the user taps it.
        setNotificationShowed(context);
    }

    // True once more than an hour has passed since the first launch
    public static boolean isTimeToShowNotify(Context context, long CurrTime){
        SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
        // If no first launch was stored, the default 0 makes the result true. CurrTime must be
        // wall-clock milliseconds like the value Time.GetSystemCurrentTime stored, not
        // elapsedRealtime. Example: stored 1,000,000 and CurrTime 4,600,001 give 3,600,001 >
        // 3,600,000, so true.
        return (CurrTime - mPrefs.getLong(PREF_PREFIX_KEY+"_FirstLaunch", 0)) > 3600*1000L;
    }

    public static void showNotifyByAlarm(Context context, long CurrTime){
        AlarmManager alarmManager= (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent AlarmIntent = new Intent(context, KMpromoNotificationByAlarm.class);
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this activity before creating
        // a new one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,0, AlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // CurrTime is a delay in milliseconds added to the current wall-clock time, so 3,600,000
        // schedules one hour ahead; RTC does not wake a sleeping device, so delivery can come
        // later.
        alarmManager.set(AlarmManager.RTC, Time.GetSystemCurrentTime()+CurrTime, resultPendingIntent);
        // The flag is set at scheduling time, so isNotificationNotShowed turns false before the
        // notification appears.
        setNotificationShowed(context);
    }

    public static void setFirstLaunchData(Context context) {
        // The guard keeps the first stored time; later calls leave it unchanged.
        if (isFirstTime(context)){
            SharedPreferences.Editor mPrefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
            mPrefs.putLong(PREF_PREFIX_KEY + "_FirstLaunch", Time.GetSystemCurrentTime());
            mPrefs.commit();
        }
    }

    public static void getPlasticineWidgetsLite(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/xeT4i3"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    public static void getPlaypad(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/alOKpK"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    public static void getNPC(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/zHqtLD"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    public static void getPS(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/hhYWvY"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    public static void getPlasticineChristmasWidgets(Context c){
        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://goo.gl/FaciwB"));
        browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(browseIntent);
    }

    public static boolean isCurrentLiveWallpaper(Context c){

        WallpaperManager wm = WallpaperManager.getInstance(c);
        WallpaperInfo wpi = wm.getWallpaperInfo();
        boolean CurrentOK;
        // getWallpaperInfo returns null when the current wallpaper is not a live wallpaper, which
        // counts as not this app's.
        if (wpi == null) {
            CurrentOK = false;
        } else {
            CurrentOK = wpi.getPackageName().equals(c.getPackageName());
        }
        return CurrentOK;
    }
}
