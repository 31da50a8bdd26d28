/*
 * Shows the children of one app_info folder in a four-column grid, using the "id" extra as the pid
 * filter and the "title" extra as the header text. Rows are queried once in onCreate; if the query
 * returns null, no adapter is attached and data is never assigned. Each cell binds a name and an
 * icon and stores its row map in the view tag. A single shared click listener reads that tag to
 * open attendance, another SecondAppActivity for a nested folder, or WebActivity with the url, so
 * nested folders stack instances of this screen.
 */
package com.renrevia.cloudsynergy.gdyy

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.attendance.AttendanceActivity
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.web_page.WebActivity
import com.renrevia.cloudsynergy.work_box.getDataBase
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.activity_second_app.*
import kotlinx.android.synthetic.main.activity_second_cell.view.*

class SecondAppActivity : AppCompatActivity() {
    lateinit var glide:RequestManager
    lateinit var data:ArrayList<MutableMap<String,Any>>
    // Pixel size taken from the dp50 dimension and used as Glide's target size for every icon; 0
    // until onCreate sets it.
    var iconSize=0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second_app)
        glide=Glide.with(this@SecondAppActivity)
        iconSize=resources.getDimension(R.dimen.dp50).toInt()

        head_view.setListener(object : HeadView.OnClickListener{
            override fun onClick(which: Int) {
                // Any header button closes the screen.
                finish()
            }
        })
        head_view.setCentreString(intent.getStringExtra("title"))

        val dataBase=getDataBase()
        // There is no Commonly filter here, so common apps also appear inside their folder.
        val dataList=dataBase.getData("select * from app_info where pid=?",intent.getStringExtra("id"))
        if (dataList!=null){
            data=dataList
            app_list.setHasFixedSize(true)
            // Four columns per row; for example, 10 children fill rows of 4, 4 and 2.
            app_list.layoutManager=GridLayoutManager(this,4)
            app_list.adapter=object : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
                // def_app is shown whenever an icon load fails.
                var options:RequestOptions= RequestOptions().error(R.mipmap.def_app)
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    val holder=object :RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.activity_second_cell,parent,false)){}
                    holder.itemView.setOnClickListener(listener)
                    return holder
                }

                override fun getItemCount() = data.size

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val map=data[position]
                    holder.itemView.name.text=map["text"].toString()
                    // Clearing cancels any pending request from the recycled cell, so an old icon
                    // cannot land on the newly bound item.
                    glide.clear(holder.itemView.img)
                    // The icon value goes through getUrlString before loading and is decoded at
                    // iconSize by iconSize.
                    glide.load(getUrlString(map["icon"].toString())).override(iconSize,iconSize).apply(options).into(holder.itemView.img)
                    // The tag is reset on every bind, so after recycling the shared listener reads
                    // the item currently shown.
                    holder.itemView.tag=map
                }

                val listener:View.OnClickListener=object: View.OnClickListener{
                    override fun onClick(view: View) {
                        // The listener relies on onBindViewHolder having stored the row map in the
                        // tag.
                        val map=view.tag as MutableMap<String,Any?>
                        if (map["nativeName"]=="sign")
                            startActivity(Intent(this@SecondAppActivity,AttendanceActivity::class.java))
                        else if (map["isFolder"]=="1"){
                            val intent=Intent(this@SecondAppActivity,SecondAppActivity::class.java)
                            intent.putExtra("id",map["id"].toString())
                            intent.putExtra("title",map["text"].toString())
                            startActivity(intent)
                        }else{
                            val intent=Intent(this@SecondAppActivity,WebActivity::class.java)
                            intent.putExtra("url",map["url"].toString())
                            startActivity(intent)
                        }
                    }
                }
            }
        }
        // The database is closed whether or not the query returned rows.
        dataBase.close()
    }
}
