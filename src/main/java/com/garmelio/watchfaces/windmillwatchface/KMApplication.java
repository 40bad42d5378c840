/*
 * Application subclass that starts analytics and a Wearable data-layer connection when the process
 * starts. The same class writes events as data items at one fixed path through sendEvent. Once the
 * client connects, it listens for changed items at that path and forwards each to analytics with
 * the sending device's model and manufacturer. Both directions go through mGoogleApiClient, which
 * onCreate builds and connectToWearableEvents may replace. The listener is registered only in
 * onConnected, so nothing is received until a connection succeeds.
 */
package com.garmelio.watchfaces.windmillwatchface;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

public class KMApplication extends Application implements
        DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Keys inside the event data map; sendEvent writes them and onDataChanged reads them, so both
     * must use the same strings.
     */
    private static final String EVENT_KEY= "com.garmelio.watchfaces.windmillwatchface.onCreate";
    private static final String EVENT_KEY_MANUFACTURER= "com.garmelio.watchfaces.windmillwatchface.MANUFACTURER";
    private static final String EVENT_KEY_MODEL= "com.garmelio.watchfaces.windmillwatchface.MODEL";
    private static final String EVENT_KEY_SENT = "com.garmelio.watchfaces.windmillwatchface.SENT";
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // initAPP must come before the first report, so it runs before the start-up event.
        KMAnalyticsHelper.initAPP(this);
        KMAnalyticsHelper.sendEvent(this, "AppCompanion onCreate");

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // connect is asynchronous; onConnected or onConnectionFailed is called later.
        mGoogleApiClient.connect();
    }

    /**
     * Any client that is not yet connected, including one still connecting, is disconnected and
     * replaced by a new client.
     */
    public void connectToWearableEvents() {
        if(!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            mGoogleApiClient.connect();
            Log.d("KM", "Wearable.DataApi.connect");
        } else {
            Log.d("KM", "Wearable.DataApi.connected");
        }
    }

    /**
     * Puts the event on the data layer for the phone's onDataChanged. The data layer hands on only
     * items that changed, so each item also carries the time it was sent.
     */
    public void sendEvent(String event) {
        // This path must match the one compared in onDataChanged, or received items are skipped.
        PutDataMapRequest request = PutDataMapRequest.create("/KMApplication2/events");
        DataMap dataMap = request.getDataMap();
        dataMap.putString(EVENT_KEY, event);
        dataMap.putString(EVENT_KEY_MODEL, Build.MODEL);
        dataMap.putString(EVENT_KEY_MANUFACTURER, Build.MANUFACTURER);
        // nanoTime only makes successive maps differ; it is not a wall-clock time, and
        // onDataChanged does not read it.
        dataMap.putLong(EVENT_KEY_SENT, System.nanoTime());
        Wearable.DataApi.putDataItem(mGoogleApiClient, request.asPutDataRequest());
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The listener is registered against the current client; a client that
        // connectToWearableEvents builds gets its own registration when it connects.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        Log.d("KM", "Wearable.DataApi.onConnected");

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("KM", "Wearable.DataApi.onConnectionSuspended");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        Log.d("KM", "Wearable.DataApi.onDataChanged");

        for (DataEvent event : dataEventBuffer) {

            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                // Items at any other path on the data layer are skipped.
                if(item.getUri().getPath().compareTo("/KMApplication2/events") == 0) {
                    DataMapItem dataItem = DataMapItem.fromDataItem(item);
                    DataMap dataMap = dataItem.getDataMap();
                    // Each item yields three reports: the event name alone, "Wear device" with
                    // model and manufacturer as separate attributes, and "Wear devices" with both
                    // joined by a space, so manufacturer A and model B give "A B".
                    YandexMetrica.reportEvent(dataMap.getString(EVENT_KEY));

                    Map<String, Object> eventAttributes = new HashMap<String, Object>();
                    eventAttributes.put("Model", dataMap.getString(EVENT_KEY_MODEL));
                    eventAttributes.put("Manufacturer", dataMap.getString(EVENT_KEY_MANUFACTURER));
                    YandexMetrica.reportEvent("Wear device", eventAttributes);

                    Map<String, Object> devicesAttributes = new HashMap<String, Object>();

                    devicesAttributes.put("Devices", dataMap.getString(EVENT_KEY_MANUFACTURER) + " " + dataMap.getString(EVENT_KEY_MODEL));
                    YandexMetrica.reportEvent("Wear devices", devicesAttributes);

                    Log.d("KM", "Wearable.DataApi" + dataMap.getString(EVENT_KEY));
                }


            } else if(event.getType() == DataEvent.TYPE_DELETED) {
            }
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
