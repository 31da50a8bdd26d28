/*
 * Robolectric tests of the contacts features against a logged-in app and the stub server. They
 * cover the pinyin-sorted colleague list with its letter headers and letter bar, and the colleague
 * details. They also cover the organisation tree with its breadcrumb, paged server search, avatar
 * binding in reused rows, breadcrumb wrapping, and the pinyin letter flags. The private helpers
 * find rows of a RecyclerView through Host.row and pick them by their TextView labels. crumbs
 * reads the breadcrumb, which is itself a nested RecyclerView in row 1 of the HeadquartersActivity
 * list.
 */
package com.renrevia.cloudsynergy

import com.renrevia.cloudsynergy.Host.row
import com.renrevia.cloudsynergy.Host.started
import com.renrevia.cloudsynergy.Host.tap
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.custom_view.LetterIndexView
import com.renrevia.cloudsynergy.custom_view.StickyHeaderDecoration
import com.renrevia.cloudsynergy.root_page.AddrFragment
import com.renrevia.cloudsynergy.root_page.ColleagueInfoActivity
import com.renrevia.cloudsynergy.root_page.HeadquartersActivity
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.work_box.PinYin
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.custom_view.PathNaviView
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.Canvas
import android.graphics.Paint
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /**
     * Returns the friends list only after the fragment container holds an AddrFragment, so callers
     * never read the previous tab's views.
     */
    private fun contacts(root: RootActivity): RecyclerView {
        selectTab(root, 2)
        waitFor("the contacts tab") { root.supportFragmentManager.findFragmentById(R.id.fragment_container) is AddrFragment }
        return root.findViewById(R.id.friends)
    }

    /** The labels of the rows of a HeadquartersActivity list (tree nodes, people, the footer). */
    private fun labels(list: RecyclerView) = (0 until main { list.adapter!!.itemCount }).mapNotNull { (row(list, it) as? TextView)?.let { v -> main { v.text.toString() } } }

    /**
     * Clicks the first row that is a TextView with exactly this label; first throws if no row
     * matches.
     */
    private fun open(list: RecyclerView, label: String) =
        click((0 until main { list.adapter!!.itemCount }).map { row(list, it) }.first { (it as? TextView)?.text?.toString() == label })

    /**
     * The crumb labels are joined with no separator because every crumb after the first already
     * starts with " > ".
     */
    private fun crumbs(list: RecyclerView) = (row(list, 1) as RecyclerView).let { pn -> (0 until main { pn.adapter!!.itemCount }).joinToString("") { (row(pn, it) as TextView).let { t -> main { t.text.toString() } } } }

    @Test
    @Config(qualifiers = "h240dp") // short enough for the list to scroll
    fun contactsTabListsTheColleaguesByPinyinAndShowsTheirDetails() {
        val root = loggedIn()
        val list = contacts(root)
        // Row 0 holds the organisation and search buttons, so the colleagues start at row 1.
        assertEquals(listOf("高雅琴", "何子轩", "林海峰", "苏婉清", "郑立新", "周若兰"), (1..6).map { text(row(list, it), R.id.drawable_text) })
        // a letter header above the first colleague of each letter: 周 joins 郑 under Z
        assertEquals(listOf(true, true, true, true, true, false), (1..6).map { row(list, it).let { v -> main { list.layoutManager!!.getTopDecorationHeight(v) > 0 } } })
        // the letter bar scrolls to the letter's first colleague (row n is colleague n - 1); no "A": no scroll
        val bar = root.findViewById<LetterIndexView>(R.id.letter_list_view)
        // Each tap lands in the middle of the letter's slot, one of 28 equal slots: "H" has index
        // 8, so the tap falls at 8.5/28 of the bar's height.
        val first = listOf("H", "L", "A", "@", "S").map { letter ->
            tap(bar, bar.width / 2f, bar.height * ("@ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter) + 0.5f) / 28)
            main { (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() }
        }
        // H gives 2 (何), and L gives 3 (林). A has no colleague, so the list stays at 3. @ scrolls
        // back to the top row 0, and S gives 4 (苏).
        assertEquals(listOf(2, 3, 3, 0, 4), first)

        click(row(list, 2))
        val info = Host.launch(started(ColleagueInfoActivity::class.java))
        assertEquals(listOf("何子轩", "工程师", "手机号码\n13800000003", "所在部门\n工程管理部"),
            listOf(R.id.name, R.id.duty, R.id.item1, R.id.item5).map { Host.text(info, it) })
        click(info.findViewById(R.id.item1))
        // The phone item starts ACTION_DIAL with a tel: URI of the number shown in the row.
        assertEquals(Intent.ACTION_DIAL + " tel:13800000003", Host.nextStarted()!!.let { "${it.action} ${it.data}" })
        click(info.findViewById(R.id.img))
        // The preview is a dialog whose content view is an ImageView; it counts only once its
        // drawable is set.
        waitFor("the avatar preview") {
            (ShadowDialog.getLatestDialog()?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ImageView)?.drawable != null
        }
    }

    @Test
    fun organisationTreeIsBrowsedWithABreadcrumb() {
        val root = loggedIn()
        // The organisation button sits in the list's first row.
        click(row(contacts(root), 0).findViewById(R.id.organization))
        val hq = Host.follow(HeadquartersActivity::class.java)
        val list = hq.findViewById<RecyclerView>(R.id.list)
        assertEquals(listOf("示范建工集团"), labels(list))
        open(list, "示范建工集团")
        assertEquals(listOf("综合办公室", "财务部", "工程管理部", "第一分公司", "第二分公司"), labels(list))
        open(list, "工程管理部")
        open(list, "技术质量科")
        assertEquals(listOf("高雅琴"), labels(list))
        // Each level opened adds one crumb, and the title bar shows the last one.
        assertEquals("组织 > 示范建工集团 > 工程管理部 > 技术质量科", crumbs(list))
        assertEquals("技术质量科", main { hq.findViewById<HeadView>(R.id.head_view).centreString })

        // back up through the breadcrumb; opening a branch fetches its colleagues
        open(row(list, 1) as RecyclerView, " > 示范建工集团")
        open(list, "第一分公司")
        waitFor("the branch's colleagues") { count("department") == 9 }
        open(list, "项目管理部")
        assertEquals(listOf("吴静怡", "陈思远"), labels(list))
        // The root crumb "组织" brings back the single top node.
        open(row(list, 1) as RecyclerView, "组织")
        assertEquals(listOf("示范建工集团"), labels(list))
    }

    @Test
    fun colleagueSearchIsPagedFromTheServer() {
        val root = loggedIn()
        click(row(contacts(root), 0).findViewById(R.id.search))
        val hq = Host.follow(HeadquartersActivity::class.java)
        val list = hq.findViewById<RecyclerView>(R.id.list)
        val box = row(list, 0).findViewById<EditText>(R.id.search)
        main { box.setText("138"); box.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // 22 rows are the search box, 20 people and the footer.
        waitFor("page 1") { list.adapter!!.itemCount == 22 }
        // 20 of the 21 colleagues, then the rest; the footer tells whether more are left
        val footer = { row(list, main { list.adapter!!.itemCount } - 1) }
        assertEquals("加载更多", labels(list).last())
        click(footer())
        waitFor("page 2") { list.adapter!!.itemCount == 23 }
        // Labels cover the people plus the footer, so minus one gives 21 people and 21 distinct
        // names, with no one repeated across pages.
        assertEquals(listOf(21, 21), labels(list).let { listOf(it.size - 1, it.toSet().size - 1) })
        assertEquals("已经到底了", labels(list).last())
        click(footer())
        // Tapping the footer once everything is loaded fetches nothing and only shows a toast.
        assertEquals("没有更多内容了", Host.toast())

        // a hit of another branch, whose list was never opened, opens with its details
        val again = row(list, 0).findViewById<EditText>(R.id.search)
        main { again.setText("罗志强"); again.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // 3 rows are the search box, the single hit and the footer.
        waitFor("the hit") { list.adapter!!.itemCount == 3 }
        open(list, "罗志强")
        val info = Host.launch(started(ColleagueInfoActivity::class.java))
        assertEquals(listOf("罗志强", "市场专员"), listOf(R.id.name, R.id.duty).map { Host.text(info, it) })
    }

    @Test
    fun anOrganisationWithNothingUnderItShowsAnEmptyListWithItsBreadcrumb() {
        val root = loggedIn()
        // a branch with nothing under it yet
        dataBase.let { it.setData("insert into organization(id,type,pid,text)values(?,?,?,?)", "130", "0", "100", "第三分公司"); it.close() }
        click(row(contacts(root), 0).findViewById(R.id.organization))
        val list = Host.follow(HeadquartersActivity::class.java).findViewById<RecyclerView>(R.id.list)
        open(list, "示范建工集团")
        assertEquals(listOf("综合办公室", "财务部", "工程管理部", "第一分公司", "第二分公司", "第三分公司"), labels(list))
        open(list, "第三分公司")
        // Opening an empty branch shows a toast and still moves to that level.
        assertEquals("未找到匹配项目", Host.toast())
        // the rows on screen (before anything scrolls the list) are no longer the branches
        waitFor("the list laid out") { !list.isLayoutRequested }
        // Only the attached child views are read here, so branch rows left on screen from the
        // previous level would appear even though the adapter is empty.
        assertEquals(emptyList<String>(), main { (0 until list.childCount).mapNotNull { (list.getChildAt(it) as? TextView)?.text?.toString() } })
        assertEquals(emptyList<String>(), labels(list))
        assertEquals("组织 > 示范建工集团 > 第三分公司", crumbs(list))
        assertFalse(getCacheFile("accessory", "异常日志.txt").exists())
    }

    @Test
    @Config(qualifiers = "h240dp") // few rows bound, so a person far down has no avatar loaded yet
    fun aReusedRowKeepsTheAvatarOfItsOwnPerson() {
        val root = loggedIn()
        click(row(contacts(root), 0).findViewById(R.id.search))
        val list = Host.follow(HeadquartersActivity::class.java).findViewById<RecyclerView>(R.id.list)
        val box = row(list, 0).findViewById<EditText>(R.id.search)
        main { box.setText("138"); box.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor("page 1") { list.adapter!!.itemCount == 22 }
        // Row 1 is the first person; its avatar is the left compound drawable.
        val first = row(list, 1) as TextView
        waitFor("the first avatar") { first.compoundDrawables[0] != null }
        // the row's holder is bound to the last person, then back to the first, whose avatar is in memory
        fun avatar() = main { (first.compoundDrawables[0] as BitmapDrawable).bitmap }
        main {
            val holder = list.getChildViewHolder(first)
            // Binding the same holder to position 20 and then back to 1 starts an avatar load for
            // position 20 that will finish after the row belongs to person 1 again.
            list.adapter!!.bindViewHolder(holder, 20)
            list.adapter!!.bindViewHolder(holder, 1)
        }
        val shown = avatar()
        // the last person's avatar arrives later and must not land on the row (a rebind of the row
        // gives a new drawable of the same picture)
        val end = System.currentTimeMillis() + 3000
        // Polls for up to 3 s while the bitmap stays the same object; a late load for position 20
        // landing on this row would replace it and fail the assertSame.
        while (System.currentTimeMillis() < end && avatar() === shown) Thread.sleep(50)
        assertSame(shown, avatar())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aWrappedBreadcrumbIsMeasuredTallEnoughForAllItsRows() {
        val context = RuntimeEnvironment.getApplication()
        // Row height and text size are given in px so that the test's own Paint measures the text
        // exactly as the view does.
        val path = PathNaviView(context, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.pathNavi_row_height, "45px").addAttribute(R.attr.pathNavi_text_size, "30px").build())
        val items = listOf("示范建工集团", "工程管理部", "技术质量科", "第一分公司", "项目管理部")
        // as wide as the widest single item, so each item wraps onto a row of its own
        val paint = Paint().apply { textSize = 30f }
        // Ten pixels wider than the widest "> item" at 30 px, so no two items fit on one row.
        val width = items.maxOf { paint.measureText("> $it") }.toInt() + 10
        // The root "组织" plus five items makes six entries, expected on six rows.
        path.setData(ArrayList<Map<String, Any>>((listOf("组织") + items).map { mapOf<String, Any>("text" to it) }))
        path.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        path.layout(0, 0, path.measuredWidth, path.measuredHeight)
        val baselines = ArrayList<Float>()
        // The Canvas subclass records the baseline y of every drawText call.
        path.draw(object : Canvas(Bitmap.createBitmap(width, 1000, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                baselines.add(y)
                super.drawText(text, x, y, paint)
            }
        })
        // Baselines below the first 45 px row, counted by distinct y, give the rows after the
        // first; adding one for the first row must make six.
        assertEquals(6, baselines.filter { it > 45 }.toSet().size + 1)
        // The lowest baseline must lie inside the measured height, so measuring has to count every
        // wrapped row.
        assertTrue("${baselines.maxOrNull()} within ${path.measuredHeight}", baselines.maxOf { it } <= path.measuredHeight)
    }

    @Test
    fun pinyinOrdersNamesInTheirLetterGroups() {
        val pinyin = PinYin()
        // A Chinese character gives its upper-case pinyin, a Latin letter is upper-cased, and a
        // digit stays as it is.
        assertEquals(listOf("ZHANG", "LV", "A", "1"), listOf('张', '吕', 'a', '1').map(pinyin::convert))
        // AddrFragment's order (pinyin of the first character) keeps each letter group of the headers together
        val sorted = listOf("周若兰", "alice", "郑立新", "Bob", "吕明", "何子轩", "1号楼", "艾青").sortedBy { pinyin.convert(it[0]) }
        val decor = StickyHeaderDecoration(1f, 1f, 1f)
        // A name starting with a digit falls under '#', and the others take the first letter of
        // their key: 1号楼 gives #, alice and 艾青 give A.
        assertEquals("#AABHLZZ", sorted.map { decor.getFlag(mapOf("name" to it)) }.joinToString(""))
        // An empty name also gets '#' rather than failing.
        assertEquals('#', decor.getFlag(mapOf("name" to "")))
    }
}
