// Stand-in for the audio_service Flutter plugin (a Flutter plugin, not served): it keeps the one
// engine of the process, which the audio service and MainActivity share.
package com.ryanheise.audioservice;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

public class AudioServicePlugin {
    private static FlutterEngine flutterEngine;

    /**
     * Made on the first call with the application context, then reused.
     */
    public static synchronized FlutterEngine getFlutterEngine(Context context) {
        if (flutterEngine == null) {
            // Not put in FlutterEngineCache here, unlike the plugin's engine.
            flutterEngine = new FlutterEngine(context.getApplicationContext());
        }
        return flutterEngine;
    }
}
