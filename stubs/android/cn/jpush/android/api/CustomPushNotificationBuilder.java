package cn.jpush.android.api;

import android.content.Context;

/**
 * A stand-in for JPush's CustomPushNotificationBuilder, written from this app's calls: a
 * notification style with the app's own layout (layout, icon, title and text ids).
 */
public class CustomPushNotificationBuilder extends BasicPushNotificationBuilder {
    public int layoutIconDrawable;
    public String developerArg0;

    public CustomPushNotificationBuilder(Context context, int layoutId, int iconId, int titleId, int textId) {
        super(context);
    }
}
