/*
 * Squares input into two levels with a dead band: a sample within _threshold of the last accepted
 * sample is replaced by it, otherwise it becomes the new reference. Non-negative values give the
 * high level.
 */
package com.box.exchange;

public class SimpleAmplifier implements  ISampleFilter{

    private short _prevValue = 0;
    /**
     * 32767*0.33333 truncates to 10922, so outputs are +10922 and -10922; inverted swaps them.
     */
    private short _maxValue = (short) (Short.MAX_VALUE * 0.33333);
    private short _minValue = (short) -_maxValue;
    private int _threshold;

    public SimpleAmplifier(short threshold, boolean inverted)
    {
        _prevValue = 0;
        _threshold = threshold;

        if( inverted) {
            _minValue = _maxValue;
            _maxValue = (short) -_minValue;
        }
        else
        {
            _minValue = (short) -_maxValue;
        }
    }

    @Override
    public void reset(){
        _prevValue = 0;
    }

    @Override
    public short processSample(short sample){
        int diff = sample - _prevValue;

        if( diff < _threshold && diff > -_threshold)
        {
            sample = _prevValue;
        }
        else if( sample != _prevValue)
        {
             _prevValue = sample ;
        }
        // E.g. threshold 100, previous 50: input -30 differs by 80, so 50 is held and +10922 comes
        // out.
        return sample >= 0 ? _maxValue : _minValue;
    }

    @Override
    public int processSamples(short[] samples, int offset, int length) {
        int len = offset + length;
        for( int i = offset; i < len; ++i)
        {
            short sample = samples[i];
            if( Math.abs(sample - _prevValue) < _threshold)
            {
                sample = _prevValue;
            }
            else
            {
                _prevValue = sample;
            }
            samples[i] = (short)(sample >= 0 ? _maxValue : _minValue);
        }
        return length;
    }


}
