/*
 * Static helpers that share two synchronized timestamps for rate limiting, plus builders for hex
 * and random-digit strings.
 */
package com.welbebex;

import android.os.SystemClock;

import java.security.SecureRandom;

public class UiUtils {
    private static final SecureRandom random = new SecureRandom();
    /**
     * -1 means never fired; both timestamps come from elapsedRealtime, which keeps counting
     * through deep sleep.
     */
    private static long lastIntervalTime = -1;
    private static long lastTriggerTime = -1;

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps negative bytes into 0–255, so -1 gives ff rather than a
            // sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * True when at least ms have passed since it last returned true (always on the first call).
     * A clock behind the last time also counts as elapsed.
     */
    public static synchronized boolean isIntervalElapsed(int ms) {
        long now = SystemClock.elapsedRealtime();
        // Example with ms=500: last 1000 and now 1400 returns false; now 1500 returns true and
        // stores 1500.
        if (lastIntervalTime >= 0 && now >= lastIntervalTime && now - lastIntervalTime < ms)
            return false;
        lastIntervalTime = now;
        return true;
    }

    /**
     * Debounce for buttons: true at most once a second.
     */
    public static synchronized boolean canTriggerNow() {
        long now = SystemClock.elapsedRealtime();
        if (lastTriggerTime >= 0 && now >= lastTriggerTime && now - lastTriggerTime < 1000)
            return false;
        lastTriggerTime = now;
        return true;
    }

    /**
     * Each of the n characters is an independent SecureRandom digit from 0 to 9; n ≤ 0 gives an
     * empty string.
     */
    public static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
