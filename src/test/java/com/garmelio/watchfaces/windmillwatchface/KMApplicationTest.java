/*
 * Checks the application's start and its analytics. YandexMetrica writes each event to the Android
 * log under its own tag, so analytics reads the events back from Robolectric's log. Data items
 * from the watch reach onDataChanged as hand-built events and buffers. Private fields are read
 * through MillAndPondWatchFaceServiceTest.get, and setCurrentWallpaper is shared with KMpromoTest.
 */
package com.garmelio.watchfaces.windmillwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KMApplicationTest {
    private final KMApplication mApp = (KMApplication) RuntimeEnvironment.getApplication();

    static List<String> analytics() {
        List<String> lines = new ArrayList<String>();
        // Only messages under the YandexMetrica tag count, in the order they were logged;
        // ShadowLog.clear empties them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YandexMetrica")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Makes this watch face the current wallpaper. */
    static void setCurrentWallpaper() throws Exception {
        // setWallpaperComponent needs the SET_WALLPAPER_COMPONENT permission, so the permission is
        // granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setWallpaperComponent(
                new ComponentName(RuntimeEnvironment.getApplication(), MillAndPondWatchFaceService.class));
    }

    @Test
    public void startActivatesAnalyticsReportsAndConnects() throws Exception {
        // Robolectric created the application before this method ran, so its activation line and
        // onCreate event are already logged, with the flag false while no wallpaper is set.
        assertEquals(List.of("activated", "event: AppCompanion onCreate {is_current_user_lwp=false}"), analytics());
        GoogleApiClient client = MillAndPondWatchFaceServiceTest.get(mApp, "mGoogleApiClient");
        assertTrue(client.isConnecting());

        setCurrentWallpaper();
        // Clearing the log and calling onCreate again repeats the start with this face as
        // wallpaper; index 0 then holds the activation line again, so the event is at index 1.
        ShadowLog.clear();
        mApp.onCreate();
        assertEquals("event: AppCompanion onCreate {is_current_user_lwp=true}", analytics().get(1));
    }

    @Test
    public void reportingAddsTheWallpaperFlag() {
        ShadowLog.clear();
        KMAnalyticsHelper.sendEvent(mApp, "A", "key", "value");
        KMAnalyticsHelper.sendEvent(mApp, "B");
        // Attributes are printed from a TreeMap, so they come out sorted by key:
        // is_current_user_lwp comes before key.
        assertEquals(List.of("event: A {is_current_user_lwp=false, key=value}",
                "event: B {is_current_user_lwp=false}"), analytics());
    }

    @Test
    public void changedWatchEventsReachTheAnalytics() {
        ShadowLog.clear();
        // Only the changed item on /KMApplication2/events is reported. Its name goes out without
        // attributes, followed by one event with the device's manufacturer and model and one with
        // the joined device list; the deleted item and the other path add nothing.
        mApp.onDataChanged(buffer(
                event(DataEvent.TYPE_CHANGED, "/KMApplication2/events", "wearable onAmbientModeChanged"),
                event(DataEvent.TYPE_DELETED, "/KMApplication2/events", "deleted"),
                event(DataEvent.TYPE_CHANGED, "/other", "elsewhere")));
        assertEquals(List.of("event: wearable onAmbientModeChanged",
                "event: Wear device {Manufacturer=Maker, Model=Watch 1}",
                "event: Wear devices {Devices=Maker Watch 1}"), analytics());
    }

    /** An event as KMApplication.sendEvent builds its item. */
    private static DataEvent event(int type, String path, String name) {
        // asPutDataRequest serialises the data map, and the DataItem below hands back those same
        // bytes and URI, so the application parses this item as it would a real one.
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putString("com.garmelio.watchfaces.windmillwatchface.onCreate", name);
        request.getDataMap().putString("com.garmelio.watchfaces.windmillwatchface.MODEL", "Watch 1");
        request.getDataMap().putString("com.garmelio.watchfaces.windmillwatchface.MANUFACTURER", "Maker");
        request.getDataMap().putLong("com.garmelio.watchfaces.windmillwatchface.SENT", 1);
        PutDataRequest put = request.asPutDataRequest();
        DataItem item = new DataItem() {
            public Uri getUri() { return put.getUri(); }
            public byte[] getData() { return put.getData(); }
            public DataItem setData(byte[] data) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        return new DataEvent() {
            public DataItem getDataItem() { return item; }
            public int getType() { return type; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
    }

    private static DataEventBuffer buffer(DataEvent... events) {
        // An empty DataHolder satisfies the constructor, and overriding iterator makes a for-each
        // over the buffer yield exactly the given events.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return List.of(events).iterator();
            }
        };
    }
}
