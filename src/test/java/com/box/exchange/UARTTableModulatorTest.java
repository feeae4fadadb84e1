/*
 * Checks UARTTableModulator's interleaved stereo output: channel 0 carries a tone for a short time
 * after start, and channel 1 carries UART levels. Output is produced only in whole symbols of 100
 * shorts, one symbol per queued byte or per idle slot.
 */
package com.box.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UARTTableModulatorTest {
    /**
     * The level channel 1 holds when no byte is being sent.
     */
    static final short IDLE = -32218;

    /** 44100 Hz at 9600 baud and 10 bits gives 50 frames, 100 shorts, a symbol; 1 ms of tone is 88 shorts. */
    private final UARTTableModulator _modulator = new UARTTableModulator(44100, 2940, 9600, 1, 8, 1, 1);

    @Test
    public void fillsWholeSymbolsWithTheToneThenSilence() {
        assertEquals(100, _modulator.getSamplesPerSymbol());
        short[] data = new short[250];
        // 250 shorts fit only two whole symbols, so 200 are filled.
        assertEquals(200, _modulator.fillChannelsData(data, 0, 250));
        boolean high = false, low = false;
        for (int i = 0; i < 100; i += 2) {
            high |= data[i] == Short.MAX_VALUE;
            low |= data[i] == Short.MIN_VALUE;
            assertEquals(IDLE, data[i + 1]);
            // The 88-short tone is over by the second symbol, so channel 0 is silent there.
            assertEquals(0, data[i + 100]);
            assertEquals(IDLE, data[i + 101]);
        }
        assertTrue(high && low);
    }

    @Test
    public void sendsLevelZeroForMinusOneAndIdleOutOfRange() {
        // This first fill uses up the tone, so later symbols start with channel 0 quiet.
        _modulator.fillChannelsData(new short[100], 0, 100);
        // Offset 1 and count 2 queue -1 and 256 and skip the 7.
        assertEquals(2, _modulator.writeData(new short[]{7, -1, 256}, 1, 2));
        short[] data = new short[300];
        assertEquals(300, _modulator.fillChannelsData(data, 0, 300));
        for (int i = 0; i < 100; i += 2) {
            // -1 makes the whole first symbol zero on both channels, while 256, out of byte range,
            // leaves channel 1 idle, just like the empty third symbol.
            assertEquals(0, data[i]);
            assertEquals(0, data[i + 1]);
            assertEquals(IDLE, data[i + 101]);
            assertEquals(IDLE, data[i + 201]);
        }
    }
}
