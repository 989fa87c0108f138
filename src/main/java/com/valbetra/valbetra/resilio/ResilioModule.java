package com.valbetra.valbetra.resilio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds heartbeats in the red average of the lit, covered lens and shows the heart rate and the
 * HRV (RMSSD). Each beat darkens the red for a moment: a beat is a fall of red from at or above
 * the mean of the last 30 red values to below it.
 */
public class ResilioModule {
    private static final int MEAN_WINDOW = 30;
    private static final long MIN_BEAT_INTERVAL = 300;
    private final TextView resultView;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final double[] reds = new double[MEAN_WINDOW];
    private int redCount;
    private double previousRed;
    private long lastBeatTime = -1;
    private final List<Long> intervals = new ArrayList<>();

    public ResilioModule(TextView resultView) {
        this.resultView = resultView;
    }

    public void resilioCalculate(double r, double g, double b) {
        long now = SystemClock.uptimeMillis();
        reds[redCount++ % MEAN_WINDOW] = r;
        double mean = 0;
        for (double red : reds) {
            mean += red / MEAN_WINDOW;
        }
        // Beats are looked for once 30 red values exist.
        boolean beat = redCount >= MEAN_WINDOW && previousRed >= mean && r < mean;
        previousRed = r;
        if (!beat) {
            return;
        }
        if (lastBeatTime >= 0) {
            if (now - lastBeatTime < MIN_BEAT_INTERVAL) {
                return;
            }
            intervals.add(now - lastBeatTime);
        }
        lastBeatTime = now;
        if (intervals.size() < 2) {
            return;
        }
        double intervalSum = 0;
        double squaredDifferences = 0;
        for (int k = 0; k < intervals.size(); k++) {
            intervalSum += intervals.get(k);
            if (k > 0) {
                double difference = intervals.get(k) - intervals.get(k - 1);
                squaredDifferences += difference * difference;
            }
        }
        long heartRate = Math.round(60000 * intervals.size() / intervalSum);
        long hrv = Math.round(Math.sqrt(squaredDifferences / (intervals.size() - 1)));
        String text = "Heart rate: " + heartRate + " bpm\nHRV (RMSSD): " + hrv + " ms";
        uiHandler.post(() -> resultView.setText(text));
    }
}
