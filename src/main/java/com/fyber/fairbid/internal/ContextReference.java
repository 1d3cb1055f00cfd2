/*
 * Keeps the Application of the activity it is built with and tracks a current activity through
 * lifecycle callbacks registered at construction. A resumed activity becomes current, and
 * destroying the current one sets it to null. Each change goes to every registered listener, on
 * the thread that delivers the lifecycle callback.
 */
package com.fyber.fairbid.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the Application and tracks the app's foreground activity: the last one resumed, until it is destroyed.
 * The activityListeners hear of each change.
 */
public final class ContextReference {

    public interface ActivityListener {
        void onActivityChanged(@Nullable Activity activity);
    }

    private final Application app;

    @Nullable
    public volatile Activity activity;

    /**
     * Copy-on-write, so listeners can be added or removed while setActivity iterates over them.
     */
    public final Collection<ActivityListener> activityListeners = new CopyOnWriteArrayList<>();

    public ContextReference(@NonNull Activity activity) {
        this.app = activity.getApplication();
        this.activity = activity;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity resumed) {
                setActivity(resumed);
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity destroyed) {
                // Only the current activity clears the field. Destroying an older activity that a
                // later resume already replaced leaves the current one in place.
                if (ContextReference.this.activity == destroyed) {
                    setActivity(null);
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity created, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity started) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity paused) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity saved, @NonNull Bundle outState) {
            }
        });
    }

    public Context getApp() {
        return app;
    }

    private void setActivity(@Nullable Activity activity) {
        // Compares by identity, so resuming the activity that is already current notifies no one.
        if (this.activity != activity) {
            this.activity = activity;
            for (ActivityListener listener : activityListeners) {
                listener.onActivityChanged(activity);
            }
        }
    }
}
