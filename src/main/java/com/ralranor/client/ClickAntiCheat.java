/*
 * Scores click timing for automated-looking patterns. recordClick stores gaps between successive
 * timestamps in a 48-slot ring buffer; analyze computes the mean, coefficient of variation,
 * bucketed entropy and GCD of those gaps plus the spread of recent means, then raises or lowers a
 * suspicion counter. analyze returns true only while that counter exceeds 6.
 */
package com.ralranor.client;

import java.util.HashMap;
import java.util.Map;

public final class ClickAntiCheat {

    private static final int SAMPLE_SIZE = 48;
    private static final int LONG_TERM_WINDOW = 12;

    private final long[] intervals = new long[SAMPLE_SIZE];
    /**
     * Counts every interval ever recorded and is never reset; analyze waits until it reaches 48,
     * which takes 49 clicks because the first only sets lastClick.
     */
    private int index = 0;
    private long lastClick = -1;

    private int suspicionLevel = 0;
    private final long[] meanHistory = new long[LONG_TERM_WINDOW];
    private int meanIndex = 0;

    public void recordClick(long nanoTime) {
        if (lastClick != -1) {
            long delta = nanoTime - lastClick;
            intervals[index++ % SAMPLE_SIZE] = delta;
        }
        lastClick = nanoTime;
    }

    public boolean analyze() {
        if (index < SAMPLE_SIZE) {
            return false;
        }

        double mean = 0;
        for (long interval : intervals) {
            mean += interval;
        }
        mean /= SAMPLE_SIZE;

        double variance = 0;
        for (long interval : intervals) {
            variance += Math.pow(interval - mean, 2);
        }
        variance /= SAMPLE_SIZE;
        double stdDev = Math.sqrt(variance);
        double cv = stdDev / mean;

        double entropy = calculateEntropy();

        long gcd = intervalGCD();

        // Each analyze call past warm-up appends one mean; the long-term check starts after 12
        // such calls.
        meanHistory[meanIndex++ % LONG_TERM_WINDOW] = (long) mean;
        boolean longTermStable = false;
        if (meanIndex >= LONG_TERM_WINDOW) {
            long avg = 0;
            for (long m : meanHistory) avg += m;
            avg /= LONG_TERM_WINDOW;

            long varianceLT = 0;
            for (long m : meanHistory)
                varianceLT += Math.pow(m - avg, 2);
            varianceLT /= LONG_TERM_WINDOW;
            // Variance below 50,000 means the last 12 means have a standard deviation under about
            // 224 units.
            longTermStable = varianceLT < 50_000L;
        }

        boolean fastClickFlag = cv < 0.085 && entropy < 2.1 && mean < 190_000_000;

        boolean slowMacroFlag = mean > 700_000_000 && longTermStable && gcd > 20_000_000L;

        boolean flagged = fastClickFlag || slowMacroFlag;

        if (flagged) {
            suspicionLevel++;
        } else {
            // Rises one per flagged call and falls one otherwise, floored at 0, so from zero seven
            // consecutive flagged calls are needed to return true.
            suspicionLevel = Math.max(0, suspicionLevel - 1);
        }

        if (suspicionLevel > 6) {
            return true;
        }

        return false;
    }

    private double calculateEntropy() {
        Map<Long, Integer> freq = new HashMap<>();
        for (long v : intervals) {
            // Gaps fall into 5,000,000-unit buckets; 48 gaps in one bucket give entropy 0, and an
            // even spread over four buckets gives 2 bits, below the 2.1 threshold.
            long bucket = v / 5_000_000L;
            freq.merge(bucket, 1, Integer::sum);
        }

        double entropy = 0;
        for (int count : freq.values()) {
            double p = (double) count / intervals.length;
            entropy -= p * (Math.log(p) / Math.log(2));
        }
        return entropy;
    }

    private long intervalGCD() {
        long g = intervals[0];
        for (int i = 1; i < intervals.length; i++) {
            g = gcd(g, intervals[i]);
        }
        return g;
    }

    private long gcd(long a, long b) {
        while (b != 0) {
            long t = b;
            b = a % b;
            a = t;
        }
        return Math.abs(a);
    }

    public int getSuspicionLevel() {
        return suspicionLevel;
    }
}
