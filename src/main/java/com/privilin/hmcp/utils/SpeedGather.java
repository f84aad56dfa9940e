package com.privilin.hmcp.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The speed samples of one speed test, in KB/s, and their statistics.
 */
public class SpeedGather {
    private final List<Float> speeds = new ArrayList<>();

    public synchronized void add(float speed) {
        speeds.add(speed);
    }

    public synchronized String getListString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < speeds.size(); i++) {
            if (i > 0) sb.append(';');
            sb.append(speeds.get(i));
        }
        return sb.toString();
    }

    /** Standard deviation of the samples around the given mean. */
    public synchronized float myStd(float mean) {
        if (speeds.isEmpty()) return 0;
        double sum = 0;
        for (float s : speeds) sum += (s - mean) * (s - mean);
        return (float) Math.sqrt(sum / speeds.size());
    }

    /** The speed to go by: the mean less the spread, never below the slowest sample. */
    public synchronized float getSpeed(float mean, float std) {
        if (speeds.isEmpty()) return mean;
        return Math.max(mean - std, Collections.min(speeds));
    }

    public synchronized float getMedian() {
        return percentile(0.5f);
    }

    public synchronized float getQuarter() {
        return percentile(0.25f);
    }

    private float percentile(float p) {
        if (speeds.isEmpty()) return 0;
        List<Float> sorted = new ArrayList<>(speeds);
        Collections.sort(sorted);
        return sorted.get((int) ((sorted.size() - 1) * p));
    }
}
