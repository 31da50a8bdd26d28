/*
 * Robolectric tests of the Me tab on the root screen. Touch holds helpers shared with other tests:
 * a grid-cell tap and meList, which opens the fourth tab and returns its list once the profile is
 * loaded. The tests check the profile header and an avatar taken by camera, clipped and uploaded.
 * They also store an avatar reply after the tab's view is gone, check that the rows open safety,
 * share and about and that the cache is measured and cleared, and toggle push and log out. Camera
 * and clip results are handed back to the calling activity by hand with receiveResult, in the
 * order the system would deliver them.
 */
package com.renrevia.cloudsynergy

import com.renrevia.cloudsynergy.Host.draw
import com.renrevia.cloudsynergy.Host.row
import com.renrevia.cloudsynergy.Host.tap
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.follow
import com.renrevia.cloudsynergy.Host.instrumentation
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.nextStarted
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.Host.text
import com.renrevia.cloudsynergy.Host.toast
import com.renrevia.cloudsynergy.login.LoginActivity
import com.renrevia.cloudsynergy.root_page.ClipPictureActivity
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.safety.SafetySetingActivity
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.work_box.urlMap
import com.renrevia.cloudsynergy.work_box.userInfo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/** Touches and rows, shared by MeTest, LockTest and AppsTest. */
internal object Touch {
    /** Cell [index] of an app grid (custom_view.GridView: 80dp cells, four a row). */
    fun cell(grid: View, index: Int) =
        tap(grid, grid.width * (index % 4 + 0.5f) / 4, grid.paddingTop + (index / 4 + 0.5f) * 80 * grid.resources.displayMetrics.density)

    /** The Me tab (the bottom bar's fourth tab) once the profile is in; its list. */
    fun meList(root: RootActivity): RecyclerView {
        // The tab is only opened once the profile has arrived, so its header has data to show.
        waitFor("profile") { userInfo["orgName"] != null }
        val bar = root.findViewById<View>(R.id.zc)
        // x at 7/8 of the bar is the centre of the fourth of four equal tabs: (3 + 0.5) / 4.
        tap(bar, bar.width * 7 / 8f, bar.height / 2f)
        var list: RecyclerView? = null
        // The same list id is used by other tabs, so the Me list is recognised by its 8 items;
        // also keeps the last list found.
        waitFor("Me tab") { root.findViewById<RecyclerView>(R.id.compound_list).also { list = it }?.adapter?.itemCount == 8 }
        // waitFor returned only after a check that set list, so it is non-null here.
        return list!!
    }
}

@RunWith(RobolectricTestRunner::class)
class MeTest {
    /**
     * Read through a getter, so each use gets the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Reads one column of user 1001's row; !! and [0] throw if that user has no row.
     */
    private fun stored(column: String) = dataBase.getData("select $column from user_info where user_id=?", "1001")!![0][column]

    @Test
    fun meTabShowsTheProfileAndUploadsAClippedPhotoAsAvatar() {
        val root = Host.login()
        // Row 0 is the profile header with name, mobile and duty.
        val head = row(Touch.meList(root), 0)
        assertEquals(listOf("林海峰", "13800000001", "办公室主任"),
            listOf(R.id.user_name, R.id.mobile, R.id.duty).map { main { head.findViewById<TextView>(it).text.toString() } })

        // Granted before the tap so the camera path runs.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        click(head.findViewById(R.id.img))
        // The latest dialog is the picture-source chooser opened by tapping the avatar.
        click(main { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.photograph) })
        var camera: Intent? = null
        // Pops started intents until the image-capture one, which names the file the photo must go
        // to.
        waitFor("camera") { nextStarted()?.also { camera = it }?.action == MediaStore.ACTION_IMAGE_CAPTURE }
        // the camera writes a 200 x 100 photo where the app asked
        context.contentResolver.openOutputStream(camera!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Hands the camera's result to the root as the system would; the app then starts the clip
        // screen, which is followed next.
        main { shadowOf(root).receiveResult(camera, Activity.RESULT_OK, null) }
        val clip = follow(ClipPictureActivity::class.java)
        click(clip.findViewById(R.id.clip_ok))
        val clipped = shadowOf(clip).resultIntent
        // The clip's result is passed back under the clip's own starting intent so the root can
        // match the request.
        main { shadowOf(root).receiveResult(clip.intent, shadowOf(clip).resultCode, clipped) }

        // The upload is done once userInfo's avatar holds the server's upload path.
        waitFor("avatar uploaded") { userInfo["avatar"].toString().contains("/upload/avatar/") }
        val avatar = userInfo["avatar"].toString()
        assertEquals(avatar, stored("avatar"))
        val image = URL(avatar).readBytes()
        // The bytes served at the avatar URL equal the file whose path the clip returned in
        // imagePath.
        assertArrayEquals(File(clipped.getStringExtra("imagePath")!!).readBytes(), image)
        // The photo was 200 × 100, so equal sides show it was clipped square.
        BitmapFactory.decodeByteArray(image, 0, image.size).run { assertEquals(width, height) }
    }

    @Test
    fun anAvatarReplyAfterTheTabsViewIsGoneIsStoredWithoutACrash() {
        val root = Host.login()
        // Opens the tab so its fragment exists before being detached.
        Touch.meList(root)
        // the tab's view is taken down while the fragment stays, then the upload's reply comes
        val me = main { root.supportFragmentManager.findFragmentById(R.id.fragment_container)!! }
        // Detach removes the fragment's view but keeps the fragment in the manager.
        main { root.supportFragmentManager.beginTransaction().detach(me).commitNow() }
        // Stands in for the network's reply to the avatar upload: the broadcast action is
        // urlMap[19], carrying code 200 and a new path.
        main { root.sendBroadcast(Intent(urlMap[19] as String).putExtra("data", """{"code":200,"data":"/upload/avatar/new.png"}""")) }
        instrumentation.waitForIdleSync()
        assertTrue(stored("avatar").toString().endsWith("/upload/avatar/new.png"))
        // The absence of this cache file shows the reply raised nothing the app logs there.
        assertFalse(getCacheFile("accessory", "异常日志.txt").exists())
    }

    @Test
    fun meRowsOpenSafetyShareAndAboutAndTheCacheIsMeasuredAndCleared() {
        val root = Host.login()
        // 3000 bytes, which the row later shows as 3000 / 1024 ≈ 2.93 KB.
        getCacheFile("image", "old.jpg").writeBytes(ByteArray(3000))
        val list = Touch.meList(root)
        // Rows 2, 3 and 5 open the safety screen, the share URL urlMap[21] and the about URL
        // urlMap[20].
        click(row(list, 2))
        assertEquals(SafetySetingActivity::class.java.name, nextStarted()!!.component!!.className)
        click(row(list, 3))
        assertEquals(urlMap[21], nextStarted()!!.getStringExtra("url"))
        click(row(list, 5))
        assertEquals(urlMap[20], nextStarted()!!.getStringExtra("url"))

        val clear = row(list, 6)
        assertEquals("2.93KB", text(root, R.id.size))
        click(clear)
        assertEquals("清理缓存完成", toast())
        assertFalse(getCacheFile("image", "old.jpg").exists())
        // The row is rebound after clearing, so it is looked up again by adapter position until
        // its size reads 0B.
        waitFor("size 0B") { list.findViewHolderForAdapterPosition(6)?.itemView?.findViewById<TextView>(R.id.size)?.text == "0B" }
    }

    @Test
    fun pushAliasIsSetAtLoginTheSwitchStopsAndResumesPushAndLogoutDropsBoth() {
        val root = Host.login()
        // Login sets the push alias to the user id.
        waitFor("alias") { JPushInterface.getAlias(context) == "1001" }
        assertFalse(JPushInterface.isPushStopped(context))

        val list = Touch.meList(root)
        // The first tap stops push and stores push_state 1; the second resumes it and stores 0.
        for (stopped in listOf(true, false)) {
            tap(row(list, 1).findViewById(R.id.swich))
            assertEquals(stopped, JPushInterface.isPushStopped(context))
            assertEquals(if (stopped) 1 else 0, stored("push_state"))
        }

        // Row 7 logs out: it clears the alias, stops push, removes the saved password, finishes
        // the root and opens login.
        click(row(list, 7))
        assertNull(JPushInterface.getAlias(context))
        assertTrue(JPushInterface.isPushStopped(context))
        assertNull(context.getSharedPreferences("com.renrevia.jiangong", 0).getString("password", null))
        assertTrue(root.isFinishing)
        follow(LoginActivity::class.java)
    }
}
