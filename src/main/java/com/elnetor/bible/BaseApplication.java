/*
 * Sets up PushToastManager once at start and tracks the resumed activity through lifecycle
 * callbacks. currentActivity is set on resume and cleared only on the pause of that same activity.
 * As a result, getCurrentActivity is non-null exactly while one of the app's activities is
 * resumed.
 */
package com.elnetor.bible;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps track of the activity in front, so Dart can ask whether the app is in the foreground.
 */
public class BaseApplication extends Application {
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so the toast manager is ready
        // before the first push can be shown.
        PushToastManager.getInstance().init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Overwrites whatever was tracked, so the most recently resumed activity wins.
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Another activity may already have resumed; only the tracked one is cleared.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            // The remaining callbacks are empty; only resume and pause affect the tracked
            // activity.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The resumed activity of this app, or null while none is.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
