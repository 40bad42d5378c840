/*
 * Checks KMpromo's promotion flow. An alarm is scheduled to open KMpromoNotificationByAlarm, which
 * posts a rate-us notification and finishes. Tapping that notification opens the rate link through
 * KMpromoNotification. The tests also cover the first-launch record that times the notification,
 * the intent behind each promo and share link, and the check for whether this face is the live
 * wallpaper.
 */
package com.garmelio.watchfaces.windmillwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class KMpromoTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * eachLinkOpensItsOwnPage passes the application context, which cannot start an activity
     * without FLAG_ACTIVITY_NEW_TASK, so the flag is required along with ACTION_VIEW and the URI.
     */
    private void assertOpens(Intent intent, String uri) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void showNotifyByAlarmSchedulesTheAlarmActivityAndMarksItShown() {
        long before = System.currentTimeMillis();
        KMpromo.showNotifyByAlarm(mApp, 60000);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger time is the wall-clock time plus the 60000 ms delay, so it must fall between
        // the clock read before the call plus 60000 and the clock now plus 60000.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        assertEquals(KMpromoNotificationByAlarm.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Scheduling the alarm alone marks the notification as shown.
        assertFalse(KMpromo.isNotificationNotShowed(mApp));
    }

    @Test
    public void theAlarmActivityPostsTheRateUsNotificationAndFinishes() {
        Activity activity = Robolectric.buildActivity(KMpromoNotificationByAlarm.class).create().get();
        // The activity posts the notification in onCreate and finishes at once.
        assertTrue(activity.isFinishing());
        // The notification is looked up by the id it is posted under; a different id returns null,
        // and the next line then fails.
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1322323338);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(mApp.getString(R.string.text_KMpromo_RateUs), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(mApp.getString(R.string.text_KMpromo_RateUs_summary), n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void tappingTheNotificationOpensTheRateLink() {
        KMpromo.showPromoNotification(mApp);
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1322323338);
        // The content intent targets KMpromoNotification; creating that activity with the saved
        // intent starts the same page as PromoRateApp, and the activity then finishes.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(KMpromoNotification.class.getName(), tap.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(KMpromoNotification.class, tap).create().get();
        assertOpens(shadowOf(activity).getNextStartedActivity(), "http://goo.gl/L1KhmA");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchIsStoredOnceAndTheNotifyTimeIsAnHourLater() {
        assertTrue(KMpromo.isFirstTime(mApp));
        KMpromo.setFirstLaunchData(mApp);
        assertFalse(KMpromo.isFirstTime(mApp));
        // Overwriting the stored first launch with 1000 and calling setFirstLaunchData again shows
        // the value is written only once; a rewrite would replace 1000 and break the checks below.
        mApp.getSharedPreferences("com.garmelio.watchfaces.windmillwatchface", 0).edit()
                .putLong("KMWSettings__FirstLaunch", 1000).commit();
        KMpromo.setFirstLaunchData(mApp);
        // The notify time is strictly after first launch plus one hour: 1000 + 3600000 is not yet
        // due, and one millisecond later is.
        assertFalse(KMpromo.isTimeToShowNotify(mApp, 1000 + 3600 * 1000L));
        assertTrue(KMpromo.isTimeToShowNotify(mApp, 1001 + 3600 * 1000L));
    }

    @Test
    public void eachLinkOpensItsOwnPage() {
        List<Consumer<Context>> links = List.of(KMpromo::Promo1Button, KMpromo::Promo2Button, KMpromo::Promo3Button,
                KMpromo::PromoMoreButton, KMpromo::PromoRateApp, KMpromo::ShareGPlusButton, KMpromo::ShareFBButton,
                KMpromo::ShareTwitterButton, KMpromo::getPlasticineWidgetsLite, KMpromo::getPlaypad, KMpromo::getNPC,
                KMpromo::getPS, KMpromo::getPlasticineChristmasWidgets);
        List<String> uris = List.of("http://goo.gl/utCl58", "http://goo.gl/hqKpJ4", "http://goo.gl/lzvP8E",
                "market://search?q=pub:Example+Studio", "http://goo.gl/L1KhmA",
                "https://plus.google.com/share?url=http://goo.gl/x6XzWx",
                "https://www.facebook.com/sharer/sharer.php?u=http://goo.gl/x6XzWx",
                "http://www.twitter.com/share?url=http://goo.gl/x6XzWx", "http://goo.gl/xeT4i3",
                "http://goo.gl/alOKpK", "http://goo.gl/zHqtLD", "http://goo.gl/hhYWvY", "http://goo.gl/FaciwB");
        // The two lists pair by index, 13 links to 13 URIs. getNextStartedActivity takes each
        // intent off the queue, so every pass reads the intent its own link started.
        for (int i = 0; i < links.size(); i++) {
            links.get(i).accept(mApp);
            assertOpens(shadowOf(mApp).getNextStartedActivity(), uris.get(i));
        }
    }

    @Test
    public void currentLiveWallpaperIsThisWatchFaceOnly() throws Exception {
        assertFalse(KMpromo.isCurrentLiveWallpaper(mApp));
        KMApplicationTest.setCurrentWallpaper();
        assertTrue(KMpromo.isCurrentLiveWallpaper(mApp));
        // This edits the service info the manager returns, and the next call returns it again.
        // Only the package name then differs, and the assertNotNull below shows the false result
        // comes from that comparison, not from a missing wallpaper.
        WallpaperManager.getInstance(mApp).getWallpaperInfo().getServiceInfo().packageName = "com.example.other";
        assertFalse(KMpromo.isCurrentLiveWallpaper(mApp));
        assertNotNull(WallpaperManager.getInstance(mApp).getWallpaperInfo());
    }
}
