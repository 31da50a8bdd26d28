/*
 * Lets the user browse an organization tree and search colleagues in one RecyclerView, backed by
 * the shared `data` list of maps. For a node, local database queries fill the list with a
 * breadcrumb row followed by the node's child rows. A search is sent through requestNetwork, and
 * the receiver takes the matching broadcast and pages its JSON result into the list. Each row's
 * "type" value picks its layout and binding, and one click listener routes taps: node rows reload
 * the list through refresh, the footer asks for the next search page, and other rows open
 * ColleagueInfoActivity. Every rebuild of the list puts the search box row at index 0.
 */
package com.renrevia.cloudsynergy.root_page

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.DrawableTextView
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.work_box.DataBase
import com.renrevia.cloudsynergy.work_box.context_all
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.textBitmap
import com.renrevia.cloudsynergy.work_box.urlMap
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson

/**
 * The title field also marks the node currently shown, because node clicks whose text equals it
 * are ignored.
 */
class HeadquartersActivity : AppCompatActivity() {
    lateinit var title: String
    /**
     * Set in onCreate with Glide.with(this), so avatar loads follow this activity's lifecycle.
     */
    lateinit var glide: RequestManager
    /**
     * Handles the search response, whose action string is the same one used as the search request
     * URL. Gson turns every JSON number into a Double, which is why code, pageIndex and total are
     * compared and cast as Double.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == urlMap[16] as String + "?search") {
                // A missing data extra makes fromJson return null, so the let block is skipped and
                // nothing changes.
                Gson().fromJson(intent.getStringExtra("data"), Map::class.java)?.let { map ->
                    if (map["code"] == 200.0) {
                        title = "搜索同事"
                        findViewById<HeadView>(R.id.head_view).setCentreString(title)
                        (map["data"] as Map<*, *>).let { info ->
                            (info["rows"] as ArrayList<MutableMap<*, *>>).let { rows ->
                                modo["pageIndex"] = (info["pageIndex"] as Double).plus(1)
                                // The first page replaces the whole list and drops any breadcrumb
                                // and node rows, so the list becomes search box, results, footer.
                                if (info["pageIndex"] == 1.0) {
                                    data.clear()
                                    data.add(search)
                                    data.addAll(rows)
                                    data.add(modo)
                                    findViewById<RecyclerView>(R.id.list).adapter!!.notifyDataSetChanged()
                                } else {
                                    // Later pages go in just before the footer. With 22 rows
                                    // (search box, 20 results, footer), start is 21. After the
                                    // footer is removed, 20 rows are added and the footer is added
                                    // again, the new rows fill 21 to 40 and the footer sits at 41,
                                    // which matches inserting 20 items at 21.
                                    val start = data.size - 1
                                    data.remove(modo)
                                    data.addAll(rows)
                                    data.add(modo)
                                    findViewById<RecyclerView>(R.id.list).adapter!!.notifyItemRangeInserted(
                                        start,
                                        rows.size
                                    )
                                }
                                // The search box and the footer are not counted in the total
                                if (data.size - 2 == (info["total"] as Double).toInt()) {
                                    // For example, with total 35, pages of 20 and 15 give 37 rows,
                                    // and 37 - 2 = 35, so the footer switches to the end text that
                                    // the click listener checks by exact string.
                                    modo["text"] = "已经到底了"
                                    findViewById<RecyclerView>(R.id.list).adapter!!.notifyItemChanged(
                                        data.size - 1
                                    )
                                } else {
                                    modo["text"] = "加载更多"
                                    findViewById<RecyclerView>(R.id.list).adapter!!.notifyItemChanged(
                                        data.size - 1
                                    )
                                }
                            }
                        }
                    } else {
                        // Any code other than 200 shows the server's msg value and leaves the list
                        // as it was.
                        Toast.makeText(context_all, map["msg"].toString(), Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }
    /**
     * Rows the main adapter renders, in display order. The breadcrumb's nested adapter reads
     * data[1] directly, so that slot must hold the breadcrumb while one is shown.
     */
    val data = ArrayList<Map<*, *>>()
    /**
     * The search box row, view type 10. The same instance goes back to index 0 on every rebuild.
     */
    val search = mutableMapOf<String, Any>("type" to "10")
    /**
     * The footer row, view type 2, reused across pages. Besides its text, it carries the search
     * key and the next pageIndex that the load-more click sends.
     */
    val modo = mutableMapOf<String, Any>("type" to "2")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver is registered before the layout is set and as not exported, so broadcasts
        // from other apps do not reach it.
        val iFilter = IntentFilter()
        iFilter.addAction(urlMap[16] as String + "?search")
        ContextCompat.registerReceiver(this, receiver, iFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        glide = Glide.with(this)
        window.decorView.setBackgroundColor(resources.getColor(R.color.white))
        setContentView(R.layout.activity_headquarters)
        // The text, pid and flag extras are required, and a missing one throws at the !!.
        title = intent.getStringExtra("text")!!
        findViewById<HeadView>(R.id.head_view).setCentreString(title)
        findViewById<HeadView>(R.id.head_view).setListener(object : HeadView.OnClickListener {
            override fun onClick(view: Int) {
                finish()
            }
        })
        // This database handle serves only the first fill and is closed right after; click
        // handlers open and close their own.
        val db = dataBase
        data.add(search)
        // The flag picks the query that setListData runs for pid. An unknown flag leaves only the
        // search box row, with no toast.
        setListData(db, intent.getStringExtra("pid")!!, intent.getStringExtra("flag")!!)
        db.close()
        findViewById<RecyclerView>(R.id.list).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.list).adapter =
            object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): RecyclerView.ViewHolder {
                    // View types come from getItemViewType: 1 and 0 are node rows, 11 is the
                    // breadcrumb, 10 is the search box, 2 is the footer, and anything else is a
                    // person row, which includes 3 for rows that have no type.
                    return when (viewType) {
                        1 -> {
                            object : RecyclerView.ViewHolder(
                                layoutInflater.inflate(
                                    R.layout.headquarters_type3,
                                    parent,
                                    false
                                )
                            ) {}.apply {
                                itemView.setOnClickListener(listener)
                            }
                        }
                        0 -> object : RecyclerView.ViewHolder(
                            layoutInflater.inflate(
                                R.layout.headquarters_type2,
                                parent,
                                false
                            )
                        ) {}.apply {
                            itemView.setOnClickListener(listener)
                        }

                        11 -> object : RecyclerView.ViewHolder(
                            layoutInflater.inflate(R.layout.headquarters_type0, parent, false)
                        ) {}.apply {
                            // The breadcrumb is a horizontal nested list. Its adapter reads
                            // data[1] on every bind instead of holding its own copy.
                            itemView.findViewById<RecyclerView>(R.id.pn_view).setHasFixedSize(true)
                            itemView.findViewById<RecyclerView>(R.id.pn_view).layoutManager =
                                LinearLayoutManager(this@HeadquartersActivity, RecyclerView.HORIZONTAL, false)
                            itemView.findViewById<RecyclerView>(R.id.pn_view).adapter =
                                object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                                    override fun onCreateViewHolder(
                                        parent: ViewGroup,
                                        viewType: Int
                                    ) = object : RecyclerView.ViewHolder(
                                        TextView(parent.context).apply {
                                            background = this@HeadquartersActivity.resources.getDrawable(
                                                R.drawable.ripple_oval_white
                                            )
                                            // Path entries go through the outer click listener by
                                            // their tag, so tapping one navigates the same way as
                                            // a node row of its type. The root entry has type 0.
                                            setOnClickListener(listener)
                                            setPadding(10,10,10,10)
                                        }
                                    ) {}

                                    @SuppressLint("SetTextI18n")
                                    override fun onBindViewHolder(
                                        holder: RecyclerView.ViewHolder,
                                        position: Int
                                    ) {
                                        (holder.itemView as TextView).apply {
                                            // The entry map becomes the tag so the shared listener
                                            // can read its type, id and text.
                                            tag = (data[1]["listData"] as ArrayList<*>)[position]
                                            // The first entry is the root, shown in blue with no
                                            // separator; later entries get a " > " prefix. For
                                            // example, root, A, B renders as "root > A > B".
                                            if (position > 0) {
                                                setTextColor(resources.getColor(R.color.black))
                                                text =
                                                    " > " + ((data[1]["listData"] as ArrayList<*>)[position] as Map<*, *>)["text"]
                                            } else {
                                                setTextColor(resources.getColor(R.color.cornflowerblue))
                                                text =
                                                    ((data[1]["listData"] as ArrayList<*>)[position] as Map<*, *>)["text"].toString()
                                            }
                                        }
                                    }

                                    override fun getItemCount(): Int {
                                        // Assumes data[1] is the breadcrumb row; the cast fails if
                                        // another row sits there.
                                        return (data[1]["listData"] as ArrayList<*>).size
                                    }
                                }
                        }
                        10 -> {
                            object : RecyclerView.ViewHolder(
                                layoutInflater.inflate(R.layout.headquarters_type1, parent, false)
                            ) {}.apply {
                                itemView.findViewById<EditText>(R.id.search)
                                    .apply {
                                        setOnEditorActionListener(object :
                                            TextView.OnEditorActionListener {
                                            override fun onEditorAction(
                                                textView: TextView?,
                                                i: Int,
                                                event: KeyEvent?
                                            ): Boolean {
                                                // Search or done starts a new search from page 1
                                                // with page size 20. The key is stored in the footer
                                                // first, so later pages repeat the same query.
                                                if (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_ACTION_DONE) {
                                                    modo["key"] = textView!!.text.toString()
                                                    (urlMap[16] as String + "?search").let {
                                                        requestNetwork(
                                                            it, mapOf(
                                                                "pageIndex" to 1,
                                                                "pageSize" to 20,
                                                                "name" to textView.text
                                                            )
                                                        )
                                                    }
                                                    // Focus is cleared and the keyboard hidden so the
                                                    // results are not covered.
                                                    textView.clearFocus()
                                                    (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                                                        window.decorView.windowToken,
                                                        0
                                                    )
                                                }
                                                // Returning false lets the default editor action
                                                // handling run as well.
                                                return false
                                            }
                                        })
                                    }
                            }
                        }
                        2 -> object : RecyclerView.ViewHolder(
                            layoutInflater.inflate(
                                R.layout.headquarters_type5,
                                parent,
                                false
                            )
                        ) {}.apply {
                            itemView.setOnClickListener(listener)
                        }

                        else -> object : RecyclerView.ViewHolder(
                            layoutInflater.inflate(
                                R.layout.headquarters_type4,
                                parent,
                                false
                            )
                        ) {}.apply {
                            itemView.setOnClickListener(listener)
                        }
                    }
                }

                override fun getItemCount(): Int {
                    return data.size
                }

                // Binding branches on the raw type string. Type 10 has nothing to bind, and type
                // 11 only refreshes its nested adapter.
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val map = data[position]
                    when (map["type"]) {
                        "0" -> {
                            holder.itemView.findViewById<DrawableTextView>(R.id.text2).text =
                                map["text"].toString()
                            // The tag is the row map itself, which the click listener reads back.
                            holder.itemView.tag = map
                        }

                        "1" -> {
                            holder.itemView.findViewById<DrawableTextView>(R.id.text3).text =
                                map["text"].toString()
                            holder.itemView.tag = map
                        }

                        "2" -> {
                            holder.itemView.findViewById<TextView>(R.id.modo).text =
                                map["text"].toString()
                            holder.itemView.tag = map
                        }

                        null -> {
                            // A pixel size from the dp43 dimension, used as both the width and the
                            // height of the avatar target.
                            val size = resources.getDimension(R.dimen.dp43).toInt()
                            holder.itemView.findViewById<DrawableTextView>(R.id.text4).text =
                                map["name"].toString()
                            holder.itemView.tag = map
                            // The avatar is circle-cropped into a dp43 square. If loading fails, a
                            // bitmap drawn from the name is shown instead. A load that ends after the
                            // holder was bound to another person (its tag no longer this map) is
                            // dropped.
                            glide.load(getUrlString(map["avatar"].toString()))
                                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                .into(object : CustomTarget<Drawable>(size, size) {
                                    override fun onResourceReady(
                                        resource: Drawable,
                                        transition: Transition<in Drawable>?
                                    ) {
                                        // The tag comparison is what drops a load that finishes
                                        // after the holder was rebound.
                                        if (holder.itemView.tag == map)
                                            holder.itemView.findViewById<DrawableTextView>(R.id.text4)
                                                .setDrawableStart(resource)
                                    }

                                    override fun onLoadCleared(placeholder: Drawable?) {
                                    }

                                    override fun onLoadFailed(errorDrawable: Drawable?) {
                                        if (holder.itemView.tag == map)
                                            holder.itemView.findViewById<DrawableTextView>(R.id.text4)
                                                .setDrawableStart(
                                                    BitmapDrawable(
                                                        textBitmap(
                                                            map["name"].toString(),
                                                            resources.getDimension(R.dimen.dp40).toInt()
                                                        )
                                                    )
                                                )
                                    }
                                })
                        }

                        "11"->{
                            // The nested adapter reads data[1] live, so a full notify is enough to
                            // show the new path.
                            holder.itemView.findViewById<RecyclerView>(R.id.pn_view).adapter!!.notifyDataSetChanged()
                        }
                    }
                }

                override fun getItemViewType(position: Int): Int {
                    // Types are stored as strings and parsed here; for example, "11" gives 11, and
                    // a row without a type key gives 3.
                    return data[position]["type"]?.toString()?.toInt() ?: 3
                }

                // One listener serves every clickable row. It is a property of the adapter object,
                // so it exists before any view holder is created. It reads the row map from the
                // view tag and branches on its type.
                val listener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val map = view.tag as Map<*, *>
                        when (map["type"]) {
                            "0" -> {
                                // Tapping the node that is already shown, whose text equals title,
                                // does nothing.
                                if (map["text"] != title) {
                                    val db = dataBase
                                    (urlMap[16] as String).let {
                                        // Besides the local reload, a request carrying the node id
                                        // as orgId is sent to the base URL.
                                        requestNetwork(
                                            it, mapOf(
                                                "orgId" to map["id"].toString()
                                            )
                                        )
                                    }
                                    refresh(db, map, "organization")
                                    db.close()
                                }
                            }

                            "1" -> {
                                if (map["text"] != title) {
                                    val db = dataBase
                                    // A type 1 node opens its child organizations if any row has
                                    // it as pid, and otherwise its department members. If it has
                                    // neither, a toast says there are no people and the list is
                                    // kept.
                                    if (db.isNull(
                                            "select * from organization where pid=?",
                                            map["id"].toString()
                                        )
                                    ) {
                                        if (db.isNull(
                                                "select * from department where pkDept=?",
                                                map["id"].toString()
                                            )
                                        ) {
                                            Toast.makeText(
                                                this@HeadquartersActivity,
                                                "当前结点下没有人员",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        } else {
                                            refresh(db, map, "department")
                                        }
                                    } else {
                                        refresh(db, map, "organization")
                                    }
                                    db.close()
                                }
                            }

                            "2" -> {
                                // The footer's end text, set by the receiver once the count
                                // reaches total, stops any further page requests.
                                if ("已经到底了" == map["text"]) {
                                    Toast.makeText(
                                        this@HeadquartersActivity,
                                        "没有更多内容了",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    (urlMap[16] as String + "?search").let {
                                        // pageIndex arrives from Gson as a Double and is sent as
                                        // an Int. The key was put on the footer when the search
                                        // started.
                                        requestNetwork(
                                            it, mapOf(
                                                "pageIndex" to (map["pageIndex"] as Double).toInt(),
                                                "pageSize" to 20,
                                                "name" to (map["key"]!!)
                                            )
                                        )
                                    }
                                }
                            }

                            else -> {
                                // Any other row, including person rows without a type, opens the
                                // colleague details with the row's id.
                                val intent =
                                    Intent(this@HeadquartersActivity, ColleagueInfoActivity::class.java)
                                intent.putExtra("id", map["id"].toString())
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
    }

    /**
     * The list is cleared before the query. On failure, the list keeps only the rows added before
     * the query failed, and the toast reports it.
     */
    fun refresh(db: DataBase, cell: Map<*, *>, flag: String) {
        // The tapped node becomes the title, which later clicks compare against.
        title = cell["text"].toString()
        findViewById<HeadView>(R.id.head_view).setCentreString(title)
        data.clear()
        data.add(search)
        if (setListData(db, cell["id"].toString(), flag)) {
            findViewById<RecyclerView>(R.id.list).adapter!!.notifyDataSetChanged()
        } else {
            findViewById<RecyclerView>(R.id.list).adapter!!.notifyDataSetChanged()
            Toast.makeText(this, "未找到匹配项目", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Appends the rows for node s after the search box and returns whether the query gave a
     * non-null result. The department and organization flags add a breadcrumb first; search adds
     * only rows matching on name or mobile.
     */
    private fun setListData(db: DataBase, s: String, flag: String): Boolean {
        when (flag) {
            "department" -> {
                // The breadcrumb is added before the query, so it stays in the list even when the
                // query returns null.
                data.add(mutableMapOf("type" to "11","listData" to getParent(db, s)))
                val result = db.getData("select * from department where pkDept=?", s)
                if (result != null) {
                    data.addAll(result)
                } else {
                    return false
                }
            }

            "organization" -> {
                data.add(mutableMapOf("type" to "11","listData" to getParent(db, s)))
                val result = db.getData("select * from organization where pid=?", s)
                if (result != null) {
                    data.addAll(result)
                } else {
                    return false
                }
            }

            "search" -> {
                // s is wrapped in % on both sides, so "li" matches any name or mobile that
                // contains it.
                val result = db.getData(
                    "select * from department where name like ? or mobile like ?",
                    "%$s%",
                    "%$s%"
                )
                if (result != null) {
                    data.addAll(result)
                } else {
                    return false
                }
            }

            else -> return false
        }
        return true
    }

    // Builds the path from the root organization down to the given node
    private fun getParent(
        db: DataBase,
        s: String
    ): ArrayList<Map<String, Any>> {
        // The recursion follows pid upward until a lookup returns null, then creates the root
        // entry, and each level appends its own row on the way back. For C with pid B, B with pid
        // A, and A's pid not found, the result is root, A, B, C. Only the first matching row of
        // each lookup is used.
        val rows = db.getData("select * from organization where id=?", s)
        val list: ArrayList<Map<String, Any>>
        if (rows != null) {
            list = getParent(db, rows[0]["pid"].toString())
            list.add(rows[0])
        } else {
            // The root entry has type 0 and an empty id, so tapping it runs the type 0 branch with
            // that id.
            list = arrayListOf(mutableMapOf("text" to "组织", "type" to "0", "id" to ""))
        }
        return list
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver registered in onCreate, after which search broadcasts no longer
        // reach this activity.
        unregisterReceiver(receiver)
    }
}
