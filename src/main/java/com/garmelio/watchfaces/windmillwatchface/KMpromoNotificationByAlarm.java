/*
 * Started by the alarm from KMpromo.showNotifyByAlarm; it posts the rate-us notification and
 * finishes at once.
 */
package com.garmelio.watchfaces.windmillwatchface;

import android.app.Activity;
import android.os.Bundle;

public class KMpromoNotificationByAlarm extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KMpromo.showPromoNotification(this);
        finish();
    }
}
