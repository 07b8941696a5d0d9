/*
 * Drives BibleFirebaseMessagingService the way the push host does: push() starts it with the
 * message's fields as intent extras, which FirebaseMessagingService.onStartCommand turns into a
 * RemoteMessage, then drains the main looper. Each test then checks the notification held by the
 * shadow NotificationManager, the toast found through MainActivityTest.toast, and the analytics
 * actions that events() reads back from AnalyticsTracker log lines. setUp and tearDown reset the
 * overlay permission, the default locale and any showing toast, because tests change all three.
 */
package com.elnetor.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        Cdn.install();
        // Downloads run at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted by default; fullScreenIsAttachedOnlyWithoutTheOverlayPermission revokes it to
        // reach the full-screen path.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // A toast left up by one test would otherwise still show in the next, and a toast that is
        // already up keeps later pushes from showing theirs.
        PushToastManager.getInstance().dismiss();
        // Locale.setDefault is JVM-wide, so the quiz test's last locale, French, would otherwise
        // carry into later tests.
        Locale.setDefault(locale);
    }

    /** Starts the service as the push host does, with the message's fields as extras. */
    private void push(String... keyValues) {
        // google.message_id becomes the RemoteMessage's message id, which a toast tap hands on as
        // message_id; from is kept out of the data map.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.message_id", "0:7").putExtra("from", "sender");
        // Extras come in key, value pairs: push("type", "prayer") adds type=prayer, and an odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(BibleFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Runs what the service posted to the main looper, so the notification and toast exist
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each log line is parsed as JSON and reduced to action, or action/show_type:
     * {"params":{"action":"show","show_type":"toast"}} gives show/toast. The log builds up across
     * pushes within a test, hence the ShadowLog.clear calls.
     */
    private static List<String> events() throws Exception {
        List<String> actions = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsTracker")) {
            JSONObject params = new JSONObject(item.msg).getJSONObject("params");
            actions.add(params.getString("action") + (params.has("show_type") ? "/" + params.getString("show_type") : ""));
        }
        return actions;
    }

    private Notification posted() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Inflates the expanded RemoteViews into a view tree so its TextViews and ImageViews can be
     * read.
     */
    private View big(Notification n) {
        return n.bigContentView.apply(app, null);
    }

    private JSONArray asset(String name) throws Exception {
        return new JSONArray(new Scanner(app.getAssets().open("flutter_assets/assets/config/" + name), "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void prayerPushPostsItsNotificationAndToast() throws Exception {
        push("type", "prayer", "style", "morning", "title", "Morning prayer", "body", "Give thanks.", "push_id", "p1", "toast", "1");

        Notification n = posted();
        assertEquals("bible_prayer", n.getChannelId());
        assertEquals("Morning prayer", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Give thanks.", text(big(n), R.id.msg));
        assertEquals(Uri.parse("android.resource://com.elnetor.bible/" + R.raw.notification_sound),
                notifications.getNotificationChannel("bible_prayer").getSound());
        // The overlay permission is granted and the message asks for no full screen, so none is
        // attached.
        assertNull(n.fullScreenIntent);
        assertEquals("Give thanks.", text(MainActivityTest.toast(R.id.prayer_close), R.id.prayer_content));
        assertEquals(List.of("received", "show/notification", "show/toast"), events());
    }

    @Test
    public void quizPushTakesItsQuizFromTheDeviceLanguage() throws Exception {
        // Each pair is a device language and the quiz file it should pick: es uses es, pt uses
        // por, and fr is expected to fall back to eng.
        String[][] cases = {{"es", "es"}, {"pt", "por"}, {"fr", "eng"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0]));
            push("type", "quiz", "push_id", "q1", "toast", "1");

            Notification n = posted();
            assertEquals("bible_quiz", n.getChannelId());
            // The service chooses the quiz; the test reads that choice from quiz_index in the
            // content intent's JSON data extra and looks it up in the same asset.
            int index = new JSONObject(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("data")).getInt("quiz_index");
            JSONObject quiz = asset("daily_quiz_" + c[1] + ".json").getJSONObject(index);
            View view = big(n);
            assertEquals(quiz.getString("title"), text(view, R.id.quiz_msg));
            assertEquals(quiz.getJSONArray("select_option").getJSONObject(0).getString("value"), text(view, R.id.select_a));
            assertEquals(quiz.getJSONArray("select_option").getJSONObject(1).getString("value"), text(view, R.id.select_b));
            View toast = MainActivityTest.toast(R.id.quiz_close);
            assertEquals(quiz.getString("title"), text(toast, R.id.quiz_title));
            // Closed before the next language, because a toast that is still up keeps the next
            // push's toast from showing.
            toast.findViewById(R.id.quiz_close).performClick();
        }
    }

    @Test
    public void topicPushShowsThreeCategoriesEvenWhenThumbnailsFail() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        Set<String> categories = new HashSet<>();
        JSONArray plans = asset("plan-eng.json");
        for (int i = 0; i < plans.length(); i++) categories.add(plans.getJSONObject(i).getString("category"));

        push("type", "topic", "push_id", "t1", "body", "Plans for you");

        Notification n = posted();
        assertEquals("bible_topic", n.getChannelId());
        View view = big(n);
        Set<String> shown = new HashSet<>();
        for (int id : new int[] {R.id.txt_a, R.id.txt_b, R.id.txt_c}) shown.add(text(view, id));
        assertEquals(3, shown.size());
        assertTrue(categories.containsAll(shown));
        // thumb_a stays empty while all three tiles carry text, so a missing thumbnail does not
        // hold back the notification.
        assertNull(((ImageView) view.findViewById(R.id.thumb_a)).getDrawable());
    }

    @Test
    public void pushesThatAreNotDrawn() throws Exception {
        push("type", "video", "title", "x");
        assertNull(posted());
        assertEquals(List.of("received", "failed"), events());

        ShadowLog.clear();
        // gcm.n.e set to 1 makes RemoteMessage report a notification payload; the service then
        // posts nothing itself and logs only received.
        push("type", "prayer", "style", "night", "title", "t", "gcm.n.e", "1", "gcm.n.title", "Shown by the system");
        assertNull(posted());
        assertEquals(List.of("received"), events());
    }

    @Test
    public void aBackgroundThatCannotBeFetchedFallsBackToTheBundledOne() {
        push("type", "prayer", "style", "night", "title", "t", "body", "b", "bg", "https://cdn.content.example/bg/1.png");
        assertNotNull(((ImageView) big(posted()).findViewById(R.id.bg)).getDrawable());
    }

    @Test
    public void theToastOpensTheAppClosesAndIsShownOnceAtATime() throws Exception {
        push("type", "prayer", "style", "morning", "title", "t", "body", "first", "push_id", "p1", "toast", "1");
        // Pushed while the first toast is up; the assertion below shows the first stays and the
        // second is not shown over it.
        push("type", "prayer", "style", "morning", "title", "t", "body", "second", "push_id", "p2", "toast", "1");
        View toast = MainActivityTest.toast(R.id.prayer_close);
        assertEquals("first", text(toast, R.id.prayer_content));

        // Tapping the toast body opens MainActivity carrying from=toast and the shown push's ids,
        // p1 and 0:7, and removes the toast.
        toast.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("toast", opened.getStringExtra("from"));
        assertEquals("p1", opened.getStringExtra("push_id"));
        assertEquals("0:7", opened.getStringExtra("message_id"));
        assertNull(MainActivityTest.toast(R.id.prayer_close));

        ShadowLog.clear();
        push("type", "prayer", "style", "morning", "title", "t", "body", "third", "toast", "1");
        MainActivityTest.toast(R.id.prayer_close).findViewById(R.id.prayer_close).performClick();
        assertNull(MainActivityTest.toast(R.id.prayer_close));
        assertTrue(events().contains("cancel"));
    }

    @Test
    public void eachToastLeavesOnItsOwnTimerOrWhenDismissedFromAnotherThread() throws Exception {
        push("type", "prayer", "style", "morning", "title", "t", "body", "first", "toast", "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        MainActivityTest.toast(R.id.prayer_close).findViewById(R.id.prayer_close).performClick();
        push("type", "prayer", "style", "morning", "title", "t", "body", "second", "toast", "1");
        // The first toast shows at 0 and is closed at 1h; the second shows at 1h, is still up
        // 5h01m later and gone an hour after that. Its lifetime therefore runs from its own start,
        // between 5h01m and 6h01m; a timer left from the first toast would have removed it sooner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5).plusMinutes(1));
        assertNotNull(MainActivityTest.toast(R.id.prayer_close));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertNull(MainActivityTest.toast(R.id.prayer_close));

        push("type", "prayer", "style", "morning", "title", "t", "body", "third", "toast", "1");
        // dismiss is called from a second thread; once that thread has ended and the main looper
        // is drained, the toast is gone.
        Thread other = new Thread(PushToastManager.getInstance()::dismiss);
        other.start();
        other.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MainActivityTest.toast(R.id.prayer_close));
    }

    @Test
    public void aToastTheWindowManagerRefusesBlocksNoLaterToast() throws Exception {
        // A context whose WindowManager throws BadTokenException from every method, so adding the
        // toast window fails; every other service comes from the test application.
        Application refusing = new Application() {
            {
                attachBaseContext(app);
            }

            @Override
            public Object getSystemService(String name) {
                return !Context.WINDOW_SERVICE.equals(name) ? super.getSystemService(name)
                        : Proxy.newProxyInstance(WindowManager.class.getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                            throw new WindowManager.BadTokenException("permission denied for window type 2038");
                        });
            }
        };
        // Called directly rather than through a push, so the refusal is the only logged event,
        // failed/toast.
        PushToastManager.getInstance().init(refusing);
        PushToastManager.getInstance().show("prayer", null, null, "t", "refused", null, "m", "p0", null, null);
        assertEquals(List.of("failed/toast"), events());

        // A push after the refusal still gets its toast up, so the failed attempt does not count
        // as a toast that is showing.
        push("type", "prayer", "style", "morning", "title", "t", "body", "shown", "toast", "1");
        assertEquals("shown", text(MainActivityTest.toast(R.id.prayer_close), R.id.prayer_content));
    }

    @Test
    public void aTopicTileOpensItsTopic() {
        Cdn.up = true;
        push("type", "topic", "push_id", "t1", "body", "Plans for you", "toast", "1");
        View toast = MainActivityTest.toast(R.id.topic_close);

        toast.findViewById(R.id.mask_1).performClick();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("bible://topic/" + text(toast, R.id.topic_1), opened.getStringExtra("url"));
        assertNull(MainActivityTest.toast(R.id.topic_close));
    }

    @Test
    public void fullScreenIsAttachedOnlyWithoutTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        push("type", "prayer", "style", "morning", "title", "t", "body", "b", "fullscreen", "1");
        assertNotNull(posted().fullScreenIntent);
    }
}
