/*
 * Builds a home page as one RecyclerView driven by the mutable list data, whose rows are maps
 * keyed by "type": a picture banner, a grid of common apps, a rotating notice title, and news rows
 * appended after those three fixed rows. Rows are filled from the local database through setTpxw,
 * setGsxw, setTzgg and the app_info query, first in onActivityCreated and again when a broadcast
 * with a matching action arrives, after which only the affected row positions are notified. A
 * shared Handler drives banner paging and notice rotation by posting partial updates with
 * payloads, and onTouch pauses and resumes them while the user touches those views. Clicks are
 * routed through one listener by view id and tag to WebActivity, or through the grid listener to
 * other screens. The receiver is registered in onAttach and unregistered in onDestroy, where all
 * pending handler callbacks are also dropped.
 */
package com.renrevia.cloudsynergy.root_page

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.attendance.AttendanceActivity
import com.renrevia.cloudsynergy.custom_view.DrawableTextView
import com.renrevia.cloudsynergy.custom_view.GridView
import com.renrevia.cloudsynergy.custom_view.RootHeadView
import com.renrevia.cloudsynergy.gdyy.MoreActivity
import com.renrevia.cloudsynergy.gdyy.SecondAppActivity
import com.renrevia.cloudsynergy.web_page.WebActivity
import com.renrevia.cloudsynergy.work_box.companyName
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.renrevia.cloudsynergy.work_box.DataBase
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

/**
 * Implements OnTouchListener itself so the banner ViewPager and the notice row share one onTouch,
 * which tells them apart by whether the touched view is a ViewPager.
 */
class MainFragment : Fragment(), View.OnTouchListener {
    /**
     * Opened in onAttach with MODE_PRIVATE; being lateinit, reading it before onAttach throws.
     */
    lateinit var sp: SharedPreferences
    /**
     * Glide request manager bound to this fragment in onAttach, so image loads follow the
     * fragment's lifecycle; the banner, the news rows and the app grid all load through it.
     */
    lateinit var glide: RequestManager

    /**
     * Each action reloads one part of data from a fresh database handle, closes the handle and
     * notifies only the positions that changed: 0 banner, 1 apps, 2 notice, 3 onward news. Every
     * branch needs the fragment's view, since requireView throws when there is none.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ApplyingUpdate" -> {//刷新常用应用快捷入口
                    val db = dataBase
                    // The new app list gets the current last entry of row 1 appended, which is the
                    // fixed more-apps entry because onActivityCreated inserted the apps ahead of
                    // it; the list then replaces row 1's data. E.g. old [A, B, more] and query [A,
                    // C] give [A, C, more].
                    db.getData("select * from app_info where Commonly=1 order by sort")?.apply {
                        @Suppress("UNCHECKED_CAST")
                        val last = (data[1]["data"] as ArrayList<MutableMap<String, Any>>).last()
                        add(last)
                        data[1]["data"] = this
                    }
                    requireView().findViewById<RecyclerView>(R.id.compound_list).adapter
                        ?.notifyItemChanged(1)
                    db.close()
                }
                "gsxw" -> {//刷新公司新闻
                    // Drops every news row (type 5 and 6) so setGsxw can append a fresh set after
                    // the three fixed rows. The list is told the old rows went and the new ones
                    // came, as their counts may differ.
                    val old = data.size - 3
                    // old is taken before removal; with only the three fixed rows it is 0 and
                    // nothing is removed. E.g. 8 rows give old 5, and if the reload brings 4 news
                    // rows, positions 3 to 7 are reported removed and 3 to 6 inserted.
                    if (data.size > 3) {
                        data.removeAll { it["type"] as Int > 4 }
                    }

                    val db = dataBase
                    setGsxw(db)
                    db.close()
                    requireView().findViewById<RecyclerView>(R.id.compound_list).adapter?.apply {
                        notifyItemRangeRemoved(3, old)
                        notifyItemRangeInserted(3, data.size - 3)
                    }
                }
                "tpxw" -> {//刷新图片新闻
                    val db = dataBase
                    setTpxw(db)
                    db.close()

                    requireView().findViewById<RecyclerView>(R.id.compound_list).adapter
                        ?.notifyItemChanged(0)
                }
                "tzgg" -> {//刷新通知公告
                    val db = dataBase
                    setTzgg(db)
                    db.close()

                    requireView().findViewById<RecyclerView>(R.id.compound_list).adapter
                        ?.notifyItemChanged(2)
                }
            }
        }
    }

    /**
     * Replaces row 2's title with the whole notice list; when getData gives null the previous list
     * stays. The notice row reads this list by index in its payload bind and on click.
     */
    fun setTzgg(db: DataBase) {
        db.getData("select * from notice")?.apply {
            data[2]["title"] = this
        }
    }

    /**
     * The query gives every news row type 6, then the first is switched to 5, so the first item
     * uses the large main_type5 layout and the rest main_type6. Rows are appended, so callers must
     * first remove old news rows, as the gsxw branch does.
     */
    fun setGsxw(db: DataBase) {
        db.getData("select *,6 as type from news")?.apply {
            this[0]["type"] = 5
            data.addAll(this)
        }
    }

    /**
     * Stores the picture list as row 0's data, from which the banner pages and their indicators
     * are built on the next full bind of that row.
     */
    fun setTpxw(db: DataBase) {
        db.getData("select * from picture_news")?.apply {
            data[0]["data"] = this
        }
    }

    /**
     * Created while the fragment object is built, normally on the main thread, so its runnables
     * may touch views; both rotations share it and onDestroy clears it.
     */
    val handler = Handler()
    /**
     * Sends a payload-only change to row 0 so the partial bind just advances the ViewPager instead
     * of rebuilding its adapter; a skip during layout only loses one tick, since the repost still
     * happens.
     */
    val bannerRunnable: Runnable = object : Runnable {
        override fun run() {
            //当recyclerview对控件滚动的时候不要刷新，不然會捕捉到異常
            if (!requireView().findViewById<RecyclerView>(R.id.compound_list).isComputingLayout)
                requireView().findViewById<RecyclerView>(R.id.compound_list).adapter
                    ?.notifyItemChanged(0, "viewPage")
            // Reposts itself, so the banner advances every 3 seconds until removeCallbacks(bannerRunnable) or
            // onDestroy stops it.
            handler.postDelayed(this, 3000)
        }
    }
    /**
     * The TextSwitcher payload makes the partial bind step noticeIndex and show the next title,
     * leaving the rest of row 2 untouched.
     */
    val noticeRunnable: Runnable = object : Runnable {
        override fun run() {
            //当recyclerview对控件滚动的时候不要刷新，不然會捕捉到異常
            if (!requireView().findViewById<RecyclerView>(R.id.compound_list).isComputingLayout)
                requireView().findViewById<RecyclerView>(R.id.compound_list).adapter
                    ?.notifyItemChanged(2, "TextSwitcher")
            // Reposts itself, so the notice title changes every 5 seconds until
            // removeCallbacks(noticeRunnable) or onDestroy stops it.
            handler.postDelayed(this, 5000)
        }
    }

    /**
     * Every event other than up or cancel removes the pending rotation, so nothing changes under
     * the user's finger; up or cancel posts it again after the full interval. Returning false
     * leaves the event to the view, so swiping and clicking still work.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (v is ViewPager)
                    handler.postDelayed(bannerRunnable, 3000)
                else
                    handler.postDelayed(noticeRunnable, 5000)
            }
            else -> {
                if (v is ViewPager)
                    handler.removeCallbacks(bannerRunnable)
                else
                    handler.removeCallbacks(noticeRunnable)
            }
        }
        return false
    }

    /**
     * Registers the receiver for the four refresh actions with the attaching context, where it
     * stays until onDestroy. Glide is set up here, before onActivityCreated builds the adapter
     * that uses it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        sp = context.getSharedPreferences("com.renrevia.jiangong", Context.MODE_PRIVATE)

        IntentFilter().run {
            addAction("ApplyingUpdate")
            addAction("gsxw")
            addAction("tzgg")
            addAction("tpxw")
            context.registerReceiver(receiver, this)
        }
        glide = Glide.with(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * Fills data before the adapter is attached: notices, news, banner pictures and common apps
     * all come from one database handle, which is closed before any view work.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<RootHeadView>(R.id.root_head).setTitle(companyName)
        val db = dataBase
        setTzgg(db)
        setGsxw(db)
        setTpxw(db)
        val appInfo = db.getData("select * from app_info where Commonly=1 order by sort")
        db.close()
        // Tells the RecyclerView that item changes do not alter its own size, so the frequent
        // payload updates from the runnables do not force a relayout of the list itself.
        requireView().findViewById<RecyclerView>(R.id.compound_list).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.compound_list).layoutManager =
            LinearLayoutManager(requireActivity())
        // Apps go in at index 0, ahead of the fixed more-apps entry, which keeps that entry last;
        // the ApplyingUpdate branch relies on this when it takes last().
        appInfo?.apply {
            @Suppress("UNCHECKED_CAST")
            (data[1]["data"] as ArrayList<MutableMap<String, Any>>).addAll(0, this)
        }

        // An anonymous adapter whose fields (indices, request options, listeners) are declared
        // below its methods and shared by all rows; its view types are the type values stored in
        // data.
        requireView().findViewById<RecyclerView>(R.id.compound_list).adapter = object :
            RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            inner class VIEWHOLDER1(itemView: View) : ViewHolder(itemView)
            inner class VIEWHOLDER2(itemView: View) : ViewHolder(itemView)
            inner class VIEWHOLDER3(itemView: View) : ViewHolder(itemView)
            inner class VIEWHOLDER4(itemView: View) : ViewHolder(itemView)
            inner class VIEWHOLDER5(itemView: View) : ViewHolder(itemView)
            inner class VIEWHOLDER6(itemView: View) : ViewHolder(itemView)


            override fun getItemCount(): Int {
                return data.size
            }

            // Returns the row's type value; onCreateViewHolder sends any type other than 1 to 5 to
            // the type 6 layout.
            override fun getItemViewType(position: Int): Int {
                return data[position]["type"] as Int
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return when (viewType) {
                    1 -> VIEWHOLDER1(layoutInflater.inflate(R.layout.main_type1, parent, false)).apply {
                        itemView.findViewById<ViewPager>(R.id.myViewPager1).setOnTouchListener(this@MainFragment)

                    }
                    2 -> VIEWHOLDER2(layoutInflater.inflate(R.layout.main_type2, parent, false)).apply {
                        itemView.findViewById<GridView>(R.id.ggv).setOnSelectListener(gvlistener)
                    }
                    3 -> VIEWHOLDER3(layoutInflater.inflate(R.layout.main_type3, parent, false)).apply {
                        itemView.findViewById<TextSwitcher>(R.id.title_3).setFactory {//必须先设置工厂
                            TextView(requireActivity()).apply {
                                setTextColor(Color.BLACK)
                            }
                        }
                        // The item view gets android.R.id.button2 so the shared listener can tell
                        // a notice click from banner images (button1) and news rows.
                        itemView.id = android.R.id.button2
                        itemView.setOnClickListener(listener)
                        itemView.setOnTouchListener(this@MainFragment)
                    }
                    4 -> VIEWHOLDER4(layoutInflater.inflate(R.layout.main_type4, parent, false)).apply {
                        itemView.findViewById<DrawableTextView>(R.id.my_sent).setOnClickListener(listener)
                        itemView.findViewById<DrawableTextView>(R.id.backlog).setOnClickListener(listener)
                        itemView.findViewById<DrawableTextView>(R.id.copy_to).setOnClickListener(listener)
                    }
                    5 -> VIEWHOLDER5(layoutInflater.inflate(R.layout.main_type5, parent, false)).apply {
                        itemView.setOnClickListener(listener)
                    }
                    else -> VIEWHOLDER6(layoutInflater.inflate(R.layout.main_type6, parent, false)).apply {
                        itemView.setOnClickListener(listener)
                    }
                }
            }

            // Payloads come only from the two runnables; with none the full bind runs. A payload
            // only moves the banner or swaps the notice text, so existing views and the pager
            // adapter are reused.
            override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
                if (payloads.isEmpty()) {
                    onBindViewHolder(holder, position)
                } else {
                    payloads.forEach {
                        when (it) {
                            "viewPage" -> {//ViewPager自动轮播
                                // Advances only when there is more than one indicator, i.e. more
                                // than one picture. Starting near list.size * 100 and adding one
                                // per tick stays far below the Integer.MAX_VALUE page count.
                                if (holder.itemView.findViewById<LinearLayout>(R.id.viewGroup1).childCount > 1) {
                                    holder.itemView.findViewById<ViewPager>(R.id.myViewPager1).currentItem =
                                        holder.itemView.findViewById<ViewPager>(R.id.myViewPager1).currentItem + 1
                                }
                            }
                            "TextSwitcher" -> {//定时更换标题
                                @Suppress("UNCHECKED_CAST")
                                (data[position]["title"] as ArrayList<Map<String, Any>>?)?.apply {
                                    // noticeIndex is advanced before reading, e.g. with 3 titles it
                                    // reads index 1, 2, 0, 1…. The click listener uses the same
                                    // noticeIndex % size, so a click opens the title currently shown.
                                    noticeIndex++
                                    holder.itemView.findViewById<TextSwitcher>(R.id.title_3)
                                        .setText(this[noticeIndex % size]["title"].toString())
                                }

                            }
                        }
                    }
                }
            }

            // Full bind: the row map becomes the item tag first, which the listener's else branch
            // reads for news rows; type 3 then replaces the tag with its title list.
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val data = data[position]
                holder.itemView.tag = data
                when (data["type"]) {
                    //myViewPager1 viewGroup1
                    1 -> {
                        @Suppress("UNCHECKED_CAST")
                        data["data"]?.apply {
                            val list = this as ArrayList<Map<String, Any>>
                            // Adds or removes indicator views one at a time until there is one per
                            // picture; e.g. after setTpxw brings 5 pictures, 3 indicators grow by
                            // two, and 2 pictures remove one.
                            while (list.size != holder.itemView.findViewById<LinearLayout>(R.id.viewGroup1).childCount) {
                                if (list.size > holder.itemView.findViewById<LinearLayout>(R.id.viewGroup1).childCount) {
                                    val view = View(requireActivity())
                                    // Each indicator is a dp13 by dp2 bar with dp3 side and top
                                    // margins and a dp8 bottom margin, semi-transparent white
                                    // (alpha 0x99) until setPrimaryItem highlights it.
                                    view.layoutParams = LinearLayout.LayoutParams(
                                        resources.getDimension(R.dimen.dp13).toInt(),
                                        resources.getDimension(R.dimen.dp2).toInt()
                                    )
                                    val mlp = view.layoutParams as LinearLayout.LayoutParams
                                    mlp.setMargins(
                                        resources.getDimension(R.dimen.dp3).toInt(),
                                        resources.getDimension(R.dimen.dp3).toInt(),
                                        resources.getDimension(R.dimen.dp3).toInt(),
                                        resources.getDimension(R.dimen.dp8).toInt()
                                    )
                                    view.setBackgroundColor(Color.argb(0X99, 255, 255, 255))
                                    holder.itemView.findViewById<LinearLayout>(R.id.viewGroup1).addView(view)
                                } else {
                                    holder.itemView.findViewById<LinearLayout>(R.id.viewGroup1).removeViewAt(
                                        holder.itemView.findViewById<LinearLayout>(R.id.viewGroup1).childCount - 1
                                    )
                                }
                            }
                            // A new PagerAdapter with its own view cache is made on each full bind
                            // of row 0, capturing the list that row holds at bind time.
                            holder.itemView.findViewById<ViewPager>(R.id.myViewPager1).adapter =
                                object : PagerAdapter() {
                                    val cache = mutableListOf<ImageView>()
                                    override fun isViewFromObject(view: View, obj: Any): Boolean {
                                        return view === obj
                                    }

                                    override fun getCount(): Int {
                                        // Reports Integer.MAX_VALUE pages and maps each page to a
                                        // picture with position % list.size, so the banner can
                                        // loop in both directions.
                                        return Integer.MAX_VALUE
                                    }

                                    //圖片
                                    override fun instantiateItem(container: ViewGroup, position: Int): Any {
                                        val view: ImageView
                                        // Reuses an ImageView released by destroyItem when one is
                                        // cached; new ones get the shared listener and id button1
                                        // so a click opens that page's url.
                                        if (cache.isEmpty()) {
                                            view = ImageView(container.context).apply {
                                                scaleType = ImageView.ScaleType.FIT_XY
                                                setOnClickListener(listener)
                                                id = android.R.id.button1
                                            }
                                        } else {
                                            view = cache.removeAt(cache.size - 1)
                                        }
                                        // The picture map becomes the tag that the button1 click
                                        // branch reads for its url. E.g. with 3 pictures, page 301
                                        // shows list[1].
                                        view.tag = list[position % list.size]

                                        // Clearing first cancels a load still pending on a
                                        // recycled view, so an older picture cannot land on it
                                        // after the new one; the load is sized to 688 by 190 and
                                        // falls back to options1's error image.
                                        glide.clear(view)
                                        glide
                                            .load(getUrlString(list[position % list.size]["imgPath"].toString()))
                                            .apply(options1)
                                            .override(688, 190)
                                            .into(view)
                                        container.addView(view)
                                        return view
                                    }

                                    // E.g. with 4 pictures, moving from page 400 to 401 dims
                                    // indicator 0 (400 % 4) and highlights indicator 1 (401 % 4).
                                    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
                                        // setPrimaryItem is called repeatedly for the same page.
                                        // lastBannerPage remembers the last highlighted page, so the
                                        // indicators are only repainted when the page changes: the
                                        // old one is dimmed and the new one highlighted.
                                        if (lastBannerPage != position) {
                                            holder.itemView.findViewById<LinearLayout>(R.id.viewGroup1)
                                                .getChildAt(lastBannerPage % list.size).setBackgroundColor(
                                                    Color.argb(
                                                        0X99,
                                                        255, 255, 255
                                                    )
                                                )
                                            holder.itemView.findViewById<LinearLayout>(R.id.viewGroup1)
                                                .getChildAt(position % list.size)
                                                .setBackgroundColor(resources.getColor(R.color.mediumturquoise))
                                            lastBannerPage = position
                                        }
                                    }

                                    // Detaches the page, keeps its ImageView in cache for the next
                                    // instantiateItem, and drops its drawable so the cached view
                                    // holds no image.
                                    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                                        val view = obj as ImageView
                                        container.removeView(view)
                                        cache.add(view)
                                        view.setImageDrawable(null)
                                    }
                                }
                            // Starts at list.size * 100, a multiple of the list size, so the first
                            // picture shows first and about a hundred loops of swiping back
                            // remain; e.g. 4 pictures start at page 400.
                            holder.itemView.findViewById<ViewPager>(R.id.myViewPager1).currentItem = list.size * 100

                            // Removing before posting keeps a single banner loop running however
                            // often row 0 is rebound; the first tick runs once the handler reaches
                            // the post.
                            handler.removeCallbacks(bannerRunnable)
                            handler.post(bannerRunnable)
                        }
                    }
                    2 -> {
                        // The grid gets row 1's app list, including the more-apps entry; without
                        // data the grid keeps what it last showed.
                        if (data["data"] != null) {
                            @Suppress("UNCHECKED_CAST")
                            holder.itemView.findViewById<GridView>(R.id.ggv).setData(
                                data["data"] as List<Map<String, Any>>,
                                glide
                            )
                        }
                    }
                    3 -> {
                        //通知公告
                        data["title"]?.apply {
                            holder.itemView.tag = data["title"]
                            handler.removeCallbacks(noticeRunnable)
                            handler.post(noticeRunnable)
                        }
                    }
                    4 ->
                        data["reminderWork"].let {
                            @Suppress("UNCHECKED_CAST")
                            it as Array<Map<String, Any>>
                            if (it[0]["cont"] != 0) {
                                holder.itemView.findViewById<TextView>(R.id.my_sent_cont).visibility = View.VISIBLE
                                holder.itemView.findViewById<TextView>(R.id.my_sent_cont).text =
                                    it[0]["cont"].toString()
                            } else
                                holder.itemView.findViewById<TextView>(R.id.my_sent_cont).visibility = View.GONE


                            if (it[1]["cont"] != 0) {
                                holder.itemView.findViewById<TextView>(R.id.backlog_cont).visibility = View.VISIBLE
                                holder.itemView.findViewById<TextView>(R.id.backlog_cont).text =
                                    it[1]["cont"].toString()
                            } else
                                holder.itemView.findViewById<TextView>(R.id.backlog_cont).visibility = View.GONE


                            if (it[2]["cont"] != 0) {
                                holder.itemView.findViewById<TextView>(R.id.copy_to_cont).visibility = View.VISIBLE
                                holder.itemView.findViewById<TextView>(R.id.copy_to_cont).text =
                                    it[2]["cont"].toString()
                            } else
                                holder.itemView.findViewById<TextView>(R.id.copy_to_cont).visibility = View.GONE

                        }
                    5 -> {//公司新闻
                        // Title and date are cast straight to String, so they must be text in the
                        // news rows; the large image is sized 686 by 188 with options5's error
                        // image.
                        holder.itemView.findViewById<TextView>(R.id.name_5).text = data["title"] as String
                        holder.itemView.findViewById<TextView>(R.id.time_5).text = data["date"] as String
                        glide
                            .load(getUrlString(data["imgPath"].toString()))
                            .override(686, 188)
                            .apply(options5)
                            .into(holder.itemView.findViewById(R.id.img_5))
                        // Set again after the full-bind tag; the listener's else branch reads the
                        // url from it.
                        holder.itemView.tag = data
                    }
                    else -> {
                        // Type 6 rows show the same fields in the smaller main_type6 layout with a
                        // 200 by 150 image and options6's error image.
                        holder.itemView.findViewById<TextView>(R.id.title).text = data["title"] as String
                        holder.itemView.findViewById<TextView>(R.id.time).text = data["date"] as String
                        glide
                            .load(getUrlString(data["imgPath"].toString()))
                            .override(200, 150)
                            .apply(options6)
                            .into(holder.itemView.findViewById(R.id.img))
                        holder.itemView.tag = data
                    }

                }

            }

            // lastBannerPage is the last primary banner page and noticeIndex the notice title counter. Both live
            // in the adapter, so they are shared by every bind of their row.
            var lastBannerPage = 0
            var noticeIndex = 0


            // Error images shown when a load fails: banner for the pages, m0 for the large news
            // item and gsxw for the small ones.
            var options1: RequestOptions = RequestOptions()
                .error(R.mipmap.banner)//加载失败显示的图片
            var options5: RequestOptions = RequestOptions()
                .error(R.mipmap.m0)//加载失败显示的图片
            var options6: RequestOptions = RequestOptions()
                .error(R.mipmap.gsxw)//加载失败显示的图片

            // One click listener for all rows, dispatched on view id: button1 banner images,
            // button2 the notice row, any other id a view whose tag is a map with a url. Each
            // opens WebActivity with the url passed through getUrlString.
            var listener: View.OnClickListener = View.OnClickListener {
                when (it.id) {
                    android.R.id.button1 -> {//ViewPager的onclick事件
                        val map = it.tag as MutableMap<*, *>

                        startActivity(Intent(requireActivity(), WebActivity::class.java).apply {
                            putExtra("url", getUrlString(map["url"].toString()))
                        })
                    }
                    android.R.id.button2 -> {//TextSwitcher的onclick事件
                        // The tag is a list only once a notice list was bound; before that the
                        // click is ignored.
                        if (it.tag is ArrayList<*>) {
                            @Suppress("UNCHECKED_CAST")
                            val titles = it.tag as ArrayList<Map<String, Any>>

                            startActivity(Intent(requireActivity(), WebActivity::class.java).apply {
                                putExtra(
                                    "url",
                                    getUrlString(titles[noticeIndex % titles.size]["url"].toString())
                                )
                            })
                        }

                    }
                    else -> {
                        val map = it.tag as MutableMap<*, *>

                        startActivity(Intent(requireActivity(), WebActivity::class.java).apply {
                            putExtra("url", getUrlString(map["url"].toString()))
                        })
                    }
                }
            }


            // Checked in order: sign opens AttendanceActivity, gdyy (the fixed more-apps entry)
            // opens MoreActivity, a folder opens SecondAppActivity with its id and text as title,
            // and anything else opens WebActivity. Unlike listener, this url is passed as stored,
            // without getUrlString.
            var gvlistener: GridView.SelectListener = object : GridView.SelectListener {
                override fun selectOn(selectItem: Map<Any, Any>) {
                    when {
                        selectItem["nativeName"] == "sign" ->
                            startActivity(Intent(requireActivity(), AttendanceActivity::class.java))
                        selectItem["nativeName"] == "gdyy" ->
                            startActivity(Intent(requireActivity(), MoreActivity::class.java))
                        selectItem["isFolder"] == "1" ->
                            startActivity(Intent(requireActivity(), SecondAppActivity::class.java).apply {
                                putExtra("id", selectItem["id"].toString())
                                putExtra("title", selectItem["text"].toString())
                            })
                        else ->
                            startActivity(Intent(requireActivity(), WebActivity::class.java).apply {
                                putExtra("url", selectItem["url"].toString())
                            })
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Passing null drops every pending banner and notice tick so none reach the view afterwards;
     * the receiver registered in onAttach is unregistered through the fragment's context when it
     * still has one.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        context?.unregisterReceiver(receiver)
    }

    /**
     * Holds the three fixed rows in order: banner (type 1) at 0, app grid (type 2) at 1 and notice
     * (type 3) at 2; the positions notified by the receiver and runnables assume this order. Row 1
     * starts with only the more-apps entry, and news rows are appended after position 2.
     */
    val data: ArrayList<MutableMap<String, Any>> = arrayListOf(
        mutableMapOf(
            "type" to 1
        )
        ,
        mutableMapOf(
            "type" to 2,
            "data" to arrayListOf(
                mapOf(
                    "id" to "gdyy",
                    "icon" to R.mipmap.main_type2_more,
                    "text" to "更多应用",
                    "sort" to 99,
                    "relationCode" to "层级ID用点分家在哪里",
                    "nativeName" to "gdyy",
                    "pid" to "父级ID",
                    "url" to ""
                )
            )
        )
        ,
        mutableMapOf(
            "type" to 3
        )
    )


}
