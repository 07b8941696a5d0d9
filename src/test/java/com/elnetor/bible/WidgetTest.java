/*
 * Tests the home-screen widget by calling the notification channel through Dart.call, as Dart
 * would, and reading the results from the shadow AppWidgetManager; MainActivity is set up before
 * each test and destroyed after it. add_widget_to_home answers only after the main looper is
 * drained when it can pin, and 0 at once otherwise. set_widget_content answers 0 whether or not it
 * drew anything, so its test reads the widget views instead of the reply.
 */
package com.elnetor.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Image argument for the widget calls, given as base64 text; one test passes text that is not
     * base64 to reach the failing path.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR42mM4ISf3H4QZYAwARzQIDRsnkbcAAAAASUVORK5CYII=";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static void assertShows(View widget, String title, String body, String button) {
        assertEquals(title, text(widget, R.id.widget_title));
        assertEquals(body, text(widget, R.id.widget_body));
        assertEquals(button, text(widget, R.id.widget_button));
        // The image must have been decoded into a bitmap, not left empty.
        assertTrue(((ImageView) widget.findViewById(R.id.widget_image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void addWidgetToHomeAnswersWithTheNewWidgetOnceItIsPinned() {
        widgets.setRequestPinAppWidgetSupported(true);
        Dart reply = Dart.call("notification", "add_widget_to_home",
                "image", PNG, "title", "Verse of the day", "body", "John 3:16", "button", "Read");
        // No answer yet; it comes only once the main looper is drained.
        assertFalse(reply.answered);

        shadowOf(Looper.getMainLooper()).idle();

        // The answer is the new widget's id as a string, used to look up the views it shows.
        int id = Integer.parseInt((String) reply.value);
        assertShows(widgets.getViewFor(id), "Verse of the day", "John 3:16", "Read");
    }

    @Test
    public void addWidgetToHomeAnswersZeroAtOnceWhereItCannotPin() {
        // The shadow reports no pin support unless told otherwise, so the call answers 0 at once.
        assertEquals(0, Dart.call("notification", "add_widget_to_home", "image", PNG, "title", "t").value);

        widgets.setRequestPinAppWidgetSupported(true);
        // Pinning is allowed now, but the image is not base64: the answer is still 0, and after
        // the looper drains no widget has been placed.
        assertEquals(0, Dart.call("notification", "add_widget_to_home", "image", "not base64!", "title", "t").value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, BibleWidgetProvider.class)).length);
    }

    @Test
    public void setWidgetContentFillsEveryPlacedWidgetAndNeedsAnImage() {
        int[] ids = widgets.createWidgets(BibleWidgetProvider.class, R.layout.bible_widget, 2);

        // Without an image the call still answers 0 but leaves the widgets blank, so the reply
        // alone cannot tell success from failure.
        assertEquals(0, Dart.call("notification", "set_widget_content", "title", "none", "body", "b", "button", "x").value);
        assertEquals("", text(widgets.getViewFor(ids[0]), R.id.widget_title));

        assertEquals(0, Dart.call("notification", "set_widget_content",
                "image", PNG, "title", "Psalm 23", "body", "The Lord is my shepherd", "button", "Pray").value);
        for (int id : ids) {
            assertShows(widgets.getViewFor(id), "Psalm 23", "The Lord is my shepherd", "Pray");
        }
    }

    @Test
    public void theWidgetButtonOpensMainActivity() {
        int id = widgets.createWidgets(BibleWidgetProvider.class, R.layout.bible_widget, 1)[0];
        // Called directly with a null image; only the button's click is checked here.
        BibleWidgetProvider.updateWidgetContent(app, "t", "b", "Open", null);

        widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The click started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
