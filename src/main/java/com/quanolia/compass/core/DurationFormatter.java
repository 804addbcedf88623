/*
 * Formats a millisecond count as hours, minutes and seconds, each padded with a leading zero to at
 * least two digits.
 */
package com.quanolia.compass.core;

public class DurationFormatter {

    public static String formatDuration(long millis) {
        StringBuilder sb = new StringBuilder();

        // Only whole seconds are kept, so 3723000 ms gives 3723 s, which splits into 1 h, 2 m and
        // 3 s and prints as "01h 02m 03s".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;

        if (hours < 10)
            sb.append("0");
        sb.append(hours);
        sb.append("h ");

        if (minutes < 10)
            sb.append("0");
        sb.append(minutes);
        sb.append("m ");

        if (seconds < 10)
            sb.append("0");
        sb.append(seconds);
        sb.append("s");

        return sb.toString();
    }
}
