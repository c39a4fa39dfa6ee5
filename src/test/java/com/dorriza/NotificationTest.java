/*
 * Robolectric tests for posting notifications, extracting message text, counting the badge, the
 * Getui module's client id and notify-data stack, and SwitchModule's navigation between screens.
 * Posted notifications are read back from the shadow NotificationManager, and posted checks what
 * every notification shares: auto-cancel and the activity a tap opens. The Getui and Switch
 * modules come from a Bridge, so their promises settle through Bridge.Call.
 */
package com.dorriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorriza.Bridge.Call;
import com.dorriza.common.BadgeUtils;
import com.dorriza.common.MessageUtils;
import com.dorriza.common.NotificationUtils;
import com.dorriza.modules.GetuiModule;
import com.dorriza.modules.SwitchModule;
import com.facebook.react.bridge.JavaOnlyMap;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Bridge bridge = new Bridge();

    private Notification posted(int id, Class<?> opens) {
        // Looked up by the id given when posting. A missing notification is null and fails on the
        // next line.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Auto-cancel removes the notification once it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The saved intent inside contentIntent names the activity that a tap starts.
        assertEquals(opens.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        return notification;
    }

    @Test
    public void extractMessageByType() {
        // For type 1, the text of a Run inside a Paragraph is used, with or without the "av:"
        // prefix.
        assertEquals("hi", NotificationUtils.extractMessage("<av:Paragraph><av:Run>hi</av:Run></av:Paragraph>", 1));
        // For type 1, a paragraph holding only an image gives a fixed text instead.
        assertEquals("收到一张图片", NotificationUtils.extractMessage("<Paragraph><Image/></Paragraph>", 1));
        // Markup that cannot be parsed gives null.
        assertNull(NotificationUtils.extractMessage("<Paragraph>", 1));
        // Types 3 and 4 ignore the content and each give their own fixed text. Type 2 gives null.
        assertEquals("收到一条语音", NotificationUtils.extractMessage("", 3));
        assertEquals("收到一个视频", NotificationUtils.extractMessage("", 4));
        assertNull(NotificationUtils.extractMessage("", 2));
    }

    @Test
    public void sendNotificationOpensMainActivityWithDataAndCountsBadge() {
        // Date(1000) sets when to 1000 ms. The second post below passes a null date and is still
        // accepted.
        NotificationUtils.sendNotification(app, 7, "Ann", "hi", "ticker", new Date(1000), "{\"id\":7}");
        Notification notification = posted(7, MainActivity.class);
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1000, notification.when);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("{\"id\":7}", opens.getStringExtra(NotificationUtils.NOTIFICATION_DATA));
        // Each posted notification adds 1 to the stored badge count: 1 after this post, 2 after
        // the next.
        assertEquals(1, app.getSharedPreferences(BadgeUtils.BADGE_INFO, 0).getInt(BadgeUtils.BADGE_COUNT, 0));
        NotificationUtils.sendNotification(app, 8, "Ann", "again", "ticker", null, "{}");
        assertEquals(2, app.getSharedPreferences(BadgeUtils.BADGE_INFO, 0).getInt(BadgeUtils.BADGE_COUNT, 0));
    }

    @Test
    public void messageUtilsExtractsSendsAndReadsAccount() {
        // MessageUtils handles text only, so an image-only paragraph gives null here, unlike
        // NotificationUtils' type 1.
        assertEquals("hi", MessageUtils.extractMessage("<Paragraph><Run>hi</Run></Paragraph>"));
        assertNull(MessageUtils.extractMessage("<Paragraph><Image/></Paragraph>"));
        // This variant takes no data argument, yet a tap still opens MainActivity.
        MessageUtils.sendNotification(app, 9, "Bob", "yo", "ticker", null);
        assertEquals("Bob", posted(9, MainActivity.class).extras.getString(Notification.EXTRA_TITLE));
        app.getSharedPreferences("ACCOUNT_INFO", 0).edit().putLong("yhid", 42L).commit();
        // getAccountInfo reads the ACCOUNT_INFO preferences and returns yhid as the stored long.
        assertEquals(42L, new MessageUtils().getAccountInfo(app).get("yhid"));
    }

    @Test
    public void getuiClientIdStaysTheSame() {
        GetuiModule getui = bridge.module("Getui");
        Call first = new Call();
        Call second = new Call();
        getui.getClientID(first.promise);
        getui.getClientID(second.promise);
        // The id must be non-empty, and two requests must return the same value.
        assertTrue(((String) first.value()).length() > 0);
        assertEquals(first.value(), second.value());
    }

    private Object pop(GetuiModule getui) {
        Call call = new Call();
        getui.popNotifyData(call.promise);
        return call.value();
    }

    @Test
    public void notifyDataPopsNewestFirstAndClears() {
        GetuiModule getui = bridge.module("Getui");
        JavaOnlyMap older = JavaOnlyMap.of("n", 1);
        JavaOnlyMap newer = JavaOnlyMap.of("n", 2);
        GetuiModule.pushNotifyData(older);
        GetuiModule.pushNotifyData(newer);
        // pushNotifyData is static and builds a stack: pops return the newest entry first and null
        // once the stack is empty.
        assertEquals(newer, pop(getui));
        assertEquals(older, pop(getui));
        assertNull(pop(getui));
        GetuiModule.pushNotifyData(older);
        // clear drops entries that have not been popped.
        getui.clear();
        assertNull(pop(getui));
    }

    @Test
    public void switchOpensScreenWithParamsThenGoesBack() {
        SwitchModule screens = bridge.module("Switch");
        // Calling goBack before any screen is open must not throw.
        screens.goBack();
        screens.replace(JavaOnlyMap.of("page", "chat"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RNContainerActivity.class.getName(), started.getComponent().getClassName());
        // The screen is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity screen = Robolectric.buildActivity(RNContainerActivity.class, started).get();
        // onHostResume makes this screen the context's current activity, so getParams and goBack
        // act on it.
        bridge.context.onHostResume(screen);
        Call params = new Call();
        screens.getParams(params.promise);
        // getParams returns the same map that was passed to replace.
        assertEquals(JavaOnlyMap.of("page", "chat"), params.value());
        screens.goBack();
        // goBack finishes the current screen.
        assertTrue(screen.isFinishing());
    }
}
