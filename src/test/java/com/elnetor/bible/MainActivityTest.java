package com.elnetor.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void destroy() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void launchedFromAPushAnswersDartOnItsChannels() {
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("message_id", "m1").putExtra("push_id", "p1").putExtra("type", "prayer"));

        Map<?, ?> intent = (Map<?, ?>) Dart.call("notification", "get_intent").value;
        assertEquals("m1", intent.get("message_id"));
        assertEquals("p1", intent.get("push_id"));
        assertEquals(true, Dart.call("activity_lifecycle", "is_foreground").value);
        assertEquals(false, Dart.call("activity_lifecycle", "is_google_service_supported").value);
    }
}
