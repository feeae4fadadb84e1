/*
 * High-pass filter for 16-bit samples. A one-pole low-pass tracks the slow part of the signal, and
 * each output is the input minus that estimate, clamped to the short range.
 */
package com.box.exchange;

public class ExponentialMovingAverage implements ISampleFilter {
    private float _alpha = 0.0f, _alphaDop = 0.0f;
    private float _prevValue = 0;

    public ExponentialMovingAverage(float sampleRateInHz, float cutoffFreqInHz) {
        // alpha = exp(−2π·fc/fs); fc 100 Hz at fs 44100 Hz gives about 0.9859, so each sample
        // moves the estimate about 1.4% of the way to the input.
        _alpha = (float)Math.exp(-cutoffFreqInHz / sampleRateInHz * 2.0f * Math.PI);
        _alphaDop = (float)(1.0 - _alpha);
    }

    @Override
    public void reset() {
        _prevValue = 0f;
    }

    @Override
    public short processSample(short sample) {
        _prevValue = _alphaDop * (float)sample + _alpha * _prevValue;
        float value = (float)sample - _prevValue;

        // The difference can pass ±32767 when the input swings across the full range, so it is
        // clamped before the cast.
        if (value > 32767f)
            value = 32767f;
        else if (value < -32768f)
            value = -32768f;

        return (short)value;
    }

    @Override
    public int processSamples(short[] samples, int offset, int length) {
        for (int i = offset, count = offset + length; i < count; i++) {
            short sample = samples[i];
            _prevValue = _alphaDop * (float) sample + _alpha * _prevValue;
            float value = (float) sample - _prevValue;

            if (value > 32767f)
                value = 32767f;
            else if (value < -32768f)
                value = -32768f;

            // Results overwrite the input array in place.
            samples[i] = (short) value;
        }
        return length;
    }
}
