// Stand-in for the Flutter embedding's loader (the host that runs Dart; not served). It only finds
// Flutter's assets in the APK, as no Dart runs here.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    /**
     * Maps a Flutter asset key such as assets/config/x.json to its path for AssetManager.open.
     * Flutter packs its asset keys under flutter_assets/.
     */
    public String getLookupKeyForAsset(String asset) {
        // Needs no startInitialization here, unlike the real loader.
        return "flutter_assets/" + asset;
    }
}
