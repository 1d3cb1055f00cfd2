package com.fyber.fairbid.common.concurrency;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * The app-wide pause signal: paused while no activity of the app is started (the app is in the background),
 * resumed when one starts. It begins resumed, as the SDK is started from a foreground activity.
 */
public final class GlobalPauseSignal extends PauseSignal {

    /**
     * Guarded by this object's lock, the same lock PauseSignal's synchronized methods use.
     */
    private int startedActivities;

    public GlobalPauseSignal(@NonNull Application application) {
        super("global");
        // Lifecycle callbacks arrive on the main thread. The next activity starts before the
        // previous one stops, so the count stays above 0 while switching between them.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                synchronized (GlobalPauseSignal.this) {
                    startedActivities++;
                }
                // resume() is called outside the lock and does nothing if already resumed.
                resume();
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                boolean background;
                synchronized (GlobalPauseSignal.this) {
                    // The activity that started the SDK may have started before the count began.
                    startedActivities = Math.max(0, startedActivities - 1);
                    // E.g. with two started activities, one stop leaves 1 and no pause; the second
                    // stop leaves 0 and pauses.
                    background = startedActivities == 0;
                }
                if (background) {
                    pause();
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }
}
