// Stand-in for the Flutter embedding's BinaryMessenger (the engine that runs Dart is not served).
// Messages are method calls handed straight to the handler registered for their channel; whoever
// calls send plays Dart's side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Takes a MethodCallHandler here; the real one takes a BinaryMessageHandler.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Delivers the call to the channel's handler; with no handler the reply is notImplemented.
     */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
