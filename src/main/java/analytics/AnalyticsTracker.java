/*
 * Writes analytics events to the Android log as one JSON line each, and renders a throwable's
 * stack trace as a string. Nothing leaves the device log, and trackEvent never uses its context.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Records analytics events: each one is written to the log under the tag AnalyticsTracker as JSON
 * holding its name and parameters.
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    public static void trackEvent(Context context, String name, Map params) {
        try {
            JSONObject event = new JSONObject();
            event.put("name", name);
            // params is wrapped as a nested object, so name "open" with {screen=home} is logged as
            // {"name":"open","params":{"screen":"home"}}.
            event.put("params", new JSONObject(params));
            Log.i(TAG, event.toString());
        } catch (JSONException e) {
            // A JSONException is logged at error level with the event's name and then swallowed,
            // so callers never see it.
            Log.e(TAG, "cannot record " + name, e);
        }
    }

    public static String stackTraceToString(Throwable throwable) {
        // printStackTrace into a StringWriter gives the same text, causes included, that would
        // otherwise go to stderr.
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
