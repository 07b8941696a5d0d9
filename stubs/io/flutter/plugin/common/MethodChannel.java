// Stand-in for the Flutter embedding's MethodChannel (the engine that runs Dart is not served).
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * The reply to one call, sent back to Dart.
     */
    public interface Result {
        /**
         * No error method here; the real Result also has error.
         */
        void success(Object result);

        void notImplemented();
    }
}
