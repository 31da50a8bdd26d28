/*
 * Tests the app lock: setting and checking a gesture, locking when the app returns, logout after
 * wrong gestures, a one-time skip through lockScreen, and the fingerprint conditions. Here nothing
 * moves the app out of sight or brings it back, so settle and back drive the lifecycle by hand.
 * back also moves userInfo["startTime"] earlier by the time away, so the app sees minutes pass
 * without the test waiting. stored reads the user's row straight from the per-user database, so
 * each setting can be checked where it is kept.
 */
package com.renrevia.cloudsynergy

import com.renrevia.cloudsynergy.Host.draw
import com.renrevia.cloudsynergy.Host.row
import com.renrevia.cloudsynergy.Host.tap
import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.follow
import com.renrevia.cloudsynergy.Host.instrumentation
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.nextStarted
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.Host.toast
import com.renrevia.cloudsynergy.custom_view.SwichView
import com.renrevia.cloudsynergy.login.LoginActivity
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.safety.GestureActivity
import com.renrevia.cloudsynergy.safety.GestureLockActivity
import com.renrevia.cloudsynergy.safety.SafetySetingActivity
import com.renrevia.cloudsynergy.safety.SelectAppLockActivity
import com.renrevia.cloudsynergy.work_box.DataBase
import com.renrevia.cloudsynergy.work_box.companyName
import com.renrevia.cloudsynergy.work_box.lockScreen
import com.renrevia.cloudsynergy.work_box.userInfo
import com.sevenheaven.gesturelock.GestureLock
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager

@RunWith(RobolectricTestRunner::class)
class LockTest {
    /**
     * The application is fetched on each use, because every test runs against a fresh one.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    private fun openAppLock(root: RootActivity): SelectAppLockActivity {
        // Row 2 of the list from Touch.meList must open SafetySetingActivity, and that screen's
        // gesture entry must open SelectAppLockActivity, or follow times out.
        click(row(Touch.meList(root), 2))
        click(follow(SafetySetingActivity::class.java).findViewById(R.id.gesture))
        return follow(SelectAppLockActivity::class.java)
    }

    private fun draw(activity: Activity, vararg cells: Int) {
        val grid = activity.findViewById<GestureLock>(R.id.gesturelock)
        // Cell centres are read on the main thread from each child's bounds, which are relative to
        // the grid, so they are already in the view coordinates that Host.draw needs. For example,
        // a child with left 0 and right 120 gives x 60.
        draw(grid, *main { cells.map { grid.getChildAt(it).run { (left + right) / 2f to (top + bottom) / 2f } } }.toTypedArray())
    }

    /** A column of the user's row, in the user's database also after logout. */
    private fun stored(column: String) = DataBase(context, "$companyName:1001").run {
        // A new connection is opened and closed on every read. The !! and [0] require the row for
        // user 1001 to exist. The name companyName:1001 still finds it after a logout.
        getData("select $column from user_info where user_id=?", "1001")!![0][column].also { close() }
    }

    /** As the system does: finished activities stop and are destroyed; with [home] every other one stops too. */
    private fun settle(home: Boolean = false) = main {
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        // Stages are visited from RESUMED down, so each activity gets only the calls it lacks. A
        // resumed one is paused and then stopped, a paused or started one is only stopped, and a
        // stopped one gets nothing but the destroy if it is finishing.
        for (stage in listOf(Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED))
            for (a in monitor.getActivitiesInStage(stage).filter { home || it.isFinishing }) {
                if (stage == Stage.RESUMED) instrumentation.callActivityOnPause(a)
                if (stage != Stage.STOPPED) instrumentation.callActivityOnStop(a)
                if (a.isFinishing) instrumentation.callActivityOnDestroy(a)
            }
    }

    /** The app comes back [ms] after it left, with [top] on top. */
    private fun back(top: Activity, ms: Long) = main {
        // Only an existing startTime is moved. With ms = 240000 the app sees four minutes away.
        // The value must be a Long or the cast fails.
        userInfo["startTime"]?.let { userInfo["startTime"] = it as Long - ms }
        // Restart, start and resume come in the order the system uses when a stopped activity
        // returns.
        instrumentation.callActivityOnRestart(top)
        instrumentation.callActivityOnStart(top)
        instrumentation.callActivityOnResume(top)
    }

    /**
     * Takes queued start requests until one matches, and gives null when the queue runs dry.
     * Requests it passes over are used up too.
     */
    private fun started(type: Class<*>) = generateSequence { nextStarted() }.firstOrNull { it.component?.className == type.name }

    /** Logged in, with the gesture 0-1-2-3 on. */
    private fun gestureOn() = Host.login().also {
        // After logging in, the user is loaded with gesture 1, the stored value the tests see when
        // the lock is off. The gesture is then set to 0 with the pattern 0-1-2-3 in memory only,
        // not in the database.
        waitFor("user") { userInfo["gesture"] == 1 }
        main { userInfo.putAll(mapOf("gesture" to 0, "gesture_pw" to "[0, 1, 2, 3]")) }
    }

    @Test
    fun aGestureDrawnTwiceLocksTheAppWhenItComesBackAfterTheDelay() {
        val settings = openAppLock(Host.login())
        val gestureSwitch = settings.findViewById<SwichView>(R.id.switch1)
        // leaving the drawing screen without a gesture turns the gesture lock off again
        tap(gestureSwitch)
        // The settings screen is stopped by hand before the drawing screen opens, as happens when
        // one screen covers another. It is later brought back by back(settings, 0).
        main { instrumentation.callActivityOnStop(settings) }
        val left = follow(GestureActivity::class.java)
        main { left.onBackPressed() }
        settle()
        back(settings, 0)
        // A drawing screen left without a gesture leaves the switch isOpen and gesture 1 stored,
        // the same pair the fingerprint test sees after a refused switch.
        assertTrue(gestureSwitch.isOpen)
        assertEquals(1, stored("gesture"))

        tap(gestureSwitch)
        val set = follow(GestureActivity::class.java)
        // Three cells are rejected, a first four-cell pattern asks to be drawn again, and a
        // different second pattern is refused. The draw after the loop shows that the first
        // pattern is still kept after the mismatch.
        for ((cells, state) in listOf(listOf(0, 1, 2) to "最少连接4个点，请重新输入!", listOf(0, 4, 8, 12) to "再次绘制手势密码!",
                listOf(0, 4, 8, 9) to "与第一次绘制的图案不符!")) {
            draw(set, *cells.toIntArray())
            assertEquals(state, Host.text(set, R.id.tv_state))
        }
        draw(set, 0, 4, 8, 12)
        assertEquals("手势密码设置成功", toast())
        assertTrue(set.isFinishing)
        // The pattern is stored as the list text of its cell indices, and gesture becomes 0 once
        // it is set.
        assertEquals("[0, 4, 8, 12]", stored("gesture_pw"))
        assertEquals(0, stored("gesture"))

        click(settings.findViewById(R.id.minute3))
        // The 3-minute choice is stored in milliseconds: 3 × 60 × 1000 = 180000.
        assertEquals(180000, stored("time"))
        settle(home = true)
        back(settings, 2 * 60 * 1000)
        // Two minutes away is under the 180000 ms delay, so no lock is asked for. Four minutes,
        // below, is over it.
        assertNull(started(GestureLockActivity::class.java))
        settle(home = true)
        back(settings, 4 * 60 * 1000)
        val lock = follow(GestureLockActivity::class.java)
        assertEquals("请绘制手势密码", Host.text(lock, R.id.tv_state))
        draw(lock, 0, 4, 8, 12)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun fiveWrongGesturesLogOutAndClearTheGesture() {
        val root = gestureOn()
        settle(home = true)
        back(root, 1000)
        val lock = follow(GestureLockActivity::class.java)
        // The last cell is wrong, so this counts as the first miss and four tries are left. The
        // four draws after it make five misses in all.
        draw(lock, 0, 1, 2, 6)
        assertEquals("手势错误，还可以再试4次。", Host.text(lock, R.id.tv_state))
        repeat(4) { draw(lock, 3, 2, 1, 0) }

        // RootActivity is asked to close: the system hands it over by its launch mode
        val close = started(RootActivity::class.java)!!
        assertEquals("close", close.getStringExtra("action"))
        // A singleTask RootActivity already running gets the intent through onNewIntent. Otherwise
        // a new instance is launched, as the system would do.
        if (context.packageManager.getActivityInfo(close.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK)
            main { instrumentation.callActivityOnNewIntent(root, Intent(close)) }
        else Host.launch(close)
        val login = follow(LoginActivity::class.java)
        // These are the values in the database right after the forced logout.
        assertEquals(listOf<Any>("[888888]", 1, 1), listOf("gesture_pw", "gesture", "fingerprint").map { stored(it)!! })

        // The activities finished by the logout are destroyed before logging in again.
        settle()
        Host.type(login.findViewById(R.id.moble), "1001")
        Host.type(login.findViewById(R.id.password), "123456")
        click(login.findViewById(R.id.login_bt))
        follow(RootActivity::class.java)
        var cleared: Dialog? = null
        waitFor("the cleared gesture dialog") {
            // The dialog is found by its hint text among all shown dialogs, because another dialog
            // may have been shown later.
            cleared = ShadowDialog.getShownDialogs().find { it.findViewById<TextView>(R.id.hint_str)?.text == "手势密码已经清除，是否前往重新设置？" }
            cleared != null
        }
        assertEquals("[]", stored("gesture_pw"))
        // The dialog's second button must lead to the lock choice screen.
        click(cleared!!.findViewById(R.id.button2))
        follow(SelectAppLockActivity::class.java)
    }

    @Test
    fun aHandOffSkipsTheLockOnceAndPromptlyLocksOnAnyReturn() {
        val root = gestureOn()
        // Setting lockScreen to false marks the next return as one to skip. It is set on the main
        // thread, where the app reads it.
        main { lockScreen = false }
        settle(home = true)
        // Even an hour away does not lock this time, and the flag is set back to true.
        back(root, 60 * 60 * 1000)
        assertNull(started(GestureLockActivity::class.java))
        assertTrue(lockScreen)
        settle(home = true)
        // The next return locks after only 1 ms away, with no delay chosen in this test.
        back(root, 1)
        assertNotNull(started(GestureLockActivity::class.java))
    }

    @Test
    fun fingerprintNeedsASensorAFingerAndASecureScreenLockThenUnlocks() {
        val settings = openAppLock(Host.login())
        val fingerprint = settings.findViewById<SwichView>(R.id.switch0)
        val manager = Shadow.extract<ShadowFingerprintManager>(context.getSystemService(FingerprintManager::class.java))
        // Each pair gives the toast expected while one condition is missing, and the step that
        // supplies it: the sensor (system feature and hardware), then a stored fingerprint, then a
        // secure keyguard. After each refusal the switch and the database stay as they were.
        for ((refused, ready) in listOf<Pair<String, () -> Unit>>(
            "当前手机没有指纹传感器" to {
                shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
                manager.setIsHardwareDetected(true)
            },
            "请到系统安全中设置中，\n录制指纹后再开启" to { manager.setDefaultFingerprints(1) },
            "请到系统安全中设置中，\n开启锁屏密码后才可使用指纹" to {
                shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
            })) {
            tap(fingerprint)
            assertEquals(refused, toast())
            assertTrue(fingerprint.isOpen)
            assertEquals(1, stored("fingerprint"))
            ready()
        }
        tap(fingerprint)
        // Once all three conditions hold, the same tap stores 0.
        assertEquals(0, stored("fingerprint"))

        settle(home = true)
        back(settings, 1000)
        val lock = follow(GestureLockActivity::class.java)
        assertEquals("请输入指纹", Host.text(lock, R.id.tv_state))
        // The fake sensor's callbacks run on the main thread, where the lock screen handles them.
        // A failure only shows a toast and leaves the lock open, while a success finishes it.
        main { manager.authenticationFails() }
        assertEquals("验证失败，请重新尝试", toast())
        main { manager.authenticationSucceeds() }
        assertTrue(lock.isFinishing)
    }
}
