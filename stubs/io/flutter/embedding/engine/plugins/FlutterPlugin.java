// Stand-in for the Flutter embedding's FlutterPlugin (the engine that runs Dart is not served).
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    /**
     * Only attaching here; the real interface also requires onDetachedFromEngine.
     */
    void onAttachedToEngine(FlutterPluginBinding binding);

    /**
     * What a plugin is attached with: the engine's context and its messenger.
     */
    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
