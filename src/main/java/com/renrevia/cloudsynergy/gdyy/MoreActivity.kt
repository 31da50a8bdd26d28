/*
 * Shows a vertical list of sections, each a titled grid of app entries read from the app_info
 * table. setDataList fills the shared data list, and the adapter draws one row per section by
 * passing that section's "childs" list to the row's GridView. onRestart clears and refills the
 * list, then notifies the adapter, so changes made in other screens show on return. Tapping a grid
 * item routes by its map: attendance for nativeName "sign", SecondAppActivity for folders, and
 * WebActivity with the item's url for anything else.
 */
package com.renrevia.cloudsynergy.gdyy

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.attendance.AttendanceActivity
import com.renrevia.cloudsynergy.custom_view.GridView
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.web_page.WebActivity
import com.renrevia.cloudsynergy.work_box.getDataBase
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import kotlinx.android.synthetic.main.activity_more.*
import kotlinx.android.synthetic.main.activity_more_item.view.*

class MoreActivity:AppCompatActivity() {
    // One map per section: "text" is the section title and "childs" is the list of app maps shown
    // in that row's grid; empty until setDataList runs.
    val data=ArrayList<MutableMap<String,Any>>(0)
    lateinit var glide:RequestManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more)
        // Glide request manager tied to this activity's lifecycle and shared by every grid row for
        // icon loading.
        glide=Glide.with(this@MoreActivity)

        head_view.setListener(object : HeadView.OnClickListener{
            override fun onClick(which: Int) {
                when(which){
                    // Header button 0 closes the screen and 1 opens AlterCommonlyActivity; any
                    // other value is ignored.
                    0->finish()
                    1->{
                        startActivity(Intent(this@MoreActivity,AlterCommonlyActivity::class.java))
                    }
                }
            }
        })

        setDataList()

        compound_list.setHasFixedSize(true)
        compound_list.layoutManager=LinearLayoutManager(this@MoreActivity)
        compound_list.adapter=object : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
            override fun getItemCount(): Int {
                return data.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val v=layoutInflater.inflate(R.layout.activity_more_item,parent,false)
                val holder=object : RecyclerView.ViewHolder(v){}
                // The listener is attached once per created holder, not per bind; gvlistener is
                // already set because adapter property initializers run when the adapter object is
                // constructed.
                v.ggv.setOnSelectListener(gvlistener)
                return holder
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val map=data[position]
                // setDataList always stores a list under "childs", an empty one when the query
                // returned null, so every section has something to hand the grid.
                holder.itemView.ggv.setData(map["childs"] as ArrayList<Map<String, Any>>,glide)
                holder.itemView.title.text=map["text"].toString()
            }

            // Payloads are ignored and the row is fully rebound.
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
                onBindViewHolder(holder,position)
            }

            var gvlistener:GridView.SelectListener=object : GridView.SelectListener {
                override fun selectOn(map:Map<Any,Any>) {
                    // The "sign" check comes first, so such an entry opens attendance even if it
                    // is also marked as a folder.
                    if (map["nativeName"]=="sign")
                        startActivity(Intent(this@MoreActivity,AttendanceActivity::class.java))
                    else if (map["isFolder"]=="1"){
                        // The folder's id becomes the pid filter in SecondAppActivity, and its
                        // text becomes that screen's header title.
                        val intent=Intent(this@MoreActivity,SecondAppActivity::class.java)
                        intent.putExtra("id",map["id"].toString())
                        intent.putExtra("title",map["text"].toString())
                        startActivity(intent)
                    }else{
                        val intent=Intent(this@MoreActivity,WebActivity::class.java)
                        intent.putExtra("url",map["url"].toString())
                        startActivity(intent)
                    }
                }
            }
        }
    }

    // Common apps first, then every top-level folder with its non-common apps
    private fun setDataList(){
        val dataBase=getDataBase()
        val commonlyList=dataBase.getData("select * from app_info where Commonly=1 order by sort")
        if (commonlyList!=null)
            // A synthetic first section with isFolder "1" holds the common apps ordered by sort; a
            // null result still produces the section, just empty.
            data.add(mutableMapOf("isFolder" to "1","text" to "常用应用","childs" to commonlyList))
        else
            data.add(mutableMapOf("isFolder" to "1","text" to "常用应用","childs" to ArrayList<MutableMap<String,Any>>()))
        // Top-level folders are rows with isFolder '1' and an empty pid; each row map itself
        // becomes a section, with its text column as the title.
        val dataList=dataBase.getData("select * from app_info where isFolder='1' and pid=''")
        if (dataList!=null){
            for(map in dataList){
                // Children exclude Commonly=1 apps, so those appear only in the first section;
                // under standard SQL comparison, rows whose Commonly is NULL also fail this test.
                val list=dataBase.getData("select * from app_info where pid=? and Commonly!=1",map["id"].toString())
                if (list!=null) {
                    map["childs"]=list
                    data.add(map)
                }else{
                    map["childs"]=ArrayList<MutableMap<String,Any>>()
                    data.add(map)
                }
            }
        }
        dataBase.close()
    }

    override fun onRestart() {
        super.onRestart()
        // Clearing first keeps sections from being appended a second time on each return.
        data.clear()
        setDataList()
        compound_list.adapter?.notifyDataSetChanged()
    }
}
