package com.garmelio.watchfaces.lwp.sceneutils;

import java.util.Calendar;

/**
 * The local clock, and the angles of an analog clock's hands in degrees, clockwise from 12.
 */
public class KMAE_Time {
    public static int getCurrentSeconds() {
        return Calendar.getInstance().get(Calendar.SECOND);
    }

    public static int getCurrentMins() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int GetCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /** Six degrees a second. */
    public static float getCurrentSecondsInDegrees(int seconds) {
        return seconds / 60.f * 360.f;
    }

    /** Six degrees a whole minute. */
    public static float getCurrentMinsInDegrees(int mins) {
        return mins / 60.f * 360.f;
    }

    /**
     * Thirty degrees an hour, hours past 12 counted from 12, and the minutes add up to 30 more:
     * 15:30 gives 105, and 12:00 gives 360.
     */
    public static float getCurrentHoursInDegrees(int hour, int mins) {
        if (hour > 12) {
            hour -= 12;
        }
        return hour / 12.f * 360.f + mins / 60.f * 30.f;
    }
}
