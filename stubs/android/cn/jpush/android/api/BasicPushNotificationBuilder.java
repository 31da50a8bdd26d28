package cn.jpush.android.api;

import android.content.Context;

/**
 * A stand-in for JPush's BasicPushNotificationBuilder, written from this app's calls: it holds the
 * notification settings LoginActivity writes.
 */
public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
