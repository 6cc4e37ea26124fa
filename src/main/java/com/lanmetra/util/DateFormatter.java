/*
 * Turns dates, millisecond times and playback speeds into display strings, and hashes a string to
 * a hex digest. The methods are static and independent. formatRemaining reuses formatTime for its
 * unabbreviated case, and formatTime returns a fixed placeholder for negative input instead of a
 * formatted value.
 */
package com.lanmetra.util;

import android.text.format.DateUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates, playback times, remaining durations and playback speed.
 */
public class DateFormatter {

    private static final String EMPTY_TIME = "--:--";

    public static String format(Date date, boolean shortFormat) {
        if (date == null) {
            return null;
        }
        // shortFormat picks a medium date with no time; otherwise it is a long date with a short
        // time. Both use the default locale.
        DateFormat dateFormat = shortFormat
                ? DateFormat.getDateInstance(DateFormat.MEDIUM)
                : DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        return dateFormat.format(date);
    }

    public static String formatTime(int milliseconds, boolean elapsed) {
        if (milliseconds < 0) {
            return EMPTY_TIME;
        }
        // Integer division drops the sub-second part, so 59999 ms shows as 0:59. When elapsed is
        // false the result gets a leading minus, as in -0:59.
        String time = DateUtils.formatElapsedTime(milliseconds / 1000);
        return elapsed ? time : "-" + time;
    }

    public static String formatTime(long milliseconds, int roundingMillis) {
        if (milliseconds < 0) {
            return EMPTY_TIME;
        }
        // roundingMillis is added before truncating to whole seconds: with 500, an input of 1500
        // ms becomes 2000 / 1000 = 2 seconds rather than 1.
        return DateUtils.formatElapsedTime((milliseconds + roundingMillis) / 1000);
    }

    public static String formatRemaining(int milliseconds, boolean abbreviated) {
        if (!abbreviated) {
            return formatTime(milliseconds, true);
        }
        // Negative input is clamped to zero. 3,900,000 ms is 65 minutes and gives "1 hr 5 min";
        // 45,000 ms is 0 minutes and falls through to "45 sec".
        int minutes = Math.max(milliseconds, 0) / 60000;
        if (minutes >= 60) {
            return String.format(Locale.getDefault(), "%d hr %d min", minutes / 60, minutes % 60);
        }
        if (minutes > 0) {
            return String.format(Locale.getDefault(), "%d min", minutes);
        }
        return String.format(Locale.getDefault(), "%d sec", Math.max(milliseconds, 0) / 1000);
    }

    public static String formatSpeed(float speed) {
        // Shows at most two decimals and drops trailing zeros: 1.5 gives "1.5x" and 2.0 gives
        // "2x".
        return new DecimalFormat("0.##").format(speed) + "x";
    }

    public static String hashString(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as a positive number, and %032x pads with leading zeros,
            // so the 16-byte MD5 always prints as 32 hex digits.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            // Used if MD5 is missing: a shorter hex form of String.hashCode, which is not a
            // cryptographic digest.
            return Integer.toHexString(value.hashCode());
        }
    }
}
