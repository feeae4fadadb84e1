/*
 * Tests the sample filters. SimpleAmplifier turns samples into two fixed levels,
 * ExponentialMovingAverage takes out the running mean, and SampleFilterCombinator chains two
 * filters. processSamples works in place on a range, and processSample works on one value.
 */
package com.box.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SampleFilterTest {
    /**
     * The two output levels of SimpleAmplifier, as the assertions expect them.
     */
    static final short HIGH = 10922;
    static final short LOW = -10922;

    @Test
    public void amplifierKeepsItsLevelWithinTheThresholdAndInverts() {
        short[] in = {50, -30, -200, -150, 0};
        short[] samples = in.clone();
        new SimpleAmplifier((short) 100, false).processSamples(samples, 0, samples.length);
        // -30 after 50 stays HIGH and -150 after -200 stays LOW, while 0 after -150 goes HIGH.
        assertArrayEquals(new short[]{HIGH, HIGH, LOW, LOW, HIGH}, samples);
        // A fresh inverted amplifier, fed one sample at a time, gives the opposite level at each
        // step.
        SimpleAmplifier inverted = new SimpleAmplifier((short) 100, true);
        for (int i = 0; i < in.length; i++)
            assertEquals(samples[i] == HIGH ? LOW : HIGH, inverted.processSample(in[i]));
    }

    @Test
    public void movingAverageTakesOutTheMeanAndClamps() {
        ExponentialMovingAverage filter = new ExponentialMovingAverage(8000, 100);
        short first = filter.processSample((short) 1000);
        assertEquals(924, first);
        short[] samples = new short[400];
        java.util.Arrays.fill(samples, (short) 1000);
        filter.processSamples(samples, 0, samples.length);
        // A steady 1000 is fully removed after 400 samples.
        assertEquals(0, samples[399]);
        java.util.Arrays.fill(samples, Short.MIN_VALUE);
        filter.processSamples(samples, 0, samples.length);
        // After a long run at the minimum the mean is far negative, so MAX_VALUE minus it would
        // overflow a short; the output is clamped to MAX_VALUE instead.
        assertEquals(Short.MAX_VALUE, filter.processSample(Short.MAX_VALUE));
        filter.reset();
        // reset returns the filter to its first state, so the first output repeats.
        assertEquals(first, filter.processSample((short) 1000));
    }

    @Test
    public void combinatorRunsTheRightFilterFirst() {
        short[] samples = {1000, 1000, 1000};
        // The moving average runs first, and its positive outputs lie above the amplifier's
        // threshold of 0, so every result is HIGH.
        new SampleFilterCombinator(new SimpleAmplifier((short) 0, false), new ExponentialMovingAverage(8000, 100))
                .processSamples(samples, 0, samples.length);
        assertArrayEquals(new short[]{HIGH, HIGH, HIGH}, samples);
    }
}
