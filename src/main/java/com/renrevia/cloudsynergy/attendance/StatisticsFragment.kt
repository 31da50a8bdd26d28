/*
 * Shows a month-by-month attendance calendar and the records of a chosen day. Records arrive
 * through a broadcast whose action is urlMap[14]. onAttach registers the receiver and asks for the
 * current month, and each page change asks for that page's month. The receiver files every record
 * into m_data under its yyyy-MM-dd prefix and rebinds the visible page, whose calendar marks the
 * days found among the m_data keys. A day is chosen by a tap on the calendar (a CalendarNX.NXmap
 * payload) or through setCalendarView (an Int day payload), and both paths end in refreshList,
 * which fills that day's count line and record list.
 */
package com.renrevia.cloudsynergy.attendance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.CalendarNX
import com.renrevia.cloudsynergy.custom_view.DrawableTextView
import com.renrevia.cloudsynergy.custom_view.GridCalendarView
import com.renrevia.cloudsynergy.work_box.context_all
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import com.bigkoo.pickerview.TimePickerView
import com.bigkoo.pickerview.listener.CustomListener
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class StatisticsFragment : Fragment(), View.OnClickListener {
    /**
     * Records grouped by the first ten characters of their creat_on value, the yyyy-MM-dd day.
     * Entries are added by the receiver and never removed here, so months fetched earlier stay
     * available when the user pages back.
     */
    var m_data = hashMapOf<String, ArrayList<Map<String,String>>>()

    private lateinit var pvCustomTime: TimePickerView
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val filter = IntentFilter()
        // The receiver is registered before the request is sent, so the reply broadcast cannot
        // arrive while nothing is listening for it.
        filter.addAction(urlMap[14] as String)
        context.registerReceiver(receiver,filter)
        requestNetwork(urlMap[14] as String,
            mapOf("month" to SimpleDateFormat("yyyy-MM").format(Date())))
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_statistics, container, false);
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // One page per month, counted from January 1900. getDate and getPageIndex convert between
        // a page position and its month.
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter =
            object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                // The page and the last payload shown in its day list.
                private var shown: Pair<Int, Any>? = null
                // A tap on a day in the calendar rebinds the current page with the tapped NXmap as
                // its payload, which leads to the payload branch of onBindViewHolder and from
                // there to refreshList.
                private val select=object : GridCalendarView.SelectListener{
                    override fun selectOn(xmap: CalendarNX.NXmap) {

                        val currentItem = requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem
                        notifyItemChanged(currentItem,xmap)
                    }

                }
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    val holder = object : RecyclerView.ViewHolder(
                        layoutInflater.inflate(
                            R.layout.attendance_calendar, parent, false
                        )) {}
                    // Every page shares the single select listener, which reads the current page
                    // from the ViewPager2 rather than from the holder.
                    holder.itemView.findViewById<GridCalendarView>(R.id.calendarView).setOnSelectListener(
                       select
                    )
                    return holder
                }


                override fun getItemCount(): Int {
                    // 201 years of 12 months, so positions 0 to 2411 cover January 1900 through
                    // December 2100.
                    return 2412
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val date = getDate(position)
                    // Only the day keys are passed, so each newly received record can add a mark
                    // for its day.
                    holder.itemView.findViewById<GridCalendarView>(R.id.calendarView).setContentData(
                        m_data.keys.toList()
                    )
                    // Calendar months are 0-based, so 1 is added before the month is passed to
                    // getCalendarList.
                    holder.itemView.findViewById<GridCalendarView>(R.id.calendarView).setData(
                        calendarNX.getCalendarList(
                            date[Calendar.YEAR],
                            date[Calendar.MONTH] + 1
                        )
                    )
                }

                override fun onBindViewHolder(
                    holder: RecyclerView.ViewHolder,
                    position: Int,
                    payloads: MutableList<Any>
                ) {
                    // An empty payload list means a full rebind. A non-empty one comes from select
                    // (NXmap) or from setCalendarView (Int day of month).
                    if (payloads.isEmpty()) {
                        onBindViewHolder(holder, position)
                        // setData cleared the selection and the day list is left as it was, so the
                        // day this page showed is shown again with the records now known.
                        shown?.let { if (it.first == position) onBindViewHolder(holder, position, mutableListOf(it.second)) }

                    } else {

                        // Only the last payload is kept, because it is the day the list ends up
                        // showing.
                        shown = position to payloads.last()
                        for (payload in payloads)
                            when (payload) {
                                is Int -> {
                                    // The listener is detached around callOnClickDay so that
                                    // select does not react to this programmatic click and queue
                                    // another rebind.
                                    holder.itemView.findViewById<GridCalendarView>(R.id.calendarView).setOnSelectListener(null)
                                    holder.itemView.findViewById<GridCalendarView>(R.id.calendarView).callOnClickDay(payload)
                                    holder.itemView.findViewById<GridCalendarView>(R.id.calendarView).setOnSelectListener(select
                                    )
                                    // Position is turned back into a year and a 1-based month. For
                                    // example, position 25 gives 1900 + 25/12 = 1902 and 1 + 25%12
                                    // = 2.
                                    refreshList(holder,position/12+1900,1+position%12,payload)
                                }
                                is CalendarNX.NXmap -> {
                                    refreshList(holder,payload.sy,payload.sm, payload.sd)
                                }
                            }

                    }
                }
                // Colors and enlarges everything from index 5 to the end. With the label used in
                // refreshList, this styles the count and the trailing character, so the label must
                // stay five characters long.
                private fun getSpannable(str:String):SpannableString{
                    val spanableInfo = SpannableString(str)

                    spanableInfo.setSpan(ForegroundColorSpan(resources.getColor(R.color.coral)), 5,
                        str.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    spanableInfo.setSpan(AbsoluteSizeSpan(resources.getDimension(R.dimen.sp18).toInt()), 5, str.length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    return spanableInfo
                }
               // Builds the day key from y, m and d. Month 3 and day 5, for example, give a key
               // ending in -03-05, matching the substring(0, 10) keys written by the receiver.
               public fun refreshList(holder: RecyclerView.ViewHolder,y:Int,m:Int, d:Int){
                   holder.itemView.findViewById<TextView>(R.id.today_hint).text = getSpannable("今日签到：${m_data[String.format("%d-%02d-%02d", y, m, d)]?.size?:0}次")


                   // A new layout manager and adapter are set on every call. The inner adapter
                   // captures y, m and d, so it always shows the day it was built for.
                   holder.itemView.findViewById<RecyclerView>(R.id.history).layoutManager = LinearLayoutManager(activity)
                   holder.itemView.findViewById<RecyclerView>(R.id.history).adapter=object ://详细记录
                       RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                       override fun onCreateViewHolder(
                           parent: ViewGroup,
                           viewType: Int
                       ): RecyclerView.ViewHolder {
                           return object : RecyclerView.ViewHolder(
                               layoutInflater.inflate(
                                   R.layout.attendance_type2, parent, false
                               )
                           ) {}
                       }
                       override fun getItemCount(): Int {
                       // A day with no key counts 0 records, which leaves the list empty.
                       return   m_data[String.format("%d-%02d-%02d", y, m, d)]?.size?:0}

                       override fun onBindViewHolder(
                           holder: RecyclerView.ViewHolder,
                           position: Int
                       ) {
                           // line1 and line2 are the connectors above and below a record. They are
                           // hidden at the first and last rows, and both are hidden when the day
                           // has a single record.
                           if(position==0){
                               holder.itemView.findViewById<View>(R.id.line1).visibility=View.GONE
                           }else{
                               holder.itemView.findViewById<View>(R.id.line1).visibility=View.VISIBLE
                           }
                           if(position==itemCount-1){
                               holder.itemView.findViewById<View>(R.id.line2).visibility=View.GONE
                           }else{
                               holder.itemView.findViewById<View>(R.id.line2).visibility=View.VISIBLE
                           }

                               // The !! holds because itemCount is above 0 only when the key
                               // exists.
                               val map = m_data[String.format("%d-%02d-%02d", y, m, d)]!![position]
                           // Characters 11 to 15 of creat_on, the HH:mm part when the value starts
                           // with yyyy-MM-dd HH:mm.
                           holder.itemView.findViewById<DrawableTextView>(R.id.time).text = map["creat_on"].toString().substring(11,16)
                           holder.itemView.findViewById<TextView>(R.id.address).text = map["address"].toString()
                       }
                   }
               }
            }

        requireView().findViewById<ViewPager2>(R.id.viewPager)
            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Each page change updates the title and asks for that month's records. The answer
                // comes back through the receiver, not through this callback.
                override fun onPageSelected(position: Int) {
                    val date = getDate(position)
                    requireView().findViewById<TextView>(R.id.selector_month).text =
                        "${date[Calendar.YEAR]}年${date[Calendar.MONTH] + 1}月"
                    // The month is sent as yyyy-MM, the same shape as the request sent in
                    // onAttach.
                    requestNetwork(urlMap[14] as String,mapOf("month" to String.format("%d-%02d",date[Calendar.YEAR],date[Calendar.MONTH] + 1)))
                }
                override fun onPageScrollStateChanged(state: Int) {
                }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }
            })

        // The screen opens on today's month, with today's day selected.
        val date = Calendar.getInstance()
        setCalendarView(date)
        pvCustomTime =
            TimePickerView.Builder(requireContext(), TimePickerView.OnTimeSelectListener {//选中事件回调
                // The date picked in the dialog goes through the same path as the today button.
                setCalendarView(it)
            })
                .setLayoutRes(R.layout.pickerview_custom_time, object : CustomListener {
                    override fun customLayout(v: View) {
                        val tvSubmit = v.findViewById<TextView>(R.id.tv_finish)
                        // The finish button is routed to this fragment's onClick, under the
                        // tv_finish id.
                        tvSubmit.setOnClickListener(this@StatisticsFragment)
                    }
                })
                .setType(TimePickerView.Type.YEAR_MONTH_DAY)
                .isCenterLabel(false)
                .setDividerColor(Color.RED)
                .build()
        requireView().findViewById<TextView>(R.id.this_day).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.selector_month).setOnClickListener(this)

    }
    /**
     * Only year, month and day are set. The day is always 1, and the other fields keep the current
     * time of day.
     */
    public fun getDate(position: Int): Calendar {
        val fristYear = 1900
        val fristMonth = 0
        val calendar: Calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = fristYear + position / 12
        calendar[Calendar.MONTH] = fristMonth + position % 12
        calendar[Calendar.DAY_OF_MONTH] = 1
        return calendar
    }
    val calendarNX = CalendarNX()
    //获取所在区域
    private fun getPageIndex(calendar: Calendar): Int {
        // The inverse of getDate. Year 1902 with month index 1 gives (2 * 12) + 1 = 25.
        return (calendar[Calendar.YEAR] - 1900) * 12 + calendar[Calendar.MONTH]
    }
    /**
     * When the target month is already showing, its page is rebound with the day as an Int
     * payload. Otherwise the pager jumps there without animation first.
     */
    private fun setCalendarView(calendar: Calendar) {
        val day = calendar[Calendar.DAY_OF_MONTH]
        val target = getPageIndex(calendar)
        if (requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem == target) {
            requireView().findViewById<ViewPager2>(R.id.viewPager).adapter?.notifyItemChanged(target,day)
        } else {
            requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(target, false)
            // The payload is sent 200 ms later so the new page has been bound before the day is
            // selected on it.
            Handler().postDelayed({
                // The screen may be left by then; a new view shows its own day.
                if (view != null) requireView().findViewById<ViewPager2>(R.id.viewPager).adapter?.notifyItemChanged(target,day)
            }, 200)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.selector_month -> {
                // The picker opens on the first day of the month of the current page.
                pvCustomTime.setDate(
                    getDate(requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem))
                pvCustomTime.show()
            }
            R.id.tv_finish -> {
                // returnData delivers the picked date to the OnTimeSelectListener, which calls
                // setCalendarView.
                pvCustomTime.returnData()
                pvCustomTime.dismiss()
            }
            // Jumps to the current month and selects today.
            R.id.this_day ->{ val date = Calendar.getInstance()
                setCalendarView(date)}
        }
    }

    private val receiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            if(urlMap[14] == intent.action)
            {
                // Gson reads JSON numbers into a Map as Double, so the code is compared with 200.0
                // rather than 200.
                val map=Gson().fromJson(intent.getStringExtra("data"),Map::class.java) as Map<String,Any>?
                if(map!=null) {
                    when (map["code"]) {
                        200.0 -> {
                            (map["data"] as ArrayList<Map<String, String>>).forEach {
                                // Creates the day's list on the first record for that day.
                                if (m_data[(it["creat_on"] as String).substring(0, 10)] == null) {
                                    m_data[(it["creat_on"] as String).substring(
                                        0,
                                        10
                                    )] =
                                        ArrayList()
                                }
                                // Records are compared as maps, so fetching the same month again
                                // does not add a record twice.
                                if (!m_data[(it["creat_on"] as String).substring(
                                        0,
                                        10
                                    )]!!.contains(it)
                                ) {
                                    m_data[(it["creat_on"] as String).substring(
                                        0,
                                        10
                                    )]!!
                                        .add(it)
                                }
                            }
                            // Only the visible page is rebound, without a payload, so its marked
                            // days pick up the new keys. Without a view (the fragment on the back
                            // stack) the records wait in m_data for the next one.
                            if (view != null) requireView().findViewById<ViewPager2>(R.id.viewPager).adapter?.notifyItemChanged(
                                requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem
                            )


                        }
                        else -> {
                            // Any code other than 200.0 shows the server's msg text and leaves
                            // m_data unchanged.
                            Toast.makeText(context_all, map["msg"].toString(), Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                }
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()

        // Matches the registration made in onAttach on the same context.
        context?.unregisterReceiver(receiver)
    }
}
