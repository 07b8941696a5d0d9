// Stand-in for the Flutter embedding's MethodCall (the engine that runs Dart is not served).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The argument under key, read from a Map of arguments; null where there are no arguments.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        // JSONObject arguments throw here, while the real MethodCall reads them with opt.
        if (!(arguments instanceof Map)) {
            throw new ClassCastException("arguments are not a map: " + arguments.getClass().getName());
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
