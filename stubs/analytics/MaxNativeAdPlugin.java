// Stand-in for the MAX (AppLovin ad service) native-ad Flutter plugin: it attaches to the engine
// and does nothing else.
package analytics;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class MaxNativeAdPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }
}
