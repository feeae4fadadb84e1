/*
 * Declares a resettable filter over 16-bit samples, one sample or an array range.
 */
package com.box.exchange;

public interface ISampleFilter {


    /**
     * Resets state of filter.
     */
    public void reset();

    public short processSample(short sample);
    public int processSamples(short[] samples, int offset, int length);

}
