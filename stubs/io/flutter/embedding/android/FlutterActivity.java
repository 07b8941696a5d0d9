// Stand-in for the Flutter embedding's FlutterActivity (the engine that runs Dart is not served).
// It takes an engine, lets the subclass configure it and cleans it up on destroy; it draws nothing,
// as there is no renderer.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        // Nothing destroys the engine here, even one made by this activity.
        cleanUpFlutterEngine(flutterEngine);
        super.onDestroy();
    }

    /**
     * The engine to use; null makes a new one for this activity.
     */
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        return null;
    }

    /**
     * Empty here; the real default registers the generated plugins.
     */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    public Context getContext() {
        return this;
    }
}
