package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Text for play times and download sizes. */
public final class FormatUtils {
    private FormatUtils() {
    }

    /** A time in milliseconds as "m:ss", e.g. 0 gives "0:00" and 75000 gives "1:15". */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A duration in seconds as "m:ss". */
    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000);
    }

    /** Fills the format's %1$s and %2$s with the downloaded and the total size. */
    public static String formatProgress(Context context, long bytesSoFar, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytesSoFar),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills the format's %1$s with the downloaded size. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** A byte count in KiB, so that sizes up to 2 TiB fit a ProgressBar's int range. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes >> 10);
    }
}
