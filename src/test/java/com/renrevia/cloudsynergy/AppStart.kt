/*
 * Starts a local stub back end and points the JVM's plain-HTTP proxy settings at it. It then
 * launches the app through its launcher intent under Robolectric with native graphics. Once the
 * main thread is idle, it prints the text of every visible view on the activity and on any showing
 * dialog, and draws both into target/start/screen.png.
 */
package com.renrevia.cloudsynergy

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer
import java.io.File
import java.io.FileOutputStream

/**
 * The start (README): the back-end stand-in, then the app as a launcher starts it, in Robolectric.
 * Prints the texts on the screen and saves target/start/screen.png. Run with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Port 0 lets the server pick a free port, which the proxy properties then carry to HTTP
        // clients that honour them.
        val server = BackendServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        try {
            val instrumentation = InstrumentationRegistry.getInstrumentation()
            // The launch and its first layout pass run on the main looper, so each step waits for
            // it to go idle before reading views.
            instrumentation.waitForIdleSync()
            val context = instrumentation.targetContext
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            val activity = instrumentation.startActivitySync(launch)
            instrumentation.waitForIdleSync()
            instrumentation.runOnMainSync { show(activity) }
        } finally {
            // Stopping in finally frees the port even when the launch throws.
            server.stop()
        }
    }

    private fun show(activity: Activity) {
        val screen = activity.window.decorView
        // A dialog draws in its own window, so the latest one still showing is fetched separately;
        // this is null when none is showing.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        println("== ${activity.javaClass.simpleName}")
        texts(screen)
        dialog?.let { println("== dialog"); texts(it) }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        dialog?.let {
            // Centres the dialog on the screen's bitmap: a 1080x1920 screen and an 800x400 dialog
            // shift it by (140, 760).
            canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun texts(view: View) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        // A TextView with no text but a hint prints the hint in brackets; one with neither prints
        // nothing.
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) println(view.text.ifEmpty { "[${view.hint}]" })
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
