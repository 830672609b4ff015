/*
 * Pure integer formatting. Negative input counts as zero, and any leftover part of a second is
 * dropped.
 */
package net.mivorio.dev524178.app498884;

import java.util.Locale;

/**
 * Formats a playback position or length in milliseconds as "m:ss", or "h:mm:ss" from one hour.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        // For example, 3723500 ms gives 3723 s, which is 1 h, 2 min and 3 s, so "1:02:03".
        // Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return (hours > 0)
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
