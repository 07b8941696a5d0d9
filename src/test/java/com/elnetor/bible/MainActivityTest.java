/*
 * Tests MainActivity's notification and activity_lifecycle channels under Robolectric. Covered are
 * pushes handed to Dart through get_intent, the resident notification, permission checks and
 * settings jumps, clearing notifications and the overlay toast, and cleanup on destroy. Each test
 * launches its own activity through launch. destroy dismisses any toast and tears the activity
 * down unless the test already did. Notifications are read from the shadow NotificationManager,
 * and toasts are found among the window manager's views.
 */
package com.elnetor.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.ryanheise.audioservice.AudioServicePlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<MainActivity> controller;

    @After
    public void destroy() {
        PushToastManager.getInstance().dismiss();
        // Skips teardown when no activity was launched or the test already destroyed it.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private MainActivity launch(Intent intent) {
        // The controller is kept so destroy and the lifecycle tests can drive pause, resume and
        // destroy.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    private static Map<?, ?> pushOf(Dart reply) {
        // value is null if no answer came.
        return (Map<?, ?>) reply.value;
    }

    @Test
    public void launchedFromAPushAnswersDartOnItsChannels() {
        launch(new Intent(app, MainActivity.class)
                .putExtra("message_id", "m1").putExtra("push_id", "p1").putExtra("type", "prayer"));

        // get_intent answers with the launch intent's extras as a map.
        Map<?, ?> push = pushOf(Dart.call("notification", "get_intent"));
        assertEquals("m1", push.get("message_id"));
        assertEquals("p1", push.get("push_id"));
        assertEquals(true, Dart.call("activity_lifecycle", "is_foreground").value);
    }

    @Test
    public void getIntentGivesEachPushOnce() {
        launch(new Intent(app, MainActivity.class).putExtra("message_id", "m1").putExtra("title", "launch"));
        assertEquals("launch", pushOf(Dart.call("notification", "get_intent")).get("title"));
        // A second call gives an empty map, so each push is handed over only once.
        assertTrue(pushOf(Dart.call("notification", "get_intent")).isEmpty());

        // newIntent delivers a later push to the running activity. Its map replaces the old one
        // entirely, so no title carries over.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("message_id", "m2").putExtra("url", "bible://x"));
        Map<?, ?> later = pushOf(Dart.call("notification", "get_intent"));
        assertEquals("m2", later.get("message_id"));
        assertEquals("bible://x", later.get("url"));
        assertNull(later.get("title"));
        assertTrue(pushOf(Dart.call("notification", "get_intent")).isEmpty());
    }

    @Test
    public void clearCancelsPushNotificationsAndTheToastButKeepsTheResidentOne() {
        MainActivity activity = launch();
        // The resident notification is posted first, so the later count of 4 is 1 resident plus 3
        // pushes.
        Dart.call("notification", "create_resident_notification", "prayer_day_count", 3, "prayer_alert", false);
        Map<String, Object> data = new HashMap<>();
        data.put("fullscreen", false);
        data.put("title", "q");
        // Each type gets its own notification, so three are added.
        for (String type : new String[] {"prayer", "quiz", "topic"}) {
            BibleFirebaseMessagingService.showNotification(activity, type, "morning", "t", "c", null,
                    null, null, null, null, "m", "p", data, null);
        }
        assertEquals(4, shadowOf(notifications).getAllNotifications().size());
        // An 8x8 bitmap is enough to put the prayer toast up; it is then found by its prayer_close
        // view.
        PushToastManager.getInstance().show("prayer", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                null, "t", "c", null, "m", "p", null, null);
        assertNotNull(toast(R.id.prayer_close));

        assertEquals(0, Dart.call("notification", "clear").value);

        // Only the resident notification is left, and it is the ongoing one.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue((shadowOf(notifications).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNull(toast(R.id.prayer_close));
    }

    @Test
    public void checkPermissionNeedsNotificationsAndTheOverlay() {
        launch();
        ShadowSettings.setCanDrawOverlays(true);
        // check_permission is true only with notifications enabled and overlays allowed; each
        // later case turns off one of the two.
        assertEquals(true, Dart.call("notification", "check_permission").value);
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(false, Dart.call("notification", "check_permission").value);
        // Notifications are turned back on so that only the overlay is missing in the last case.
        shadowOf(notifications).setNotificationsEnabled(true);
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, Dart.call("notification", "check_permission").value);
    }

    @Test
    public void jumpSettingsOverlayOpensWhatIsMissingThenWaitsForOverlayActivity() {
        MainActivity activity = launch();
        // With both permissions missing, both settings screens open, followed by OverlayActivity
        // for a result.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(notifications).setNotificationsEnabled(false);

        Dart reply = Dart.call("notification", "jump_settings_overlay");

        // Started activities come back newest first.
        ShadowActivity shadow = shadowOf(activity);
        // The for-result start also appears in the plain started list, so it is taken from there
        // first, before the two settings intents.
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        assertEquals(OverlayActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals(1001, forResult.requestCode);
        assertEquals(forResult.intent, shadow.getNextStartedActivity());
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // Notification settings get the package as an extra, while overlay settings get it as a
        // package: URI.
        assertEquals("com.elnetor.bible", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        Intent overlay = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.elnetor.bible", overlay.getDataString());
        // Dart is answered only once OverlayActivity's result comes back.
        assertFalse(reply.answered);

        OverlayActivity overlayActivity = Robolectric.buildActivity(OverlayActivity.class, forResult.intent).setup().get();
        overlayActivity.findViewById(R.id.button_image).performClick();
        assertTrue(overlayActivity.isFinishing());
        // The overlay is allowed before the result arrives, because the reply is the permission
        // read at that moment; even a canceled result gets an answer.
        ShadowSettings.setCanDrawOverlays(true);
        shadow.receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
        assertEquals(true, reply.value);
    }

    @Test
    public void jumpMarketDetailOpensTheStorePage() {
        MainActivity activity = launch();
        // The store page for the given package opens through the market scheme in a new task.
        assertEquals(0, Dart.call("notification", "jump_market_detail", "package_name", "com.elnetor.bible").value);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.elnetor.bible", market.getDataString());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The overlay toast holding the view closeId, or null while none is up. */
    static View toast(int closeId) {
        // The shadow lists every view added through the application's window manager, and the
        // toast is among them.
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // findViewById searches the root's whole tree.
            if (view.findViewById(closeId) != null) return view;
        }
        return null;
    }

    private View residentView() {
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        // The RemoteViews are inflated fresh on each call so their text and visibility can be
        // read.
        return n.contentView.apply(app, null);
    }

    @Test
    public void residentNotificationShowsTheDayCountAndTheAlert() {
        launch();
        // A day count of 12 is shown as the text "12", on the bible_resident channel, as an
        // ongoing notification.
        assertEquals(0, Dart.call("notification", "create_resident_notification", "prayer_day_count", 12, "prayer_alert", true).value);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("bible_resident", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("12", ((TextView) residentView().findViewById(R.id.resident_title)).getText().toString());
        assertEquals(View.VISIBLE, residentView().findViewById(R.id.alert).getVisibility());

        // Creating it again with 13 replaces the notification instead of adding one, and a false
        // alert makes the alert INVISIBLE, not GONE.
        Dart.call("notification", "create_resident_notification", "prayer_day_count", 13, "prayer_alert", false);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(View.INVISIBLE, residentView().findViewById(R.id.alert).getVisibility());
    }

    @Test
    public void eachNotificationOpensTheAppWithItsOwnPush() {
        launch();
        Dart.call("notification", "create_resident_notification", "prayer_day_count", 5, "prayer_alert", true);
        Robolectric.buildService(BibleFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.message_id", "0:9").putExtra("type", "quiz").putExtra("push_id", "c2")).create().startCommand(0, 1);

        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // getSavedIntent gives the intent the PendingIntent was created with.
            Intent opened = shadowOf(n.contentIntent).getSavedIntent();
            // The channel is "bible_" plus the intent's type. The resident notification opens with
            // type and message_id both "resident", and the push opens with its google.message_id.
            assertEquals(n.getChannelId(), "bible_" + opened.getStringExtra("type"));
            assertEquals(n.getChannelId().equals("bible_quiz") ? "0:9" : "resident", opened.getStringExtra("message_id"));
        }
    }

    @Test
    public void activityLifecycleChannel() {
        MainActivity activity = launch();
        assertEquals(true, Dart.call("activity_lifecycle", "is_foreground").value);
        // is_foreground follows resume and pause.
        controller.pause();
        assertEquals(false, Dart.call("activity_lifecycle", "is_foreground").value);
        // The activity is resumed again so the remaining calls run with it in front.
        controller.resume();

        assertEquals(0, Dart.call("activity_lifecycle", "back_to_desktop").value);
        // back_to_desktop moves the task to the back rather than finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(0, Dart.call("activity_lifecycle", "test_ad").value);
        assertEquals(0, Dart.call("activity_lifecycle", "test_notification").value);
        // Answers false in this environment.
        assertEquals(false, Dart.call("activity_lifecycle", "is_google_service_supported").value);
        assertTrue(Dart.call("activity_lifecycle", "no_such_method").notImplemented);
        assertTrue(Dart.call("notification", "no_such_method").notImplemented);
    }

    @Test
    public void destroyCleansUpTheSharedEngineAndANewActivityConfiguresItAgain() {
        launch();
        FlutterEngine engine = AudioServicePlugin.getFlutterEngine(app);
        controller.pause().stop().destroy();

        // After destroy, all three factories are gone from the engine, so loadNativeAd returns
        // null.
        for (String id : new String[] {"listTile", "panel", "splash"}) {
            assertNull(GoogleMobileAdsPlugin.loadNativeAd(engine, id, null, Collections.emptyMap()));
        }
        // The DeepLinkReceiver is unregistered on destroy.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver().getClass().getName().contains("DeepLinkReceiver"));
        }

        // A new activity sets the engine up again, and get_intent serves its push.
        launch(new Intent(app, MainActivity.class).putExtra("message_id", "m3"));
        assertEquals("m3", pushOf(Dart.call("notification", "get_intent")).get("message_id"));
        // registerNativeAdFactory returns false because the new activity has already registered
        // listTile again.
        assertFalse(GoogleMobileAdsPlugin.registerNativeAdFactory(engine, "listTile", null));
    }
}
