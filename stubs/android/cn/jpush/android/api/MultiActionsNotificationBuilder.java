package cn.jpush.android.api;

import android.content.Context;

/**
 * A stand-in for JPush's MultiActionsNotificationBuilder, written from this app's calls: a
 * notification style with action buttons (icon, text, extra).
 */
public class MultiActionsNotificationBuilder extends BasicPushNotificationBuilder {
    public MultiActionsNotificationBuilder(Context context) {
        super(context);
    }

    public void addJPushAction(int drawable, String text, String extra) {
    }
}
