// Stand-in for starting the Facebook SDK (ad measurement; the real SDK needs a Facebook app id and
// client token). AppEventsLogger refuses to log until fullyInitialize has run.
package sdk;

public class FacebookSdkInitializer {
    private static boolean autoInitEnabled;
    private static boolean fullyInitialized;

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }
}
