/*
 * Checks ValueRange stepping: next moves to the following value and returns false past the last
 * one, value reads the current value, and reset starts over.
 */
package com.box.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueRangeTest {
    @Test
    public void stepsToTheLastValueAndStartsAgainAfterReset() {
        // The expected values are 100, 300 and 400. Both counts in this test fit a step of the
        // second argument minus the first, capped at the third; for (0, 0.5, 2) that gives 0, 0.5,
        // 1, 1.5 and 2.
        ValueRange range = new ValueRange(100f, 300f, 400f);
        assertEquals(3, range.count());
        for (int round = 0; round < 2; round++) {
            float[] values = {100f, 300f, 400f};
            for (float value : values) {
                assertTrue(range.next());
                assertEquals(value, range.value(), 0f);
            }
            assertFalse(range.next());
            range.reset();
        }
        assertEquals(5, new ValueRange(0f, 0.5f, 2f).count());
    }

    @Test
    public void oneValueRangeGivesItsValueOnce() {
        // A one-value range reports its value even before next, and next still succeeds exactly
        // once.
        ValueRange range = new ValueRange(3000f);
        assertEquals(3000f, range.value(), 0f);
        assertEquals(1, range.count());
        assertTrue(range.next());
        assertEquals(3000f, range.value(), 0f);
        assertFalse(range.next());
    }
}
