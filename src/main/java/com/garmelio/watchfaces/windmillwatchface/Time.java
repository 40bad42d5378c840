/*
 * Keeps a Calendar snapshot and turns it into clock-hand angles in degrees, clockwise from twelve.
 * The getters read the last snapshot, so Update must run before each draw for the hands to move.
 */
package com.garmelio.watchfaces.windmillwatchface;

import android.os.SystemClock;

import java.util.Calendar;

public class Time {
    private Calendar mCurrentCalendar = Calendar.getInstance();

    Time() {
    }

    public void Update() {
        mCurrentCalendar = Calendar.getInstance();
    }

    public float GetCurrentHoursInDegrees(){

        double Hour = mCurrentCalendar.get(Calendar.HOUR_OF_DAY);
        double Min = mCurrentCalendar.get(Calendar.MINUTE);
        Min = Min/60.0f*30.0f;
        if (Hour > 12)
            Hour = Hour - 12.0f;
        // Example for 14:30: Hour becomes 2 and Min becomes 15, so 2 / 12 * 360 + 15 = 75 degrees.
        Hour = Hour / 12.0f * 360.0f + Min;
        return (float) Hour;

    }

    public float GetCurrentMinsInDegrees(){
        return (float) (mCurrentCalendar.get(Calendar.MINUTE) / 60.0 * 360.0);
    }

    public float GetCurrentSecondsInDegrees(){
        return (float) (mCurrentCalendar.get(Calendar.SECOND) / 60.0 * 360.0);
    }

    public static long GetCurrentTime(){
        return SystemClock.elapsedRealtime();
    }

    public static long GetSystemCurrentTime(){
        return System.currentTimeMillis();
    }

}
