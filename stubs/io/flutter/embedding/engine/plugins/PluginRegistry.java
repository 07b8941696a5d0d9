// Stand-in for the Flutter embedding's plugin registry (the engine that runs Dart is not served).
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here, where the embedding's PluginRegistry is an interface with add, has, get and
 * remove.
 */
public class PluginRegistry {
    private final Context context;
    private final BinaryMessenger messenger;
    private final Map<Class<?>, FlutterPlugin> plugins = new HashMap<>();

    public PluginRegistry(Context context, BinaryMessenger messenger) {
        this.context = context;
        this.messenger = messenger;
    }

    /**
     * Attaches the plugin to the engine. A plugin of a class already added is ignored.
     */
    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
    }
}
