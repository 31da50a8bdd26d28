/*
 * Tracks when the app enters and leaves the foreground and decides whether to show a lock screen
 * on return. onCreate stores global values, registers this object for activity callbacks, then
 * hands the main thread to GlobalCrashCapture. Start and stop callbacks move startCont between 0
 * and 1. Leaving the foreground records userInfo["startTime"] and broadcasts "backstage".
 * Returning compares the elapsed milliseconds with userInfo["time"] and may open
 * GestureLockActivity.
 */
package com.renrevia.cloudsynergy.work_box

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import com.renrevia.cloudsynergy.custom_view.DialogView
import com.renrevia.cloudsynergy.safety.GestureLockActivity
import java.net.URLEncoder

/**
 * 软件信息
 */

class CloudSynergyApplication : Application(), Application.ActivityLifecycleCallbacks {
    // 处于启动状态的Activity数量
    private var startCont = 0

    // 创建Application
    override fun onCreate() {
        super.onCreate()
        context_all = this// 获取上下文并应用到全局
        UserAgent = URLEncoder.encode(
            WebSettings.getDefaultUserAgent(this) ?: System.getProperty("http.agent"),
            "utf-8"
        )// 获取UA
        registerActivityLifecycleCallbacks(this)

        // 全局异常捕捉
        GlobalCrashCapture(getCacheFile("accessory", "异常日志.txt"))

    }

    // 所有活跃的Activity
    fun getAllActivities(): MutableList<Activity>? = try {
        val activities = arrayListOf<Activity>()
        // Walks private framework fields: Application.mLoadedApk, then its mActivityThread, then
        // the mActivities map, whose values each hold an activity field. Any missing field, null
        // or wrong type throws, and the call then returns null rather than a partial list.
        val mLoadedApk = reflect(Application::class.java, this, "mLoadedApk")
        val mActivityThread = reflect(mLoadedApk!!::class.java, mLoadedApk, "mActivityThread")
        val mActivities = reflect(mActivityThread!!::class.java, mActivityThread, "mActivities")
        (mActivities as Map<*, *>).values.forEach {
            val activity = reflect(it!!::class.java, it, "activity") as Activity
            activities.add(activity)
        }
        activities
    } catch (e: java.lang.Exception) {
        null
    }


    //反射优化： 在进行反射时一定要使用try-catch，避免被<hide>
    fun reflect(clazz: Class<*>, obj: Any?, name: String?): Any? {
        // getDeclaredField sees only fields declared on clazz itself, not inherited ones, so clazz
        // must be the class that declares name.
        val field = clazz.getDeclaredField(name!!)
        field.isAccessible = true
        return field[obj]
    }

    // activity创建（状态保存）回调
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is AppCompatActivity) {
            dialog.let {
                if (it?.isShown == true) it.stop()
            }
            dialog = DialogView(activity)
        }

    }

    // activity启动时回调
    override fun onActivityStarted(activity: Activity) {
        // A newly opened activity starts before the previous one stops, so moving between
        // activities takes the count 1→2→1. Only a return from the background reaches 1 from 0.
        startCont++
        if (startCont == 1) {
            if (lockScreen) {
                if (userInfo["user_id"] != null) {
                    if (userInfo["gesture"] == 0 || userInfo["fingerprint"] == 0) {
                        // Example: stopped at startTime 1000 with time 30000. Back at 31500, 30500
                        // > 30000 opens the lock screen; back at 20000, it would not.
                        val endTime = System.currentTimeMillis()
                        // 手势锁屏时间超过设定时间时


                        if (endTime - (userInfo["startTime"] as Long) > userInfo["time"] as Int) activity.startActivity(
                            Intent(activity, GestureLockActivity::class.java)
                        )
                    }
                }
            } else {
                // The first foreground entry after the process starts only arms the lock, so that
                // entry skips the check.
                lockScreen = true
            }
        }


    }

    // activity停止时回调
    override fun onActivityStopped(activity: Activity) {
        dialog.let {
            if (it?.isShown == true) it.stop()
        }
        startCont--
        if (activity is GestureLockActivity) activity.finish()
        // 应用进入后台
        if (startCont == 0) {
            // Runs only when the last started activity stops, that is when the app goes to the
            // background. The time saved here is what onActivityStarted measures against.
            sendBroadcast(Intent("backstage"))
            // 手势锁屏时记录时间
            if (userInfo["user_id"] != null) {
                if (userInfo["gesture"] == 0 || userInfo["fingerprint"] == 0) {
                    userInfo["startTime"] = System.currentTimeMillis()
                }
            }
        }
    }

    // activity销毁时回调
    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
