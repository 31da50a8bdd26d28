/*
 * Robolectric tests of the root screen after login, plus package-level helpers for the logged-in
 * user's database and the tab bar. query reads through the shared dataBase and closes it after
 * each read. loggedIn logs a user in and waits until the synced tables hold their expected row
 * counts and the message badge total is in. The tests cover the stored sync, logout through a new
 * intent, the home tab's carousel, notices, news and app grid, and news refreshes that shrink the
 * list. They also cover a title bar drawn before its title is set, the message tab's unread
 * counts, and the value types that DataBase.getData returns.
 */
package com.renrevia.cloudsynergy

import com.renrevia.cloudsynergy.Host.row
import com.renrevia.cloudsynergy.Host.started
import com.renrevia.cloudsynergy.Host.tap
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.android.api.JPushInterface
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.attendance.AttendanceActivity
import com.renrevia.cloudsynergy.custom_view.GridView
import com.renrevia.cloudsynergy.custom_view.ZcVerticalView
import com.renrevia.cloudsynergy.gdyy.MoreActivity
import com.renrevia.cloudsynergy.gdyy.SecondAppActivity
import com.renrevia.cloudsynergy.login.LoginActivity
import com.renrevia.cloudsynergy.root_page.MainFragment
import com.renrevia.cloudsynergy.root_page.MsgFragment
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.web_page.WebActivity
import com.renrevia.cloudsynergy.work_box.DataBase
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.okhttp
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.custom_view.RootHeadView
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import org.junit.Assert.assertFalse
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

// Helpers of RootTest and ContactsTest: the logged-in user's database, taps and lists of the root screen.

internal fun query(sql: String, vararg args: String) = dataBase.let { db -> db.getData(sql, *args).also { db.close() } }

/**
 * getData returns null for no rows (an empty table, checked in the last test), which counts as 0.
 */
internal fun count(table: String) = query("select * from $table")?.size ?: 0

/** Logs [code] (of organisation 100; 1005 and 1003 are left to these tests: the server keeps their reads and apps) in and waits until the server's rows are stored and the unread counts are on the message tab. */
internal fun loggedIn(code: String = "1005"): RootActivity = Host.login(code, "123456").also { root ->
    waitFor("the sync") {
        // 22 is the sum of the message tab's unread counts, 12 + 6 + 4, and it drops to 21 once a
        // notice is read.
        root.findViewById<ZcVerticalView>(R.id.zc).allCont == 22 &&
            listOf("department", "app_info", "message", "notice", "news", "picture_news", "organization").map(::count) == listOf(6, 14, 3, 10, 6, 4, 10)
    }
}

internal fun selectTab(root: RootActivity, index: Int) {
    // Tab index i is tapped at the centre of its quarter: index 1 at 1.5 / 4 of the bar's width.
    val zc = root.findViewById<ZcVerticalView>(R.id.zc)
    tap(zc, zc.width * (index + 0.5f) / 4, zc.height / 2f)
}

/**
 * Reads on the main thread; MeTest and PasswordTest import Host.text explicitly, and Kotlin
 * resolves that ahead of this package-level function.
 */
internal fun text(view: View, id: Int) = main { view.findViewById<TextView>(id).text.toString() }

@RunWith(RobolectricTestRunner::class)
class RootTest {
    @Test
    fun loginStoresTheSyncShowsFourTabsAndLogsOut() {
        val root = loggedIn()
        // single() fails unless exactly one user row was stored.
        val user = query("select * from user_info")!!.single()
        assertEquals(listOf("1005", "郑立新", "100", "http://oa.example/img/avatar/e1005.png", 0),
            listOf(user["user_id"], user["name"], user["pkOrg"], user["avatar"], user["push_state"]))
        // The common apps' ids in their sort order.
        assertEquals(listOf("11", "12", "14", "21"), query("select id from app_info where Commonly=1 order by sort")!!.map { it["id"] })
        // The top organisation is stored with an empty parent id.
        assertEquals("", query("select pid from organization where id='100'")!![0]["pid"])
        assertEquals("1005", JPushInterface.getAlias(root))
        // After login the server's newer version is offered in a dialog.
        waitFor("the update offer") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.versions_code)?.text == "1.0.250601001" }
        assertTrue(main { root.supportFragmentManager.findFragmentById(R.id.fragment_container) } is MainFragment)

        // the lock screen's "close" reaches the running root screen (singleTask) as a new intent
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, root.packageManager.getActivityInfo(root.componentName, 0).launchMode)
        // callActivityOnNewIntent delivers the intent to the running activity, as the system does
        // for a singleTask activity already on top.
        main { Host.instrumentation.callActivityOnNewIntent(root, Intent(root, RootActivity::class.java).putExtra("action", "close")) }
        // Closing logs out: the login screen starts, the root finishes, and the alias and saved
        // password are gone.
        started(LoginActivity::class.java)
        assertTrue(root.isFinishing)
        assertNull(JPushInterface.getAlias(root))
        assertNull(root.getSharedPreferences("com.renrevia.jiangong", 0).getString("password", null))
    }

    @Test
    fun homeTabShowsTheContentAndOpensTheApps() {
        val root = loggedIn()
        val list = root.findViewById<RecyclerView>(R.id.compound_list)
        // The home list has nine rows once the news is in.
        waitFor("news rows") { list.adapter!!.itemCount == 9 }
        assertEquals(4, row(list, 0).let { main { it.findViewById<LinearLayout>(R.id.viewGroup1).childCount } }) // a dot a picture
        // the notice line shows the next notice every 5 s; a tap opens the one shown
        val notice = row(list, 2)
        val switcher = notice.findViewById<TextSwitcher>(R.id.title_3)
        // The switcher holds the current and the incoming view, so the text of both is read.
        val shown = { (0 until switcher.childCount).map { (switcher.getChildAt(it) as TextView).text.toString() } }
        assertTrue(main(shown).contains("关于春节放假安排的通知"))
        // Under Robolectric SystemClock.sleep moves the fake clock by 5000 ms, making the
        // five-second switch due.
        main { SystemClock.sleep(5000) }
        waitFor("the next notice") { shown().contains("关于调整办公区门禁管理的通知") }
        click(notice)
        assertEquals("http://oa.example/cms/view.html?id=n03", started(WebActivity::class.java).getStringExtra("url"))
        assertEquals("集团召开年中工作会议", text(row(list, 3), R.id.name_5))
        assertEquals("第一分公司承建项目主体结构封顶", text(row(list, 4), R.id.title))
        // Row 3 shows the first news item, and tapping it opens that item's page.
        click(row(list, 3))
        assertEquals("http://oa.example/cms/view.html?id=g01", started(WebActivity::class.java).getStringExtra("url"))

        // a folder made common (as AlterCommonlyActivity saves it) joins the grid before "more apps"
        dataBase.let { it.setData("update app_info set sort=?,Commonly=? where id=?", 4, 1, "20"); it.close() }
        // The broadcast makes the home grid read the common apps again.
        main { root.sendBroadcast(Intent("ApplyingUpdate")) }
        val grid = row(list, 1).findViewById<GridView>(R.id.ggv)
        // One cell is 80 dp high, in pixels.
        val cell = 80 * root.resources.displayMetrics.density
        // Column i % 4 and row i / 4, each hit at its centre; index 5 is column 1 of the second
        // row.
        fun tapApp(i: Int) = tap(grid, grid.width / 4f * (i % 4 + 0.5f), grid.paddingTop + cell * (i / 4 + 0.5f))
        tapApp(0)
        started(AttendanceActivity::class.java)
        tapApp(1)
        assertEquals("/app/page.html?id=12", started(WebActivity::class.java).getStringExtra("url"))
        // With the four common apps at indexes 0–3, the folder stored with sort 4 sits at index 4
        // and more apps moves to 5.
        tapApp(4)
        started(SecondAppActivity::class.java).let { assertEquals(listOf("20", "项目管理"), listOf(it.getStringExtra("id"), it.getStringExtra("title"))) }
        tapApp(5)
        started(MoreActivity::class.java)
    }

    @Test
    fun aNewsRefreshWithFewerOrNoRowsShowsJustThose() {
        val root = loggedIn()
        val list = root.findViewById<RecyclerView>(R.id.compound_list)
        waitFor("news rows") { list.adapter!!.itemCount == 9 }
        row(list, 8)
        // the server now lists two news, then none
        dataBase.let { it.setData("delete from news where id not in (select id from news limit 2)"); it.close() }
        val titles = query("select title from news")!!.map { it["title"] }
        // The broadcast makes the home tab read the news again.
        main { root.sendBroadcast(Intent("gsxw")) }
        // Rows 3 and 4 show the remaining titles, in the order the query returned them.
        assertEquals(titles, listOf(text(row(list, 3), R.id.name_5), text(row(list, 4), R.id.title)))
        dataBase.let { it.setData("delete from news"); it.close() }
        main { root.sendBroadcast(Intent("gsxw")) }
        row(list, 2)
        // the removed rows' animation needs frames the host's clock does not run: ended at once
        main { list.itemAnimator!!.endAnimations() }
        waitFor("the rows settle") { !list.isAnimating }
        // With no news left only positions 0, 1 and 2 remain on screen.
        assertEquals(listOf(0, 1, 2), main { (0 until list.childCount).map { list.getChildAdapterPosition(list.getChildAt(it)) }.sorted() })
        assertFalse(getCacheFile("accessory", "异常日志.txt").exists())
    }

    @Test
    fun aTitleBarInflatedWithoutATitleLaysOutAndDraws() {
        // Inflated without a parent and without a title set.
        val page = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_main, null)
        val head = page.findViewById<RootHeadView>(R.id.root_head)
        // Measured, laid out and drawn at 1080 × 150 both before and after setTitle; the test
        // passes as long as no exception is thrown.
        head.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY))
        head.layout(0, 0, 1080, 150)
        head.draw(Canvas(Bitmap.createBitmap(1080, 150, Bitmap.Config.ARGB_8888)))
        head.setTitle("示范建工集团")
        head.draw(Canvas(Bitmap.createBitmap(1080, 150, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun messageTabShowsTheSubscriptionsWithTheirUnreadCounts() {
        // User 1003's reads are kept by the server, so its counts are fixed for this test.
        val root = loggedIn("1003")
        selectTab(root, 1)
        waitFor("the message tab") { root.supportFragmentManager.findFragmentById(R.id.fragment_container) is MsgFragment }
        val list = root.findViewById<RecyclerView>(R.id.compound_list)
        // Each row's title and unread count, joined by a space.
        fun shown() = (0..2).map { text(row(list, it), R.id.title) + " " + text(row(list, it), R.id.cont) }
        assertEquals(listOf("通知公告 12", "公司新闻 6", "图片新闻 4"), shown())

        // a notice read, then the messages synced again: the new count reaches the open tab and the badge
        okhttp.newCall(Request.Builder().url("http://oa.example/cms/view.html?id=n01").build()).execute().close()
        // urlMap[8] fetches the messages again, and the badge drops from 22 to 21, that is 11 + 6
        // + 4.
        requestNetwork(urlMap[8], null)
        waitFor("the new count") { root.findViewById<ZcVerticalView>(R.id.zc).allCont == 21 }
        assertEquals(listOf("通知公告 11", "公司新闻 6", "图片新闻 4"), shown())
        click(row(list, 1))
        assertEquals("http://oa.example/cms/list.html?type=gsxw", started(WebActivity::class.java).getStringExtra("url"))
    }

    @Test
    fun getDataTypesTheColumnsAsTheAppReadsThem() {
        // A database of its own name, so it does not share rows with the logged-in user's.
        val db = DataBase(RuntimeEnvironment.getApplication(), "t2:types")
        try {
            assertNull(db.getData("select * from user_info"))
            // the rows RootActivity and MeFragment write: a new user, push switched on, numbers from Gson
            db.setData("insert into user_info(user_id,mail,mobile,avatar,push_state,fingerprint,gesture,time,gesture_pw)values(?,?,?,?,?,?,?,?,?)",
                "1001", "a@b", "138", "", 0, 1, 1, 0, "[]")
            // true is stored as 1, as the check below shows.
            db.setData("update user_info set push_state=?,time=? where user_id=?", true, 30000, "1001")
            // Gson turns numbers into Doubles; 3.0 is read back as Int 3 in an integer column.
            db.setData("insert into app_info(id,sort,Commonly)values(?,?,?)", "11", 3.0, 1)
            db.setData("insert into notice(id,top)values(?,?)", "n1", 1.0)
            val user = db.getData("select * from user_info where user_id=?", "1001")!!.single()
            assertEquals(listOf(1, 1, 1, 30000, "[]", "1001"), listOf(user["push_state"], user["fingerprint"], user["gesture"], user["time"], user["gesture_pw"], user["user_id"]))
            // A column never written is still in the map, with a null value.
            assertTrue(user.containsKey("pkDept") && user["pkDept"] == null)
            val app = db.getData("select * from app_info")!![0]
            assertEquals(listOf(3, 1), listOf(app["sort"], app["Commonly"]))
            // notice.top is read back as a Float.
            assertEquals(1.0f, db.getData("select top from notice")!![0]["top"])
        } finally {
            // Closed even when an assertion fails.
            db.close()
        }
    }
}
