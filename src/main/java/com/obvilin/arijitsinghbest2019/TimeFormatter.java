/*
 * Turns a millisecond duration into a clock-style string with Locale.US digits; the hour field
 * appears only from one hour on.
 */
package com.obvilin.arijitsinghbest2019;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. 5000 gives "0:05", 3723000 gives
     * "1:02:03".
     */
    public static String format(int msec) {
        // Integer division drops the remainder, so 5999 ms shows as "0:05".
        int totalSeconds = msec / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
