/*
 * Declares a package-private UART transmitter that turns data into PCM samples.
 */
package com.box.exchange;

interface IUARTModulator {

    int getSamplesPerSymbol();

    int writeData(short[] data, int offset, int length);
    int fillChannelsData(short[] data, int offset, int length);

}
