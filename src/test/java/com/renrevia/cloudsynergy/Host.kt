package com.renrevia.cloudsynergy

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.renrevia.cloudsynergy.custom_view.DrawableEditTextView
import com.renrevia.cloudsynergy.login.LoginActivity
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.work_box.lockScreen
import com.renrevia.cloudsynergy.work_box.okhttp
import com.renrevia.cloudsynergy.work_box.userInfo
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer

/**
 * What the tests share: the back-end stand-in (started once, the app pointed at it by the proxy
 * properties), and driving the running app from the test thread as a user and the system would.
 */
object Host {
    private val backend by lazy { BackendServer.start(0) }

    /** The back-end stand-in; each use points the app at it (another sandbox, or the start, may have moved it). */
    val server: BackendServer
        get() = backend.also {
            System.setProperty("http.proxyHost", "127.0.0.1")
            System.setProperty("http.proxyPort", it.port.toString())
        }

    val instrumentation get() = InstrumentationRegistry.getInstrumentation()

    /**
     * Starts the server, waits for the app's onCreate, and starts the launcher activity. Each test is a
     * new process of the app: its globals start afresh.
     */
    fun start(): Activity {
        // the last test's calls end, and its app handles their replies, before this one's globals are set
        val end = System.currentTimeMillis() + 15000
        while (okhttp.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        instrumentation.waitForIdleSync()
        server
        userInfo = LinkedHashMap()
        lockScreen = true
        // FileProvider keeps its roots in a static map, but each test has its own folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        instrumentation.waitForIdleSync()
        val context = instrumentation.targetContext
        return launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    /** A first start: agrees to the privacy dialog, enters the company code and logs in; the root screen. */
    fun login(code: String = "1001", password: String = "123456"): RootActivity {
        val first = start()
        click(main { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.consent) })
        type(first.findViewById(R.id.corpoation), "sfjg")
        click(first.findViewById(R.id.affirm))
        val login = follow(LoginActivity::class.java)
        type(login.findViewById(R.id.moble), code)
        type(login.findViewById(R.id.password), password)
        click(login.findViewById(R.id.login_bt))
        return follow(RootActivity::class.java)
    }

    fun launch(intent: Intent): Activity = instrumentation.startActivitySync(intent).also { instrumentation.waitForIdleSync() }

    fun <T> main(block: () -> T): T {
        var result: T? = null
        instrumentation.runOnMainSync { result = block() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Waits, letting the main thread and the network run, until [done] holds on the main thread. */
    fun waitFor(what: String, seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            instrumentation.waitForIdleSync()
            if (main(done)) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** The next activity the app asked to start, or null. */
    fun nextStarted(): Intent? = main { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }

    /** Waits for the app to start an activity of [type] and gives its intent, without starting it. */
    fun started(type: Class<*>): Intent {
        var intent: Intent? = null
        waitFor("start of ${type.simpleName}") { nextStarted().also { intent = it }?.component?.className == type.name }
        return intent!!
    }

    /** Waits for the app to start an activity of [type] and starts it, as the system does. */
    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> follow(type: Class<A>): A = launch(started(type)) as A

    /** A finger put down on [view] at the first point (view coordinates), moved through the others and lifted. */
    fun draw(view: View, vararg points: Pair<Float, Float>) {
        main {
            val t = SystemClock.uptimeMillis()
            fun send(action: Int, p: Pair<Float, Float>) =
                MotionEvent.obtain(t, t, action, p.first, p.second, 0).also { view.dispatchTouchEvent(it); it.recycle() }
            send(MotionEvent.ACTION_DOWN, points.first())
            points.forEach { send(MotionEvent.ACTION_MOVE, it) }
            send(MotionEvent.ACTION_UP, points.last())
        }
        instrumentation.waitForIdleSync()
    }

    fun tap(view: View, x: Float = 10f, y: Float = 10f) = draw(view, x to y)

    /** The view of row [position] of a list, scrolled into sight. */
    fun row(list: RecyclerView, position: Int): View {
        main { list.scrollToPosition(position) }
        var view: View? = null
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position)?.itemView.also { view = it } != null }
        return view!!
    }

    fun click(view: View) = main { view.performClick() }.also { instrumentation.waitForIdleSync() }

    fun type(view: DrawableEditTextView, text: String) = main { view.setText(text) }

    fun toast(): String? = main { ShadowToast.getTextOfLatestToast()?.toString() }

    fun text(activity: Activity, id: Int): String = main { activity.findViewById<TextView>(id).text.toString() }
}
