/*
 * Lists rows of the message table, each with an unread count, and opens a row's url in WebActivity
 * on tap. onAttach seeds the count map from the host activity, loads the rows and registers a
 * receiver for two actions. The receiver either reloads every row, or stores one count keyed by
 * subscript and rebinds the matching rows. The adapter reads data and cont at bind time, so both
 * stay live after the view is built. The receiver is unregistered in onDestroy.
 */
package com.renrevia.cloudsynergy.root_page

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.RootHeadView
import com.renrevia.cloudsynergy.web_page.WebActivity
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

/**
 * 消息页：列出 message 表中的消息订阅（按 sort 排序）及各自的未读数，点击打开其 url。
 */
class MsgFragment : Fragment() {
    /**
     * Tied to this fragment's lifecycle through Glide.with(this).
     */
    lateinit var glide: RequestManager

    // message 表的行：id,icon,title,sort,subscript,url
    var data = ArrayList<MutableMap<String, Any>>()

    // 未读数，按订阅地址 subscript
    val cont = HashMap<String, Double>()

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "messageUpdate" -> {//消息列表已更新
                    setData()
                    // view is null before onCreateView and after the view is destroyed; then only
                    // data changes, and the next bind shows it.
                    view?.findViewById<RecyclerView>(R.id.compound_list)?.adapter?.notifyDataSetChanged()
                }
                "notfiyList" -> {//单条消息的未读数
                    // A missing url extra becomes the string "null"; a missing cont becomes 0.0,
                    // which hides the badge.
                    val url = intent.getStringExtra("url").toString()
                    cont[url] = intent.getDoubleExtra("cont", 0.0)
                    // Every row whose subscript equals the url is rebound, so duplicate rows all
                    // update.
                    data.forEachIndexed { i, m ->
                        if (m["subscript"] == url)
                            view?.findViewById<RecyclerView>(R.id.compound_list)?.adapter?.notifyItemChanged(i)
                    }
                }
            }
        }
    }

    fun setData() {
        val db = dataBase
        // A null result leaves an empty list rather than null.
        data = db.getData("select * from message order by sort") ?: ArrayList()
        db.close()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        glide = Glide.with(this)
        // 打开本页前已收到的未读数
        cont.putAll((context as RootActivity).contMap)
        setData()
        IntentFilter().run {
            addAction("messageUpdate")
            addAction("notfiyList")
            // Not exported, so only broadcasts from inside this app are delivered.
            ContextCompat.registerReceiver(context, receiver, this, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_msg, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<RootHeadView>(R.id.root_head).setTitle("消息")
        requireView().findViewById<RecyclerView>(R.id.compound_list).layoutManager =
            LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.compound_list).adapter = object :
            RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // 图标加载失败时显示默认图标
            val options: RequestOptions = RequestOptions().error(R.mipmap.def_app)

            override fun getItemCount() = data.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.msg_item, parent, false)) {}.apply {
                    // One listener serves every row; the row's data is found through the tag set
                    // on bind.
                    itemView.setOnClickListener(listener)
                }
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val map = data[position]
                holder.itemView.findViewById<TextView>(R.id.title).text = map["title"].toString()
                glide.load(getUrlString(map["icon"].toString())).apply(options)
                    .into(holder.itemView.findViewById<ImageView>(R.id.img))
                // 未读数为 0 时不显示
                val n = (cont[map["subscript"].toString()] ?: 0.0).toInt()
                holder.itemView.findViewById<TextView>(R.id.cont).apply {
                    text = n.toString()
                    visibility = if (n > 0) View.VISIBLE else View.GONE
                }
                // 点击时从 tag 取出该行
                holder.itemView.tag = map
            }
        }
    }

    val listener = View.OnClickListener {
        // A row is bound, and so carries its tag, before it can be tapped.
        val map = it.tag as Map<*, *>
        startActivity(Intent(requireActivity(), WebActivity::class.java).apply {
            putExtra("url", getUrlString(map["url"].toString()))
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.unregisterReceiver(receiver)
    }
}
