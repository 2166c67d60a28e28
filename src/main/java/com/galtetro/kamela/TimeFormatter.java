/*
 * Turns milliseconds into minutes and seconds; negative input shows as 0:00, and 3600000 gives
 * 60:00.
 */
package com.galtetro.kamela;

import java.util.Locale;

public class TimeFormatter {
    /**
     * Formats milliseconds as "m:ss". For example, 75000 gives "1:15".
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
