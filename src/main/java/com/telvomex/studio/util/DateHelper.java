/*
 * Formats a duration in seconds as a zero-padded clock string, dropping leading hour and minute
 * fields when they are zero.
 */
package com.telvomex.studio.util;

public class DateHelper {
    /**
     * Example: 3725 gives 1 hour, remainder 125, 2 minutes, 5 seconds, so 01:02:05; 65 gives
     * 01:05; 5 gives 00:05.
     */
    public static String secondsToConventionalLength(long seconds) {
        int hours = (int)(seconds / 3600);
        seconds -= (3600 * hours);
        int minutes = (int)(seconds / 60);
        seconds -= (60 * minutes);

        String retval;

        if (hours > 0)
            retval = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        else if (minutes > 0)
            retval = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        else
            retval = "00:" + String.format("%02d", seconds);

        return retval;
    }

    /**
     * Widens to long so both overloads share one formatter.
     */
    public static String secondsToConventionalLength(int seconds) {
        return secondsToConventionalLength((long)seconds);
    }
}
