/*
 * Checks milliSecondsToTimer: 187000 ms is 3:07 with seconds padded, and 3725000 ms, one hour two
 * minutes five seconds, is 1:02:05.
 */
package com.obdania.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void milliSecondsToTimerPadsSecondsAndAddsHoursPastAnHour() {
        assertEquals("0:00", Utilities.milliSecondsToTimer(0));
        assertEquals("3:07", Utilities.milliSecondsToTimer(187000));
        assertEquals("1:02:05", Utilities.milliSecondsToTimer(3725000));
    }
}
