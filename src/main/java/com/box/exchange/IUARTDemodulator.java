/*
 * Declares a UART receiver that is started, stopped and reset, takes a sample filter, consumes PCM
 * samples and returns decoded data and statistics.
 */
package com.box.exchange;

/**
 * UART receiver of 16bit PCM samples.
 *
 */
public interface IUARTDemodulator {

    void start();
    void stop();

    void reset();
    void setFilter(ISampleFilter value);

    int processSamples(short[] data, int offset, int length);
    int processSamplesSync(short[] data, int offset, int length);

    int getData(short[] data, int offset, int length);
    BoxExchangeStatistics getStatistics();
}
