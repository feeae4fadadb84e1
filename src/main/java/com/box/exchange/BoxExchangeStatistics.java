/*
 * Carries four counters of received audio: samples, bytes, and bits equal to one and to zero. The
 * values are fixed at construction and exposed through read-only getters.
 */
package com.box.exchange;

public class BoxExchangeStatistics {
    private long _samplesCounter = 0; //Количество сэмплов
    private long _bytesCounter = 0; //Количество принятых байт
    private long _oneBitsCounter = 0; //Количество принятых битов равных единице
    private long _zeroBitsCounter = 0; //Количество принятых битов равных нулю

    /**
     * The counters are stored as given; nothing checks that bit and byte totals agree.
     */
    public BoxExchangeStatistics(long samplesCounter, long bytesCounter, long oneBitsCounter, long zeroBitsCounter) {
        _samplesCounter = samplesCounter;
        _bytesCounter = bytesCounter;
        _oneBitsCounter = oneBitsCounter;
        _zeroBitsCounter = zeroBitsCounter;
    }

    public long getSamplesCounter() {
        return _samplesCounter;
    }

    public long getBytesCounter() {
        return _bytesCounter;
    }

    public long getOneBitsCounter() {
        return _oneBitsCounter;
    }

    public long getZeroBitsCounter() {
        return _zeroBitsCounter;
    }
}
