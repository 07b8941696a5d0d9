/*
 * Runs the app's main paths under Robolectric and prints what comes back instead of asserting it.
 * A MainActivity is built from a launch intent that carries push extras. Two method calls then go
 * out through the shared Flutter engine's messenger, the way Dart would send them, and each is
 * answered by a Result that prints. Next, a messaging-event intent is handed to
 * BibleFirebaseMessagingService. Finally, every notification the shadow NotificationManager holds
 * is printed with its channel, title, text and the sound of its channel.
 */
package com.elnetor.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ryanheise.audioservice.AudioServicePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Starts the app in its Android host (Robolectric): MainActivity is launched from a push, Dart's
 * side asks it for the push and whether the app is in front, and the push host delivers a prayer
 * push to BibleFirebaseMessagingService. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the activity is in front by the time
        // is_foreground is asked.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("from", "notification").putExtra("message_id", "0:1001")
                .putExtra("push_id", "launch-1").putExtra("type", "prayer")
                .putExtra("title", "Morning prayer").putExtra("content", "Give thanks today.")).setup();

        // The engine is looked up from the application, not from the activity, so these messages
        // reach whatever handlers are registered on that shared engine.
        BinaryMessenger dart = AudioServicePlugin.getFlutterEngine(app).getDartExecutor().getBinaryMessenger();
        // Both methods take no arguments, so null is sent as the call's arguments.
        dart.send("notification", new MethodCall("get_intent", null), print("notification/get_intent"));
        dart.send("activity_lifecycle", new MethodCall("is_foreground", null), print("activity_lifecycle/is_foreground"));

        // The extras have the shape of a messaging intent: google.message_id instead of
        // message_id, and body instead of the launch intent's content.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.message_id", "0:2002").putExtra("from", "sender")
                .putExtra("type", "prayer").putExtra("style", "morning").putExtra("push_id", "push-7")
                .putExtra("title", "A prayer for you").putExtra("body", "The Lord is my shepherd.");
        // create() and then startCommand with flags 0 and start id 1 hand the intent to the
        // service, as the push host would.
        Robolectric.buildService(BibleFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow keeps every notification posted in this process, including any posted while
        // the activity was set up.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification posted: channel=" + n.getChannelId()
                    + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " sound=" + manager.getNotificationChannel(n.getChannelId()).getSound());
        }
    }

    /**
     * Builds a Result that prefixes each reply with call, for example
     * "activity_lifecycle/is_foreground -> true".
     */
    private static MethodChannel.Result print(final String call) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(call + " -> " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println(call + " -> not implemented");
            }
        };
    }
}
