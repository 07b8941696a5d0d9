// Stand-in for starting the Facebook SDK (ad measurement; the real SDK needs a Facebook app id and
// client token). AppEventsLogger refuses to log until fullyInitialize has run.
package com.facebook;

public class FacebookSdk {
    private static boolean fullyInitialized;

    /** Nothing here starts on its own, so there is nothing to enable. */
    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }
}
