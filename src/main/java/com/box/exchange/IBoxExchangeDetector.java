/*
 * Declares a detector that starts and stops, reports Idle, Detecting or Detected, sizes input and
 * output buffers from a minimum, and exposes a UART modulator and demodulator.
 */
package com.box.exchange;

public interface IBoxExchangeDetector {

    public enum Status
    {
        Idle,
        Detecting,
        Detected;
    };

    public void start();
    public void stop();

    public int getOuputBufferSizeInShort(int minBufferSizeInShort);
    public int getInputBufferSizeInShort(int minBufferSizeInShort);
    public int putInput(short[] data, int offset, int length);
    public int getOutput(short[] data, int offset, int length);
    public Status getStatus();
    public IUARTModulator getModulator();
    public IUARTDemodulator getDemodulator();


}
