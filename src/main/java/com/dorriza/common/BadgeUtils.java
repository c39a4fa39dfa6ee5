/*
 * Keeps a running unread count in private shared preferences and pushes each new total to the
 * launcher badge through ShortcutBadger.
 */
package com.dorriza.common;

import android.content.Context;
import android.content.SharedPreferences;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeUtils {

    public static final String BADGE_INFO = "BADGE_INFO";
    public static final String BADGE_COUNT = "badgeCount";

    public static void addBadgeCount(Context context, int count) {
        SharedPreferences badgeInfo = context.getSharedPreferences(BADGE_INFO, Context.MODE_PRIVATE);
        // A missing value starts at 0. With 2 stored and count 1, the total is 3.
        int total = badgeInfo.getInt(BADGE_COUNT, 0) + count;
        badgeInfo.edit().putInt(BADGE_COUNT, total).apply();
        // The badge gets the total computed here, so it does not wait for apply's asynchronous
        // write to finish.
        ShortcutBadger.applyCount(context, total);
    }
}
