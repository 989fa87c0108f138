/*
 * Feeds ResilioModule made-up red series on Robolectric's main-looper clock and checks the heart
 * rate and RMSSD it shows.
 */
package com.valbetra.valbetra.resilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.PhoneRun;

@RunWith(RobolectricTestRunner.class)
public class ResilioModuleTest {
    private static final Pattern RESULT = Pattern.compile("Heart rate: (\\d+) bpm\nHRV \\(RMSSD\\): (\\d+) ms");

    /**
     * Idles the paused main looper up to an absolute uptime, so SystemClock.uptimeMillis inside
     * the module reads that sample's time.
     */
    private static void waitUntil(long uptime) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    @Test
    public void pulseAt75BeatsAMinuteShowsOnTheScreen() {
        String screen;
        android.app.Activity activity = PhoneRun.start(true).get();
        long start = SystemClock.uptimeMillis();
        for (int call = 0; call < 300; call++) {
            waitUntil(start + call * 1000L / 30);
            // 1.25 cycles a second is 75 a minute, a period of exactly 24 samples, so beats come
            // evenly and RMSSD stays near 0.
            double red = 0.8 - 0.05 * Math.sin(2 * Math.PI * 1.25 * call / 30);
            ResilioModuleHolder.module.resilioCalculate(red, 0.2, 0.2);
        }
        shadowOf(Looper.getMainLooper()).idle();
        screen = PhoneRun.screenText(activity);
        Matcher result = RESULT.matcher(screen);
        assertTrue(screen, result.matches());
        assertEquals(75, Integer.parseInt(result.group(1)), 1);
        assertTrue(screen, Integer.parseInt(result.group(2)) <= 2);
    }

    @Test
    public void flatRedShowsNothingAndBeatsCloserThan300msAreIgnored() {
        TextView screen = new TextView(RuntimeEnvironment.getApplication());
        ResilioModule module = new ResilioModule(screen);
        long start = SystemClock.uptimeMillis();
        // Red is flat for 3 s, then dips once per beat, 750 and 850 ms apart by turns, and again
        // 200 ms after each beat. Samples come every 50 ms.
        List<Long> beats = new ArrayList<>();
        // Gaps alternate 750, 850, 750, ... between the nine beats.
        for (long beat = start + 3000; beats.size() < 9; beat += beats.size() % 2 == 1 ? 750 : 850) {
            beats.add(beat);
        }
        for (long time = start; time <= beats.get(8); time += 50) {
            waitUntil(time);
            // The second dip falls 200 ms after a beat, inside the 300 ms limit, so it is skipped
            // and lastBeatTime stays.
            boolean dip = beats.contains(time) || beats.contains(time - 200);
            module.resilioCalculate(dip ? 0.7 : 0.8, 0.2, 0.2);
            shadowOf(Looper.getMainLooper()).idle();
            // Before the third beat there is at most one interval, and two are needed.
            if (time < beats.get(2)) {
                assertEquals("", screen.getText().toString());
            }
        }
        // Eight intervals sum to 4 x 1600 = 6400 ms, so 60000 x 8 / 6400 = 75 bpm; the seven
        // differences are each ±100, so RMSSD = sqrt(7 x 10000 / 7) = 100.
        assertEquals("Heart rate: 75 bpm\nHRV (RMSSD): 100 ms", screen.getText().toString());
    }
}
