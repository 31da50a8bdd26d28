package com.renrevia.cloudsynergy

import com.renrevia.cloudsynergy.Host.row
import com.renrevia.cloudsynergy.Host.tap
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.follow
import com.renrevia.cloudsynergy.Host.instrumentation
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.nextStarted
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.Host.toast
import com.renrevia.cloudsynergy.Host.launch
import com.renrevia.cloudsynergy.Host.server
import com.renrevia.cloudsynergy.attendance.AttendanceActivity
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.gdyy.AlterCommonlyActivity
import com.renrevia.cloudsynergy.gdyy.MoreActivity
import com.renrevia.cloudsynergy.gdyy.SecondAppActivity
import com.renrevia.cloudsynergy.root_page.MainFragment
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.okhttp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    private fun ids(group: Map<String, Any>) = (group["childs"] as List<*>).map { (it as Map<*, *>)["id"] }

    private fun grid(list: View, row: Int) = row(list as RecyclerView, row).findViewById<View>(R.id.ggv)

    /** Logged in, the home tab's last grid cell ("more apps") tapped: the apps screen. */
    private fun openMore(code: String, password: String): MoreActivity {
        val root = Host.login(code, password)
        val home = main { root.supportFragmentManager.fragments.first() as MainFragment }
        val cells = { (home.data[1]["data"] as List<*>).size }
        waitFor("common apps on the home tab") { cells() > 1 }
        Touch.cell(grid(root.findViewById(R.id.compound_list), 1), main(cells) - 1)
        return follow(MoreActivity::class.java)
    }

    /** The title bar's right action of [activity]: the common apps editor. */
    private fun openEditor(activity: MoreActivity): AlterCommonlyActivity {
        val head = activity.findViewById<View>(R.id.head_view)
        tap(head, head.width - head.height / 2f, head.height / 2f)
        return follow(AlterCommonlyActivity::class.java)
    }

    /** The cells of group [group] in the common apps editor. */
    private fun cells(alter: AlterCommonlyActivity, group: Int) =
        row(alter.findViewById(R.id.compound_list), group).findViewById<RecyclerView>(R.id.cell_list)

    /** The "+" or "-" of a cell. */
    private fun button(alter: AlterCommonlyActivity, group: Int, index: Int): View =
        row(cells(alter, group), index).findViewById(R.id.btn)

    private fun centre(v: View) = main { (v.left + v.right) / 2f to (v.top + v.bottom) / 2f }

    /**
     * A long press on [grid] at [from], dragged in ten steps to [to] and lifted. The lift follows the last
     * step at once: a cell held past the grid's edge scrolls it on every frame, so the app is never idle.
     */
    private fun drag(grid: View, from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val down = main { SystemClock.uptimeMillis() } - 2000
        for (i in -1..11) main {
            val (x, y) = if (i < 0) from else if (i > 10) to else from.first + (to.first - from.first) * i / 10 to from.second + (to.second - from.second) * i / 10
            val action = if (i < 0) MotionEvent.ACTION_DOWN else if (i > 10) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { grid.dispatchTouchEvent(it); it.recycle() }
        }.also { if (i != 10) instrumentation.waitForIdleSync() }
    }

    @Test
    fun moreAppsOpenFoldersAndAppsAndTheEditedCommonAppsAreSavedAndSentOnBack() {
        val more = openMore("1002", "abc12345")
        val rows = more.findViewById<RecyclerView>(R.id.compound_list)
        assertEquals(listOf("常用应用", "行政办公", "项目管理", "人事服务"),
            (0..3).map { row(rows, it) }.map { main { it.findViewById<TextView>(R.id.title).text.toString() } })
        val before = server.commonApps("1002")
        assertEquals(before, ids(more.data[0]))
        assertEquals(listOf("22", "23"), ids(more.data[2]))
        Touch.cell(grid(rows, 0), before.indexOf("11"))
        assertEquals(AttendanceActivity::class.java.name, nextStarted()!!.component!!.className)
        Touch.cell(grid(rows, 2), 1)
        val folder = follow(SecondAppActivity::class.java)
        assertEquals("质量资料", folder.findViewById<HeadView>(R.id.head_view).centreString)
        click(row(folder.findViewById(R.id.app_list), 0))
        assertEquals("/app/page.html?id=231", nextStarted()!!.getStringExtra("url"))
        // a folder in a folder opens one level deeper
        val project = launch(Intent(more, SecondAppActivity::class.java).putExtra("id", "20").putExtra("title", "项目管理"))
        click(row(project.findViewById(R.id.app_list), 2))
        val nested = follow(SecondAppActivity::class.java)
        assertEquals(2, main { nested.findViewById<RecyclerView>(R.id.app_list).adapter!!.itemCount })

        val alter = openEditor(more)
        click(button(alter, 0, 1))
        click(button(alter, 3, 0))
        // a long press on the first common app, dragged just past the second one's centre
        val common = cells(alter, 0)
        drag(common, centre(row(common, 0)), centre(row(common, 1)).let { (x, y) -> x + 20 to y })
        val edited = listOf(before[2], before[0], before[3], "31")
        assertEquals(edited, ids(alter.data[0]))

        main { alter.onBackPressed() }
        waitFor("common apps sent") { server.commonApps("1002") == edited }
        assertEquals(edited, dataBase.getData("select id from app_info where Commonly=1 order by sort")!!.map { it["id"] })
        main { instrumentation.callActivityOnRestart(more) }
        assertEquals(edited, ids(more.data[0]))
    }

    @Test
    fun commonAppsStayBetweenThreeAndSeven() {
        val alter = openEditor(openMore("1003", "123456"))
        val common = { ids(alter.data[0]) }
        while (common().size > 3) click(button(alter, 0, 0))
        click(button(alter, 0, 0))
        assertEquals("常用应用不可低于3个", toast())
        assertEquals(3, common().size)

        val folder = { (1..3).first { ids(alter.data[it]).isNotEmpty() } }
        while (common().size < 7) click(button(alter, folder(), 0))
        click(button(alter, folder(), 0))
        assertEquals("常用应用最多为7个", toast())
        val seven = common()
        assertEquals(7, seven.size)
        // the first dragged down onto the first of the second grid row: the cells between shift back,
        // in the data as on the screen
        val grid = cells(alter, 0)
        drag(grid, centre(row(grid, 0)), centre(row(grid, 4)).let { (x, y) -> x to y + 20 })
        val moved = seven.subList(1, 5) + seven[0] + seven.subList(5, 7)
        assertEquals(moved, common())
        assertEquals((alter.data[0]["childs"] as List<*>).map { (it as Map<*, *>)["text"] },
            (0..6).map { main { row(grid, it).findViewById<TextView>(R.id.name).text.toString() } })
        // back tapped twice: the common apps are saved, the first folder's are not taken for them
        main { alter.onBackPressed(); alter.onBackPressed() }
        waitFor("seven common apps sent") { okhttp.dispatcher.runningCallsCount() == 0 && server.commonApps("1003") == moved }
    }

    @Test
    @Config(qualifiers = "+h240dp") // short enough for the common apps' row to leave the screen
    fun aFolderRowTakingTheCommonAppsRowsViewDragsNothing() {
        val alter = openEditor(openMore("1018", "123456"))
        val list = alter.findViewById<RecyclerView>(R.id.compound_list)
        // the common apps' row scrolled just off the top; an app added from the next folder has its
        // view recycled, and the last folder, scrolled into sight, takes it
        main { list.scrollBy(0, list.getChildAt(0).height + 10) }
        instrumentation.waitForIdleSync()
        assertEquals(null, main { list.findViewHolderForAdapterPosition(0) })
        click(button(alter, 1, 0))
        main { list.scrollBy(0, list.computeVerticalScrollRange()) }
        val (common, folder) = ids(alter.data[0]) to ids(alter.data[3])
        val grid = cells(alter, 3)
        drag(grid, centre(row(grid, 0)), centre(row(grid, 1)).let { (x, y) -> x + 20 to y })
        assertEquals(common, ids(alter.data[0]))
        assertEquals(folder, ids(alter.data[3]))
    }
}
