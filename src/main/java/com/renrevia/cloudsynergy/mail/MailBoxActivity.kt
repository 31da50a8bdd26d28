/*
 * Shows a mailbox screen with a header, a swipe-to-refresh list of mail rows, and a right-side
 * drawer that lists accounts with one checkmark. Each adapter picks a row layout from the "type"
 * entry of the row's map, and its binding code reads the same map. In the drawer, the adapter
 * tracks a single checked map. A click moves the flag to the clicked map and notifies both
 * positions with a "checked" payload, so only their icons are redrawn. getIconS turns an address
 * suffix into the left icon for both full and partial binding.
 */
package com.renrevia.cloudsynergy.mail

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.DrawableTextView
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.work_box.userInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.activity_mailbox.*

class MailBoxActivity : AppCompatActivity(),View.OnClickListener {

    // Applied after the circle crop in setRightDrawer, so a failed avatar load shows the person
    // mipmap instead.
    var options = RequestOptions().error(R.mipmap.person)

    // row types: 1 divider, 2 mail item, 3 "load more"
    val dataList = arrayListOf<MutableMap<String,Any>>(
            mutableMapOf("type" to 0),
            mutableMapOf("type" to 1),
            mutableMapOf("type" to 2),
            mutableMapOf("type" to 3))



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mailbox)
        window.decorView.setBackgroundColor(resources.getColor(R.color.white))
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        head_view.setListener(object : HeadView.OnClickListener {
            override fun onClick(id: Int) {
                // Id 0 closes the screen. Any other id opens the drawer, and the isDrawerOpen
                // check means a drawer that is already open is left alone.
                if (id == 0) {
                    //返回
                    finish()
                } else {
                    if (!drawer_view.isDrawerOpen(right_drawer)) {
                        drawer_view.openDrawer(right_drawer)
                    }
                }
            }
        })
        mail_list.setHasFixedSize(true)
        mail_list.layoutManager = LinearLayoutManager(this)
        mail_list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // viewType comes from getItemViewType below. Type 1 is built in code as a grey
                // divider 8dp high rather than inflated.
                when (viewType) {
                    1 -> {
                        val view = View(this@MailBoxActivity)
                        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp8).toInt())
                        view.setBackgroundColor(resources.getColor(R.color.lightgrey))
                        return object : RecyclerView.ViewHolder(view) {}
                    }

                    0 -> {
                        return object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.mail_type0, parent, false)) {}
                    }

                    2 -> {
                        return object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.mail_type2, parent, false)) {}
                    }

                }
                // Any type other than 0, 1 or 2 ends up here, which in dataList means the type 3
                // row. This layout must contain R.id.modo for the else branch of binding.
                return object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.headquarters_type5, parent, false)) {}
            }

            override fun getItemCount() = dataList.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                with(dataList[position]) {
                    // Types 0 and 1 bind nothing. Type 2 fills fixed text into name, mail_name and
                    // time. Each id must exist in the layout created for the same type, or
                    // findViewById returns null and the assignment throws.
                    when(this["type"]){
                        0 ->{

                        }
                        1 ->{

                        }
                        2 ->{
                            holder.itemView.findViewById<TextView>(R.id.name).text = "王小明"
                            holder.itemView.findViewById<TextView>(R.id.mail_name).text = "异常报告"
                            holder.itemView.findViewById<TextView>(R.id.time).text = "2020.12.03"
                        }
                        else ->{
                            holder.itemView.findViewById<TextView>(R.id.modo).text = "加载更多"
                        }
                    }
                }
            }

            // A map with no "type" key falls back to 2, a mail row. A value that is present but
            // not an Int makes the cast throw.
            override fun getItemViewType(position: Int) = dataList[position]["type"] as Int? ?: 2
        }

        refreshLayout.setProgressViewOffset(false, 100, 200);
        refreshLayout.setProgressViewEndTarget(true, 300);
        refreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.GREEN);
        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // No data is loaded. The spinner simply hides 3000 ms after the pull, on the
                // looper of the thread that created the Handler.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        refreshLayout.isRefreshing = false;
                    }
                }, 3000);
            }
        });

        setRightDrawer()
    }


    fun setRightDrawer(){
        // The string template turns a missing "mail" entry into the text "null".
        name.text = "${userInfo["mail"]}"
        // Loads the avatar at 128×128 with a circular crop. The error placeholder from options is
        // used if the load fails.
        Glide.with(this)
                .load(userInfo["avatar"])
                .override(128, 128)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .apply(options)
                .into(img)
        // Index 0 is the header. Indices 1 to 8 are account rows with the same address, and only
        // index 1 starts checked.
        val list = arrayListOf<MutableMap<String,Any?>>(
                mutableMapOf("type" to 0),
                mutableMapOf("type" to  1,"checked" to true, "account" to userInfo["mail"]),
                mutableMapOf("type" to 1,"checked" to false, "account" to userInfo["mail"]),
                mutableMapOf("type" to 1,"checked" to false, "account" to userInfo["mail"]),
                mutableMapOf("type" to 1,"checked" to false, "account" to userInfo["mail"]),
                mutableMapOf("type" to 1,"checked" to false, "account" to userInfo["mail"]),
                mutableMapOf("type" to 1,"checked" to false, "account" to userInfo["mail"]),
                mutableMapOf("type" to 1,"checked" to false, "account" to userInfo["mail"]),
                mutableMapOf("type" to 1,"checked" to false, "account" to userInfo["mail"]))
        mail_manage.setHasFixedSize(true)
        mail_manage.layoutManager = LinearLayoutManager(this)
        mail_manage.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Starts at list[1] to match the only map whose "checked" is true. The two must stay
            // in step, or two rows could show a checkmark.
            var checkedItem = list[1]
            val listener = object : View.OnClickListener {
                override fun onClick(v: View) {
                    val item = v.tag as MutableMap<String, Any?>
                    // This compares map contents, not identity. Clicking the row that is already
                    // checked finds equal contents and does nothing. An unchecked row differs in
                    // "checked", so it proceeds.
                    if( item != checkedItem ){
                        item["checked"] = true
                        // Identity search is needed because the rows hold equal contents. With row
                        // 3 clicked while row 1 is checked, row 3 has just become true, so a
                        // content-based indexOf would return 1 instead of 3.
                        val index = list.indexOfFirst { it === item }
                        Log.e("Z","执行刷新:"+index)
                        notifyItemChanged(index,"checked")
                        // Clears the old selection and refreshes its row. Clicking row 3 gives the
                        // sequence: row 3 true, notify 3, row 1 false, notify 1, then checkedItem
                        // becomes row 3.
                        checkedItem?.let { f ->
                            f["checked"] = false
                            val indexOf = list.indexOfFirst { it === f }
                            Log.e("Z","执行刷新:"+indexOf)
                            notifyItemChanged(indexOf,"checked")
                        }
                        checkedItem = item
                    }
                }
            }
            // Type 0 is the header, built in code as 18sp text in a 50dp-high row with 15dp left
            // padding.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                when (viewType) {
                    0 -> {
                        val view = TextView(this@MailBoxActivity)
                        view.text = resources.getString(R.string.mail_manage)
                        view.textSize = 18f
                        view.setTextColor(resources.getColor(R.color.black))
                        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.dp50).toInt())
                        view.gravity = Gravity.CENTER_VERTICAL
                        view.setPadding(resources.getDimension(R.dimen.dp15).toInt(),0,0,0)
                        return object : RecyclerView.ViewHolder(view) {}
                    }

                    // Only type 1 holders get the listener. The listener casts the view's tag,
                    // which onBindViewHolder sets to the row's map.
                    1 -> {
                        val holder =  object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.account_type1, parent, false)) {}
                        holder.itemView.setOnClickListener(listener)
                        return holder
                    }
                    else -> {
                        // Other types reuse the account layout with no listener, and binding
                        // leaves them as inflated.
                        return object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.account_type1, parent, false)) {}
                    }
                }
            }

            override fun getItemCount() = list.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                list[position].let {
                    when (it["type"]) {
                        1 -> {
                            // A missing "account" becomes the string "null", which getIconS maps
                            // to the default icon.
                            val addounName = it["account"].toString()
                            holder.itemView.findViewById<DrawableTextView>(R.id.addount_name).text = addounName
                            // The left drawable is the address icon. The right one is the check
                            // mipmap when "checked" is true, otherwise an empty drawable.
                            holder.itemView.findViewById<DrawableTextView>(R.id.addount_name).setCompoundDrawables(resources.getDrawable(getIconS(addounName)),null,
                                    resources.getDrawable(if (it["checked"] == true)R.mipmap.check else R.drawable.empty),null)
                            // Stores the row's own map so the click listener can change its flag
                            // and find its position by identity.
                            holder.itemView.tag = it
                        }
                    }
                }
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
                // notifyItemChanged with the "checked" payload arrives with a non-empty list. Only
                // the drawables are replaced then, and the text is left untouched. With an empty
                // list, a full bind runs.
                if (payloads.isEmpty()) {
                    onBindViewHolder(holder, position)
                }else{
                    list[position].let {
                        Log.e("Z","局部position:"+position+" checked:"+it["checked"])
                        val addounName = it["account"].toString()
                        holder.itemView.findViewById<DrawableTextView>(R.id.addount_name).setCompoundDrawables(resources.getDrawable(getIconS(addounName)),null,
                                resources.getDrawable(if (it["checked"] == true)R.mipmap.check else R.drawable.empty),null)
                    }
                }
            }

            // No fallback here, so every map in list must carry an Int "type".
            override fun getItemViewType(position: Int) = list[position]["type"] as Int
        }

    }

    override fun onClick(view: View) {

    }

}

fun getIconS(Mailpop: String) = when {
    Mailpop.endsWith("@izhlx.com") -> R.mipmap.izhlx
    Mailpop.endsWith("@126.com") -> R.mipmap.maill126_mini

    Mailpop.endsWith("@qq.com") -> R.mipmap.qqmail_mini
    Mailpop.endsWith("@163.com") -> R.mipmap.maill163_mini
    else -> R.mipmap.mail_new
}
