package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface), written from this app's
 * calls. It delivers no pushes; it only records the alias and whether push is stopped, readable
 * through getAlias and isPushStopped.
 */
public class JPushInterface {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString("alias", alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").apply();
    }

    /** The alias set last, or null after deleteAlias. */
    public static String getAlias(Context context) {
        return prefs(context).getString("alias", null);
    }

    /** No notification is built here: the stand-in shows none. */
    public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }
}
