/*
 * Chains two ISampleFilters, passing each sample through the right filter and then the left. Batch
 * processing runs the left filter only when the right one handled all length samples, otherwise
 * returning the right filter's count; reset clears both.
 */
package com.box.exchange;

public class SampleFilterCombinator implements ISampleFilter{

    private ISampleFilter _filterLeft;
    private ISampleFilter _filterRight;

    public SampleFilterCombinator(ISampleFilter filterLeft, ISampleFilter filterRight){
        _filterLeft = filterLeft;_filterRight = filterRight;
    }

    @Override
    public void reset() {
        _filterLeft.reset(); _filterRight.reset();
    }

    @Override
    public short processSample(short sample) {
        return _filterLeft.processSample(_filterRight.processSample(sample));
    }

    @Override
    public int processSamples(short[] samples, int offset, int length) {
        int res = _filterRight.processSamples(samples, offset, length);
        if( res == length) res = _filterLeft.processSamples(samples, offset, length);
        return res;
    }
}
