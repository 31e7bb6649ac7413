/*
 * Checks that the splash, with its time cut to 50 ms, starts Search and finishes itself.
 */
package com.obdania.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashFinishesAndStartsSearchAfterItsTime() throws Exception {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class);
        Splash splash = controller.get();
        // Set between build and setup, so the short time is in place before the activity's
        // lifecycle runs.
        splash._splashTime = 50;
        controller.setup();
        Intent started = null;
        // Polls up to 50 × 100 ms, five seconds; peek leaves the intent recorded.
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(splash).peekNextStartedActivity();
        }
        assertEquals(Search.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
