/*
 * Started by a tap on the rate-us notification; it opens the rating page and finishes at once
 * without a layout.
 */
package com.garmelio.watchfaces.windmillwatchface;

import android.app.Activity;
import android.os.Bundle;

public class KMpromoNotification extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KMpromo.PromoRateApp(this);
        finish();
    }
}
