/*
 * Robolectric test that drives the mailbox screen with synthetic touches and a hand-stepped clock.
 * After login it checks the list's rows, then pulls the list down and checks how long the refresh
 * spinner lasts. Finally it taps the header's right icon to open the accounts drawer and moves the
 * check mark to another account. drag posts one whole gesture on the main thread. pass steps the
 * shadow clock in 16 ms frames, and can also call computeScroll so scroller-driven motion such as
 * the drawer's slide moves on.
 */
package com.renrevia.cloudsynergy

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.mail.MailBoxActivity
import com.renrevia.cloudsynergy.work_box.userInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MailBoxTest {
    /** A finger moving over [view] through the points (x, y) given in pairs. */
    private fun drag(view: View, vararg xy: Float) = main {
        // Every event shares the down time t, and the event time grows by 20 ms per array index;
        // since i steps by 2, successive points are 40 ms apart.
        val t = SystemClock.uptimeMillis()
        for (i in xy.indices step 2) {
            // The first pair is DOWN, the last is UP and any pair between is MOVE; with a single
            // pair the 0 branch wins, so only a DOWN is sent.
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xy.size - 2 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, xy[i], xy[i + 1], 0))
        }
    }

    /** Lets [ms] of the app's time pass, frame by frame, drawing's scroll step included (Robolectric does not draw). */
    private fun pass(ms: Long, scrolling: View? = null) = repeat((ms / 16).toInt()) {
        // One repetition is one 16 ms frame and the count is ms / 16 rounded down: pass(2900)
        // gives 181 frames (2896 ms) and pass(200) gives 12 frames (192 ms).
        ShadowSystemClock.advanceBy(Duration.ofMillis(16))
        // Drawing would call computeScroll each frame, so it is called here by hand on the main
        // thread.
        scrolling?.let { main { it.computeScroll() } }
        // Lets callbacks that fall due by the new clock time run before the next frame.
        Host.instrumentation.waitForIdleSync()
    }

    @Test
    fun mailListRefreshAndAccountDrawer() {
        Host.login()
        // The drawer's header later shows this mail (checked below), so the profile must be loaded
        // before the screen opens.
        waitFor("the user's mail") { userInfo["mail"] == "linhaifeng@sfjg.example" }
        val box = Host.launch(Intent(RuntimeEnvironment.getApplication(), MailBoxActivity::class.java)) as MailBoxActivity
        val list = box.findViewById<RecyclerView>(R.id.mail_list)
        // Fails with a NullPointerException if position i has no bound view holder.
        fun row(list: RecyclerView, i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        main {
            // Four items: mail rows, then a footer at position 3 carrying the load-more text.
            assertEquals(4, list.adapter!!.itemCount)
            assertEquals(listOf("王小明", "异常报告", "2020.12.03"), listOf(R.id.name, R.id.mail_name, R.id.time).map { row(list, 2).findViewById<TextView>(it).text.toString() })
            assertEquals("加载更多", row(list, 3).findViewById<TextView>(R.id.modo).text.toString())
        }

        // pull down: the spinner shows, and hides again three seconds later
        val refresh = box.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // x stays at 160 while y goes 20, 60, 200, 400; the repeated last point puts the UP where
        // the final MOVE was, after a 380 px pull.
        drag(refresh, 160f, 20f, 160f, 60f, 160f, 200f, 160f, 400f, 160f, 400f)
        waitFor("the spinner") { refresh.isRefreshing }
        // the layout calls its listener when its spinner's view animation ends, which Robolectric never ends
        main { (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        // 2896 ms advanced is still short of three seconds, so the spinner must still show; the
        // next 192 ms takes the total to 3088 ms.
        pass(2900)
        assertEquals(true, main { refresh.isRefreshing })
        pass(200)
        waitFor("the refresh's end") { !refresh.isRefreshing }

        // the head's right icon opens the drawer of accounts; the tapped account gets the check mark
        val head = box.findViewById<View>(R.id.head_view)
        // Taps the centre of a square as tall as the header at its right end: x = width −
        // height/2, y = height/2; the two equal pairs give DOWN then UP.
        drag(head, head.width - head.height / 2f, head.height / 2f, head.width - head.height / 2f, head.height / 2f)
        val drawer = box.findViewById<DrawerLayout>(R.id.drawer_view)
        // The drawer's slide is passed to computeScroll on the drawer for 31 frames (496 ms).
        pass(500, drawer)
        val right = box.findViewById<View>(R.id.right_drawer)
        waitFor("the drawer") { drawer.isDrawerOpen(right) }
        assertEquals("linhaifeng@sfjg.example", main { right.findViewById<TextView>(R.id.name).text.toString() })
        val accounts = box.findViewById<RecyclerView>(R.id.mail_manage)
        // Lists the resource ids that the left, top, right and bottom compound drawables were
        // created from, with null for an empty slot.
        fun icons(i: Int) = main { (row(accounts, i) as TextView).compoundDrawables.map { it?.let { d -> shadowOf(d).createdFromResId } } }
        // Account row 1 starts with the check mark on its right; row 3 holds the empty placeholder
        // in that slot.
        assertEquals(listOf(R.mipmap.mail_new, null, R.mipmap.check, null), icons(1))
        assertEquals(R.drawable.empty, icons(3)[2])
        click(main { row(accounts, 3) })
        // The right drawable of row 1 turns to the placeholder, and the next line checks that the
        // mark has reached row 3.
        waitFor("the check mark moved") { shadowOf((row(accounts, 1) as TextView).compoundDrawables[2]).createdFromResId == R.drawable.empty }
        assertEquals(R.mipmap.check, icons(3)[2])
    }
}
