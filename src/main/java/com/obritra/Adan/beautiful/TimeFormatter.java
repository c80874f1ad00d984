/*
 * Turns a millisecond play position into a clock string for the time labels, dropping any leftover
 * milliseconds.
 */
package com.obritra.Adan.beautiful;

import java.util.Locale;

/**
 * Formats a play time for the time labels.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    static String format(int ms) {
        // Integer division truncates. Example: 3725000 ms is 3725 s, which shows as 1:02:05, and
        // 65999 ms shows as 1:05.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
