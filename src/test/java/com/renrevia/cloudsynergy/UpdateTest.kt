/*
 * Robolectric tests of the app-update flow. The first accepts the dialog shown after login, starts
 * UpdateService by hand from the captured intent, and plays the download manager by setting the
 * shadow request's status and bytes and notifying its content URI. It then checks the progress
 * shown, the install intent and the closing dialog. The second sends version replies as the
 * network's broadcast and checks which versions open the dialog, and that an error reply shows the
 * server's message without one.
 */
package com.renrevia.cloudsynergy

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.widget.SeekBar
import android.widget.TextView
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.work_box.UpdateService
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.work_box.urlMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aNewerVersionIsDownloadedAndInstalled() {
        val root = Host.login()
        waitFor("the update dialog") { root.updateDialog?.isShowing == true }
        val dialog = root.updateDialog!!
        assertEquals("1.0.250601001", main { dialog.findViewById<TextView>(R.id.versions_code).text.toString() })
        click(main { dialog.findViewById<TextView>(R.id.yes_up) })

        // the system starts the service
        var start: Intent? = null
        // Robolectric records started services without running them; the intent is kept to start
        // the service by hand.
        waitFor("the update service") { shadowOf(app).nextStartedService?.also { start = it } != null }
        // The download URL passed to the service in apkPath.
        assertEquals("http://update.example/pub/app/download.do?file=cloudsynergy-1.0.250601001.apk&appCop=zsjg", start!!.getStringExtra("apkPath"))
        // Creates the service and delivers the captured intent with start id 1, as the system
        // would.
        main { Robolectric.buildService(UpdateService::class.java, start).create().startCommand(0, 1) }

        // the download manager fetches the file, reporting progress to the observers of its downloads
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        waitFor("the download") { manager.requestCount == 1 }
        // The shadow's request id is not fixed, so ids 0 to 2 are tried; firstNotNullOf throws if
        // none is found.
        val request = shadowOf((0L..2L).firstNotNullOf { manager.getRequest(it) })
        assertEquals(Uri.fromFile(getCacheFile("accessory", "temp.apk")), request.destination)
        // The real file from the request's URL gives the size and content to report.
        val apk = URL(request.uri.toString()).readBytes()
        // Sets the shadow request's status and byte counts, then notifies observers of that
        // download's URI as the download manager would.
        fun report(status: Int, bytes: Long) = main {
            request.status = status
            request.totalSize = apk.size.toLong()
            request.bytesSoFar = bytes
            app.contentResolver.notifyChange(Uri.parse("content://downloads/my_downloads/${request.id}"), null)
        }
        report(DownloadManager.STATUS_RUNNING, apk.size / 2L)
        // Half the size shows as 50% in the label and as 50 on the seek bar.
        waitFor("the progress") { dialog.findViewById<TextView>(R.id.progress)?.text.toString() == "50%" }
        assertEquals(50, main { dialog.findViewById<SeekBar>(R.id.content_view_progress).progress })
        // The shadow manager writes nothing, so the file is put at the destination before success
        // is reported.
        getCacheFile("accessory", "temp.apk").writeBytes(apk)
        report(DownloadManager.STATUS_SUCCESSFUL, apk.size.toLong())

        var install: Intent? = null
        waitFor("the install intent") { shadowOf(app).nextStartedActivity?.also { install = it }?.action == Intent.ACTION_INSTALL_PACKAGE }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The install intent points at the download's content URI, built from the same request id.
        assertEquals("content://downloads/all_downloads/${request.id}", install!!.dataString)
        // Once install starts, the dialog is dismissed and the root drops its reference to it.
        waitFor("the dialog closed") { root.updateDialog == null && !dialog.isShowing }
    }

    @Test
    fun onlyANewerVersionIsOffered() {
        val root = Host.login()
        waitFor("the server's update") { root.updateDialog?.isShowing == true }
        // Cancels the login's own offer so each later check starts with no dialog.
        main { root.updateDialog!!.cancel() }
        // Sends a reply with the given version as the network's broadcast, waits for idle, reports
        // whether a dialog opened, and cancels it before the next call.
        fun offered(version: String): Boolean {
            main { app.sendBroadcast(Intent(urlMap[17]).putExtra("data", """{"code":200,"data":{"versionno":"$version","versionurl":"/v.apk"}}""")) }
            Host.instrumentation.waitForIdleSync()
            return main { root.updateDialog?.isShowing == true }.also { if (it) main { root.updateDialog!!.cancel() } }
        }
        // this build is 1.0.200518001 (major.minor.yyMMdd + build number)
        assertEquals(listOf(true, true, true, false, false, false),
            listOf("1.0.200518002", "1.0.210101001", "1.1.0", "1.0.200518001", "1.0.200517009", "0.9.9").map { offered(it) })

        // A code other than 200 shows the server's msg as a toast and opens no dialog.
        main { app.sendBroadcast(Intent(urlMap[17]).putExtra("data", """{"code":500,"msg":"更新服务不可用"}""")) }
        waitFor("the server's message") { ShadowToast.getTextOfLatestToast()?.toString() == "更新服务不可用" }
        assertNull(main { root.updateDialog })
    }
}
