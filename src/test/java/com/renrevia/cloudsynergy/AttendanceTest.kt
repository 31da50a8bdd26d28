package com.renrevia.cloudsynergy

import com.renrevia.cloudsynergy.Host.tap
import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.toast
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.attendance.AttendanceActivity
import com.renrevia.cloudsynergy.attendance.AttendanceFragment
import com.renrevia.cloudsynergy.attendance.StatisticsFragment
import com.renrevia.cloudsynergy.custom_view.CalendarNX
import com.renrevia.cloudsynergy.custom_view.GridCalendarView
import com.renrevia.cloudsynergy.work_box.getCacheFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AttendanceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Logs in, grants the location permission and opens attendance; waits for the sites. */
    private fun open(code: String = "1001"): AttendanceActivity {
        Host.login(code)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val attendance = Host.launch(Intent(app, AttendanceActivity::class.java)) as AttendanceActivity
        val list = attendance.findViewById<RecyclerView>(R.id.compound_list)
        waitFor("the sites and today's records") { runCatching { attendance.siteList }.isSuccess && list.adapter != null }
        return attendance
    }

    /** The platform's GPS fix, as the device gets it; the location client looks again a second later. */
    private fun locate(latitude: Double, longitude: Double) {
        main {
            shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude })
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    @Test
    fun signInFromThePlatformsLocation() {
        val attendance = open()
        val button = attendance.findViewById<TextView>(R.id.sign_btn)
        val range = attendance.findViewById<CheckBox>(R.id.range)
        waitFor("the clock") { button.text.matches(Regex("""\d\d:\d\d\n签到""")) }
        click(button)
        assertEquals("未进入签到范围,请刷新位置信息", toast())

        locate(30.2742, 120.1553)
        waitFor("the range check") { range.isChecked }
        assertEquals("已进入签到范围", main { range.text.toString() })
        click(button)
        waitFor("the sign-in") { ShadowToast.getTextOfLatestToast()?.toString() == "签到成功" }
        val record = Host.server.signIns("1001").last()
        assertEquals(listOf("30.2742", "120.1553"), listOf(record["lat"], record["lng"]))

        val list = attendance.findViewById<RecyclerView>(R.id.compound_list)
        waitFor("today's record") { list.adapter?.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(record["creat_on"]!!.substring(11, 16),
            main { list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.time).text.toString() })
    }

    /** The tab menu's tab at [x] (a share of its width), tapped; waits until the tab shown so far is gone. */
    private fun toTab(attendance: AttendanceActivity, x: Float) {
        val menu = attendance.findViewById<View>(R.id.sign_menu)
        val shown = main { attendance.supportFragmentManager.findFragmentById(R.id.fragment_container)!! }
        tap(menu, menu.width * x, menu.height / 2f)
        waitFor("the other tab") { shown.context == null }
    }

    /** Shows a new [fragment] in the tab's place and keeps the tab shown so far on the back stack, without its view. */
    private fun stack(attendance: AttendanceActivity, fragment: () -> Fragment) = main {
        attendance.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment()).addToBackStack(null).commit()
        attendance.supportFragmentManager.executePendingTransactions()
    }

    private fun crashed() = getCacheFile("accessory", "异常日志.txt").exists()

    @Test
    fun aFixBeforeTheSitesIsOutOfRange() {
        Host.login()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locate(30.2741, 120.1551)
        synchronized(Host.server) {  // the sites are not in yet when the first fix comes
            val attendance = Host.launch(Intent(app, AttendanceActivity::class.java)) as AttendanceActivity
            assertEquals("未进入签到范围", main { attendance.findViewById<CheckBox>(R.id.range).text.toString() })
        }
        assertFalse(crashed())
    }

    @Test
    fun aFixAfterLeavingTheSignInTabIsNotShown() {
        val attendance = open()
        synchronized(Host.server) { toTab(attendance, 0.75f) }  // (replies held until the sign-in tab is gone)
        locate(30.2742, 120.1553)  // the fix comes a second later
        Host.instrumentation.waitForIdleSync()
        assertFalse(crashed())
    }

    @Test
    fun leavingStatisticsBeforeTheDayIsShown() {
        val attendance = open()
        synchronized(Host.server) {  // (replies held until the tab they were asked for is gone)
            toTab(attendance, 0.75f)
            // back to the sign-in tab within the 200 ms the day waits for its page
            toTab(attendance, 0.25f)
            ShadowSystemClock.advanceBy(Duration.ofMillis(300))
            Host.instrumentation.waitForIdleSync()
        }
        assertFalse(crashed())
    }

    @Test
    fun tabsOnTheBackStackLeaveTheirViewsAlone() {
        val attendance = open()
        // sign-in on the back stack: its clock stops and the month's records pass it by
        stack(attendance) { StatisticsFragment() }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        val month = attendance.findViewById<TextView>(R.id.selector_month)
        waitFor("the month") { month.text.toString().endsWith("月") }
        Host.instrumentation.waitForIdleSync()
        assertFalse(crashed())
        // statistics on the back stack: today's records pass it by
        stack(attendance) { AttendanceFragment() }
        val list = attendance.findViewById<RecyclerView>(R.id.compound_list)
        waitFor("today's records") { list.adapter != null }
        Host.instrumentation.waitForIdleSync()
        assertFalse(crashed())
    }

    @Test
    fun todaysRecordsComeWithTheMonthAfterTheDay() {
        val attendance = open("1003")  // an account of its own: the server keeps today's sign-ins across tests
        locate(30.2742, 120.1553)
        waitFor("the range check") { attendance.findViewById<CheckBox>(R.id.range).isChecked }
        click(attendance.findViewById(R.id.sign_btn))
        val list = attendance.findViewById<RecyclerView>(R.id.compound_list)
        waitFor("today's record") { list.adapter?.itemCount == 2 }
        val hint = {
            val pager = attendance.findViewById<ViewPager2>(R.id.viewPager)
            (pager?.getChildAt(0) as RecyclerView?)?.findViewHolderForAdapterPosition(pager.currentItem)?.itemView?.findViewById<TextView>(R.id.today_hint)?.text?.toString()
        }
        synchronized(Host.server) {  // the month's records come after the day is shown
            toTab(attendance, 0.75f)
            waitFor("today's page") { hint() != null }
            ShadowSystemClock.advanceBy(Duration.ofMillis(300))
            Host.instrumentation.waitForIdleSync()
        }
        waitFor("today's count") { hint() == "今日签到：1次" }
    }

    @Test
    fun statisticsShowMonthsOfDaysAndTheirRecords() {
        val attendance = open()
        val menu = attendance.findViewById<View>(R.id.sign_menu)
        val signIn = main { attendance.supportFragmentManager.findFragmentById(R.id.fragment_container)!! }
        // Unlike a device, Robolectric still delivers a broadcast to a receiver that is unregistered after it
        // was sent: the server holds its replies until the sign-in tab is gone.
        synchronized(Host.server) {
            tap(menu, menu.width * 0.75f, menu.height / 2f)
            waitFor("the statistics tab") { signIn.context == null }
        }
        val statistics = main { attendance.supportFragmentManager.findFragmentById(R.id.fragment_container) as StatisticsFragment }
        val month = attendance.findViewById<TextView>(R.id.selector_month)
        val now = Calendar.getInstance()
        val thisMonth = "${now[Calendar.YEAR]}年${now[Calendar.MONTH] + 1}月"
        waitFor("this month") { month.text.toString() == thisMonth }
        val pager = attendance.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(2412, main { pager.adapter!!.itemCount })
        assertEquals("1900-01 2100-12", listOf(0, 2411).joinToString(" ") { SimpleDateFormat("yyyy-MM").format(statistics.getDate(it).time) })

        // the month picker moves the calendar to June 2025, whose records the server holds
        click(month)
        val picker = main { ShadowDialog.getLatestDialog() }
        main {
            picker.findViewById<NumberPicker>(R.id.year).value = 2025
            picker.findViewById<NumberPicker>(R.id.month).value = 6
        }
        click(picker.findViewById(R.id.tv_finish))
        waitFor("June 2025") { month.text.toString() == "2025年6月" }
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))  // the jump's delayed day payload comes before the tap, as for a user
        val page = { (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)?.itemView }
        val calendar = { page()?.findViewById<GridCalendarView>(R.id.calendarView) }
        waitFor("the marked days") { field<List<String>>(calendar(), "contentData")?.containsAll(listOf("2025-06-10", "2025-06-11")) == true }
        main {
            val days = field<List<CalendarNX.NXmap>>(calendar(), "data")!!
            assertEquals(35, days.size)  // 2025-06-01 is a Sunday: five whole weeks
            assertEquals("十五", days[9].toString())  // 2025-06-10, the 15th of the fifth lunar month
        }
        // tap 10 June (second row, third column)
        val view = calendar()!!
        tap(view, view.width / 7f * 2.5f, view.height / 5f * 1.5f)
        waitFor("the day's records") { page()!!.findViewById<TextView>(R.id.today_hint).text.toString() == "今日签到：2次" }
        assertEquals(2, main { page()!!.findViewById<RecyclerView>(R.id.history).adapter!!.itemCount })

        click(attendance.findViewById(R.id.this_day))
        waitFor("today") { month.text.toString() == thisMonth }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(view: Any?, name: String): T? = view?.let {
        GridCalendarView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(it) as T?
    }

    @Test
    fun theSignInRangeIsTheDistanceToAnySite() {
        val attendance = open()
        // sites: 30.2741,120.1551 within 300 m; 30.29,120.12 within 500 m; 0.001° of latitude is 111.3 m
        main {
            assertTrue(attendance.isOnRange(30.2741, 120.1551))
            assertTrue(attendance.isOnRange(30.2741 + 0.0026, 120.1551))   // 289 m north
            assertFalse(attendance.isOnRange(30.2741 + 0.0028, 120.1551))  // 312 m north
            assertTrue(attendance.isOnRange(30.2741, 120.1551 - 0.0030))   // 288 m west: longitude shrinks with cos(lat)
            assertFalse(attendance.isOnRange(30.2741, 120.1551 - 0.0033))  // 317 m west
            assertTrue(attendance.isOnRange(30.29 - 0.0044, 120.12))       // 490 m from the second site
            assertFalse(attendance.isOnRange(30.29 - 0.0046, 120.12))      // 512 m
        }
    }

    @Test
    fun lunarDatesOfTheCalendar() {
        val nx = CalendarNX()
        fun day(y: Int, m: Int, d: Int) = nx.getCalendarList(y, m).first { it.isThisMonth && it.sd == d }.toString()
        // 春节 2024 after a twelfth month of 30 days; the first and last new years of the range
        assertEquals(listOf("三十", "初一", "初一", "初一"), listOf(day(2024, 2, 9), day(2024, 2, 10), day(1900, 1, 31), day(2100, 2, 9)))
        // 2023 has a leap second month: 二月 from 02-20, 闰二月 from 03-22, 三月 from 04-20
        assertEquals(listOf("三十", "初一", "廿九", "初一"), listOf(day(2023, 3, 21), day(2023, 3, 22), day(2023, 4, 19), day(2023, 4, 20)))
        // 2025: 端午 (五月初五) 05-31, 闰六月 from 07-25, 中秋 (八月十五) 10-06
        assertEquals(listOf("初五", "初一", "十五"), listOf(day(2025, 5, 31), day(2025, 7, 25), day(2025, 10, 6)))
        assertEquals(listOf("初十", "二十", "廿一"), listOf(day(2024, 2, 19), day(2024, 2, 29), day(2024, 3, 1)))

        // whole weeks from Sunday: February 2024 starts on a Thursday
        val feb = nx.getCalendarList(2024, 2)
        assertEquals(listOf(35, 29), listOf(feb.size, feb.count { it.isThisMonth }))
        assertEquals(listOf(1, 28, 3, 2), listOf(feb.first().sm, feb.first().sd, feb.last().sm, feb.last().sd))
        assertEquals(42, nx.getCalendarList(2025, 3).size)   // 31 days from a Saturday: six weeks
        assertEquals(28, nx.getCalendarList(2015, 2).size)   // 28 days from a Sunday: four weeks
        // the first and last pages reach into 1899 and 2101
        assertEquals(listOf(1899, 2101), listOf(nx.getCalendarList(1900, 1).first().sy, nx.getCalendarList(2100, 12).last().sy))
    }
}
