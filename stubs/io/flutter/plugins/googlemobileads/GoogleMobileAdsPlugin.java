// Stand-in for the google_mobile_ads Flutter plugin (a Flutter plugin, not served). It keeps the
// native-ad factories of each engine; loadNativeAd is what the plugin does once an ad server has
// answered Dart's request: the factory registered under the id turns the ad into its view.
package io.flutter.plugins.googlemobileads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GoogleMobileAdsPlugin {
    private static final Map<FlutterEngine, Map<String, NativeAdFactory>> factories = new WeakHashMap<>();

    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }

    private static synchronized Map<String, NativeAdFactory> factoriesOf(FlutterEngine engine) {
        Map<String, NativeAdFactory> map = factories.get(engine);
        if (map == null) {
            map = new HashMap<>();
            factories.put(engine, map);
        }
        return map;
    }

    /**
     * False, and nothing changes, where the id is already taken.
     */
    public static boolean registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory factory) {
        // Succeeds for any engine here; the real plugin returns false where no
        // GoogleMobileAdsPlugin has been added to the engine.
        Map<String, NativeAdFactory> map = factoriesOf(engine);
        if (map.containsKey(factoryId)) {
            return false;
        }
        map.put(factoryId, factory);
        return true;
    }

    public static NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        return factoriesOf(engine).remove(factoryId);
    }

    /**
     * The view for a loaded ad, made by the factory registered under factoryId with Dart's
     * options; null where no factory has that id.
     */
    public static NativeAdView loadNativeAd(FlutterEngine engine, String factoryId, NativeAd nativeAd, Map<String, Object> customOptions) {
        NativeAdFactory factory = factoriesOf(engine).get(factoryId);
        return factory == null ? null : factory.createNativeAd(nativeAd, customOptions);
    }
}
