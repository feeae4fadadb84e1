/*
 * Builds square-wave samples by hand and checks that SyncUARTDemodulator turns them into bytes. At
 * 8000 Hz a one is a full 1000 Hz cycle and a zero a 2000 Hz cycle, framed as 1-8-1 UART. Bits
 * queue in _samples, and decode passes them through one processSamplesSync call after start and
 * returns at most eight decoded bytes.
 */
package com.box.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SyncUARTDemodulatorTest {
    private final List<Short> _samples = new ArrayList<Short>();

    /** One cycle, low half first: 8 samples at 8000 Hz for a one, 4 for a zero. */
    private void bit(boolean one) {
        for (int i = 0, n = one ? 8 : 4; i < n; i++)
            _samples.add((short) (i < n / 2 ? -1000 : 1000));
    }

    /**
     * Sends the start zero, then the lowest bits first; there is no stop bit, so callers add a one
     * after it.
     */
    private void frame(int b, int bits) {
        bit(false);
        for (int i = 0; i < bits; i++)
            bit(((b >> i) & 1) == 1);
    }

    private short[] decode() {
        SyncUARTDemodulator demodulator = new SyncUARTDemodulator(1000, 2000, 8000, 1, 8, 1, SyncUARTDemodulator.Mode.LOW_MODE, null);
        demodulator.start();
        short[] samples = new short[_samples.size()];
        for (int i = 0; i < samples.length; i++)
            samples[i] = _samples.get(i);
        demodulator.processSamplesSync(samples, 0, samples.length);
        short[] data = new short[8];
        return java.util.Arrays.copyOf(data, demodulator.getData(data, 0, data.length));
    }

    @Test
    public void readsOnesAndZerosByCycleLength() {
        // The leading ones are idle line before the first start bit.
        for (int i = 0; i < 3; i++)
            bit(true);
        frame(0x5A, 8);
        bit(true);
        frame('K', 8);
        bit(true);
        bit(true);
        assertArrayEquals(new short[]{0x5A, 'K'}, decode());
    }

    @Test
    public void aLongHalfCycleReadsAsIdleOnes() {
        // The long high half ends 'A' after three bits, the last of which it turns into a one.
        bit(true);
        // 'A' is 0x41, so its three lowest bits are 1, 0, 0. They are received as 1, 0, 1, and
        // five idle ones follow, which reads as 11111101, 0xFD.
        frame('A', 3);
        for (int i = 0; i < 200; i++)
            _samples.add((short) 1000);
        frame('B', 8);
        bit(true);
        bit(true);
        assertArrayEquals(new short[]{0xFD, 'B'}, decode());
    }

    @Test
    public void shiftSyncFindsTheRealStartAfterABrokenFrame() {
        // processBit returns the byte once a whole frame has been seen, and a negative value
        // otherwise.
        UARTShiftSync sync = new UARTShiftSync(1, 8, 1);
        List<Short> bytes = new ArrayList<Short>();
        // The start bit at index 1 begins a frame whose stop slot is 0, so no byte comes from it.
        // The sync then finds the start at index 5, whose next eight bits, lowest first, are
        // 0,1,0,0,0,0,1,0, which is 'B', and the stop 1 comes last.
        boolean[] bits = {true, false, true, true, true, false, false, true, false, false, false, false, true, false, true};
        for (boolean bit : bits) {
            short b = sync.processBit(bit);
            if (b >= 0)
                bytes.add(b);
        }
        assertEquals(List.of((short) 'B'), bytes);
    }
}
