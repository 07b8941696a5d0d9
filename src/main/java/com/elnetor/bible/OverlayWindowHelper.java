/*
 * Wraps the application for PushToastManager. It hands out the application's WindowManager for
 * overlay windows and holds the manager whose toast is showing, which is set by register and
 * cleared by unregister. Because it holds the application rather than an activity, it keeps
 * working when no activity is open.
 */
package com.elnetor.bible;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

/**
 * Gives PushToastManager the window manager for its overlay and holds the manager while its toast
 * is up.
 */
public class OverlayWindowHelper {
    private final Application application;
    private PushToastManager shownManager;

    public OverlayWindowHelper(Application application) {
        this.application = application;
    }

    /**
     * The application's WindowManager, or null where the system has none.
     */
    public WindowManager getWindowManager() {
        // The system service is looked up on the application context, so the window manager does
        // not depend on any activity being alive.
        return (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
    }

    public void register(PushToastManager manager) {
        shownManager = manager;
    }

    public void unregister() {
        shownManager = null;
    }
}
