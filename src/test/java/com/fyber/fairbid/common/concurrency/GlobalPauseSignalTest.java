package com.fyber.fairbid.common.concurrency;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GlobalPauseSignalTest {

    @Test
    public void pausedWhileNoActivityIsStarted() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        GlobalPauseSignal signal = new GlobalPauseSignal(activity.get().getApplication());

        activity.start().resume().pause().stop();
        assertTrue(signal.isPaused());
        activity.start();
        assertFalse(signal.isPaused());
    }
}
