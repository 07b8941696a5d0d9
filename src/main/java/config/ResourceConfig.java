package config;

/**
 * Where bundled resources live in the APK. Flutter packs its asset keys under flutter_assets/.
 */
public class ResourceConfig {
    private static final ResourceConfig instance = new ResourceConfig();
    private final AssetPaths assetPaths = new AssetPaths();

    private ResourceConfig() {
    }

    public static ResourceConfig getInstance() {
        return instance;
    }

    public AssetPaths getAssetPaths() {
        return assetPaths;
    }

    public static class AssetPaths {
        /**
         * Maps a Flutter asset key such as assets/config/x.json to its path for AssetManager.open.
         */
        public String resolve(String key) {
            return "flutter_assets/" + key;
        }
    }
}
