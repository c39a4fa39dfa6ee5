/*
 * Robolectric tests that start MainActivity from a notification intent and use Bridge to check two
 * things: JS receives the notification data exactly once, and named events reach the JS emitter
 * unchanged.
 */
package com.dorriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.dorriza.Bridge.Call;
import com.dorriza.common.NotificationUtils;
import com.dorriza.modules.EventModule;
import com.dorriza.modules.GetuiModule;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startFromNotificationHandsItsDataToJsOnce() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        Intent intent = new Intent(app, MainActivity.class).putExtra(NotificationUtils.NOTIFICATION_DATA, "{\"id\":1}");
        // setup runs onCreate, so the intent's data reaches GetuiModule before React starts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A ReactRootView as the content's first child shows that the activity's React start-up
        // ran.
        assertTrue(content.getChildAt(0) instanceof ReactRootView);

        // This module comes from a fresh Bridge, yet it still sees the data, because the data was
        // stored through the static setNotificationData and not on a module instance.
        GetuiModule getui = new Bridge().module("Getui");
        Call first = new Call();
        getui.getUndisposedNotification(first.promise);
        assertEquals("{\"id\":1}", first.value());
        Call second = new Call();
        // A second request resolves null, so the data is handed out only once.
        getui.getUndisposedNotification(second.promise);
        assertNull(second.value());
    }

    @Test
    public void sendEventReachesJs() {
        Bridge bridge = new Bridge();
        JavaOnlyMap params = JavaOnlyMap.of("user", "a");
        // Bridge's emitter records each (name, data) pair, so events[0] shows exactly what reached
        // JS.
        bridge.<EventModule>module("Event").sendEvent("login", params);
        assertEquals("login", bridge.events.get(0)[0]);
        assertEquals(params, bridge.events.get(0)[1]);
    }
}
