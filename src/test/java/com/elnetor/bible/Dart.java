/*
 * Sends a method call through the shared engine's Dart executor the way Dart would, and is itself
 * the reply. Tests read answered, notImplemented, value and onMainThread either right after call
 * returns or after running the main looper for replies that are posted later.
 */
package com.elnetor.bible;

import android.os.Looper;

import com.ryanheise.audioservice.AudioServicePlugin;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays Dart's side of a method channel: the call goes through the shared engine's messenger, and
 * this object is its reply.
 */
final class Dart implements MethodChannel.Result {
    /**
     * volatile because a reply can arrive on another thread while a test polls this flag.
     */
    volatile boolean answered;
    boolean notImplemented;
    boolean onMainThread;
    Object value;

    @Override
    public void success(Object result) {
        // Recorded so tests can check that the reply came on the main looper.
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
        value = result;
        // Written after value, so the volatile write makes value visible to a thread that reads
        // answered first.
        answered = true;
    }

    @Override
    public void notImplemented() {
        answered = true;
        notImplemented = true;
    }

    /** keyValues: the call's arguments as key, value, key, value... */
    static Dart call(String channel, String method, Object... keyValues) {
        // The arguments are always a map, empty when none are given. For example ("event_name",
        // "ad_click", "ad_type", "banner") gives {event_name=ad_click, ad_type=banner}. A
        // non-String key throws ClassCastException, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Dart reply = new Dart();
        // Tests read value right after call, which relies on a handler that answers at once doing
        // so within send.
        AudioServicePlugin.getFlutterEngine(RuntimeEnvironment.getApplication()).getDartExecutor()
                .send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }
}
