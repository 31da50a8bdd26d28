/*
 * Shows the app entries as a vertical list of titled 4-column grids, lets the user choose which
 * apps are common ones, and saves that choice. onCreate reads the database into data: row 0 is a
 * built group of common apps, and each later row is a top-level folder holding its other apps.
 * setAdapterM binds one inner grid per row. Taps move a cell between row 0 and its folder, and
 * long-press drags reorder row 0; each change edits the lists in data, then notifies the outer
 * adapter with a payload that its partial bind turns into an insert, move or remove on the inner
 * grid. onBackPressed writes order and Commonly flags back in one transaction, sends the common
 * ids to the network and broadcasts ApplyingUpdate.
 */
package com.renrevia.cloudsynergy.gdyy

import android.os.Bundle
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Vibrator
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.work_box.getDataBase
import com.renrevia.cloudsynergy.work_box.urlMap
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

//自己：调整常用
class AlterCommonlyActivity: AppCompatActivity() {
    /**
     * Shared by every cell bind and tied to this activity; it is set in onCreate before
     * setAdapterM runs, and that order must stay because cell binds use it.
     */
    lateinit var glide: RequestManager
    /**
     * Pixel size taken from the dp50 dimension in onCreate; Glide scales each icon to this square.
     */
    var iconSize=0//图片尺寸
    /**
     * One map per outer row, holding isFolder, text and childs, the list of app maps shown in that
     * row's grid. Index 0 is always the common group, which has no id key; the other rows are
     * folder rows from the database with childs added.
     */
    var data= ArrayList<MutableMap<String,Any>>(0)

    /**
     * Each icon load falls back to def_app when the request fails.
     */
    var options:RequestOptions=RequestOptions().error(R.mipmap.def_app)//图片错误加载

    //进入
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alter_comonly)

        // Any click on the header goes through onBackPressed, so leaving this way also saves.
        findViewById<HeadView>(R.id.head_view).setListener(object :HeadView.OnClickListener{
            override fun onClick(id:Int) {
                onBackPressed()
            }
        })

        glide= Glide.with(this)

        iconSize=resources.getDimension(R.dimen.dp50).toInt()

        //本地数据库
        val helper= getDataBase()
        //数据库查询：查询常用应用
        val commonlyList:ArrayList<MutableMap<String,Any>>?=helper.getData("select * from app_info where Commonly=1 order by sort")
        // Row 0 is added even when the query returns null, with an empty list, so later code can
        // cast data[0]["childs"] without a check.
        if(commonlyList!=null) data.add(mutableMapOf("isFolder" to "1","text" to "常用应用","childs" to commonlyList))
        else data.add(mutableMapOf("isFolder" to "1","text" to "常用应用","childs" to ArrayList<MutableMap<String,Any>>()))
        // Top-level folders have an empty pid. Each folder gets only its children that are not
        // common, so an app shows either in row 0 or in its folder, not in both.
        val result:ArrayList<MutableMap<String,Any>>?=helper.getData("select * from app_info where isFolder='1' and pid=''")
        if(result!=null) for(other in result){
            val list:ArrayList<MutableMap<String,Any>>?=helper.getData("select * from app_info where pid=? and Commonly!=1",other["id"].toString())
            if(list!=null){
                other["childs"]=list
                data.add(other)
            }else{
                other["childs"]=ArrayList<MutableMap<String,Any>>()
                data.add(other)
            }
        }
        // Closed here; every later step works on the maps in data until onBackPressed opens a new
        // helper.
        helper.close()

        //列表
        findViewById<RecyclerView>(R.id.compound_list).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.compound_list).layoutManager=LinearLayoutManager(this)
        setAdapterM()
    }
    //列表-主
    private fun setAdapterM(){
        // Outer adapter with one row per entry in data. Its full bind builds a fresh grid for the
        // row, and its payload overload below updates that grid in place.
        findViewById<RecyclerView>(R.id.compound_list).adapter=object :RecyclerView.Adapter<RecyclerView.ViewHolder>(){
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return object :RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.activity_alter_comonly_item,parent,false)){

                }
            }
            override fun getItemCount(): Int {
                return data.size
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val map:MutableMap<String,Any> = data[position]
                // Kept by reference: the drag and click handlers change this same list, so data
                // stays the source that onBackPressed reads when saving.
                val childs:ArrayList<MutableMap<String,Any>> = map["childs"] as ArrayList<MutableMap<String, Any>>
                holder.itemView.findViewById<RecyclerView>(R.id.cell_list).layoutManager= GridLayoutManager(this@AlterCommonlyActivity,4)
                // The drag helper an earlier bind attached to this grid is dropped, so helpers do not
                // stack on row 0 nor stay on a folder row that reuses its holder.
                (holder.itemView.findViewById<RecyclerView>(R.id.cell_list).tag as ItemTouchHelper?)?.attachToRecyclerView(null)
                if(0==position) {
                    // Worked example: the group name has 4 characters and the suffix " (按住拖动调整位置)"
                    // has 11, so the text is 15 long; 0..4 is bold and the hint 4..15 is gray. A
                    // name of another length would shift these ranges.
                    val title= SpannableString("${map["text"]} (按住拖动调整位置)")
                    title.setSpan(ForegroundColorSpan(Color.GRAY),4,15,Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    title.setSpan(StyleSpan(Typeface.BOLD),0,4,Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    holder.itemView.findViewById<TextView>(R.id.title).text=title
                    // Only row 0 gets a drag helper; it is kept in the grid's tag so the next bind
                    // can detach it.
                    holder.itemView.findViewById<RecyclerView>(R.id.cell_list).tag=ItemTouchHelper(object :ItemTouchHelper.Callback(){
                        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder:RecyclerView.ViewHolder):Int{
                            // Dragging works in all four directions, which suits a grid; the swipe
                            // flags are 0, so onSwiped is never reached.
                            return makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN,0)
                        }
                        // Undoes the lift effect that onSelectedChanged set, once the drag ends.
                        override fun clearView(recyclerView: RecyclerView, viewHolder:RecyclerView.ViewHolder){
                            super.clearView(recyclerView, viewHolder)
                            viewHolder.itemView.alpha=1.0f
                            viewHolder.itemView.scaleX=1.0f
                            viewHolder.itemView.scaleY=1.0f
                        }
                        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int){
                            super.onSelectedChanged(viewHolder, actionState)
                            // Only the start of a drag on a real holder gets feedback; the idle
                            // call, which has a null holder, skips it.
                            if(null!=viewHolder&&ItemTouchHelper.ACTION_STATE_DRAG==actionState){
                                val vibrator=getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                vibrator.vibrate(99)//开始时震动99ms
                                viewHolder.itemView.alpha=0.80f
                                //放大图像
                                viewHolder.itemView.scaleX=1.08f
                                viewHolder.itemView.scaleY=1.08f
                            }
                        }
                        override fun onMove(recyclerView: RecyclerView, source:RecyclerView.ViewHolder, target:RecyclerView.ViewHolder):Boolean{
                            // The inner adapter defines no view types, so both are 0 and every
                            // move goes through.
                            return if(source.itemViewType!=target.itemViewType) false
                            else{
                                //位置调整
                                childs.add(target.adapterPosition,childs.removeAt(source.adapterPosition))
                                // Move the data first, the cells between shifting as they do in the
                                // grid, then send a from/to map payload so the partial bind below
                                // moves one cell instead of rebinding the whole grid.
                                findViewById<RecyclerView>(R.id.compound_list).adapter?.notifyItemChanged(0,mapOf("from" to source.adapterPosition,"to" to target.adapterPosition))
                                // Returning true tells the helper the move was done, so the
                                // dragged cell stays under the finger.
                                true
                            }
                        }
                        // A long press on any cell starts a drag, with no separate handle.
                        override fun isLongPressDragEnabled():Boolean{
                            return true
                        }
                        override fun onSwiped(viewHolder:RecyclerView.ViewHolder, direction:Int){

                        }
                    }).apply { attachToRecyclerView(holder.itemView.findViewById(R.id.cell_list)) }
                } else {
                    // Folder rows show their name in bold and get no drag helper; any earlier
                    // helper was already detached above.
                    val title= SpannableString(map["text"].toString())
                    title.setSpan(StyleSpan(Typeface.BOLD),0,title.length,Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                    holder.itemView.findViewById<TextView>(R.id.title).text=title
                }
                // A new inner adapter on each full bind. It captures this row's childs and
                // position, which the click handler relies on.
                holder.itemView.findViewById<RecyclerView>(R.id.cell_list).adapter=object :RecyclerView.Adapter<RecyclerView.ViewHolder>(){
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                        return object :RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.activity_alter_comonly_cell,parent,false)){

                        }
                    }
                    override fun getItemCount(): Int {
                        return childs.size
                    }
                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
                        val cell:MutableMap<String,Any> = childs[index]
                        // Minus on common cells, plus on folder cells; position is the outer row
                        // this grid belongs to.
                        holder.itemView.findViewById<View>(R.id.btn).background= resources.getDrawable(
                            if(0==position) R.mipmap.alter_commonly_minus else R.mipmap.alter_commonly_plus
                        )
                        holder.itemView.findViewById<TextView>(R.id.name).text=cell["text"].toString()

                        // Cancels any load still running for a reused view before starting the new
                        // one, so an old icon does not land on this cell.
                        glide.clear(holder.itemView.findViewById<ImageView>(R.id.img))
                        glide.load(getUrlString(cell["icon"].toString())).override(iconSize,iconSize).apply(options).into(holder.itemView.findViewById<ImageView>(R.id.img))

                        holder.itemView.findViewById<View>(R.id.btn).tag=cell
                        holder.itemView.findViewById<View>(R.id.btn).setOnClickListener(object :View.OnClickListener{
                            override fun onClick(v: View) {
                                // The flag decides the direction: 1 moves the cell from row 0 back
                                // to its folder, and any other value moves it into row 0.
                                if(cell["Commonly"]==1) {
                                    // With 3 or fewer common apps the removal is refused; at 4 it
                                    // goes ahead and leaves 3.
                                    if(childs.size<4) Toast.makeText(this@AlterCommonlyActivity,"常用应用不可低于3个",Toast.LENGTH_SHORT).show()
                                    else{
                                        cell["Commonly"]=0
                                        // Looked up by value rather than by the bound index,
                                        // because earlier removes and drags shift cells without
                                        // rebinding them.
                                        val removedIndex= childs.indexOf(cell)
                                        childs.removeAt(removedIndex)
                                        // The Int payload reaches the partial bind, which passes
                                        // it to notifyItemRemoved.
                                        findViewById<RecyclerView>(R.id.compound_list).adapter?.notifyItemChanged(position,removedIndex)

                                        //向上查找ID
                                        for((i,folder) in data.withIndex()){
                                            // The first folder whose id matches the cell's pid
                                            // gets the cell appended, and return ends the search;
                                            // row 0 has no id key.
                                            if(folder["id"]==cell["pid"]){
                                                val folderChilds:ArrayList<MutableMap<String,Any>> = folder["childs"] as ArrayList<MutableMap<String, Any>>
                                                folderChilds.add(cell)

                                                // The add payload makes the partial bind insert at
                                                // the last index, which matches the append.
                                                findViewById<RecyclerView>(R.id.compound_list).adapter?.notifyItemChanged(i,"add")
                                                return
                                            }
                                        }
                                    }
                                } else{
                                    val commonly:ArrayList<MutableMap<String,Any>> = data[0]["childs"] as ArrayList<MutableMap<String, Any>>
                                    // At 7 common apps the add is refused, so the group holds at
                                    // most 7.
                                    if(commonly.size>6){
                                        Toast.makeText(this@AlterCommonlyActivity,"常用应用最多为7个",Toast.LENGTH_SHORT).show()
                                    } else {
                                        cell["Commonly"]=1
                                        val removedIndex= childs.indexOf(cell)
                                        childs.removeAt(removedIndex)
                                        findViewById<RecyclerView>(R.id.compound_list).adapter?.notifyItemChanged(position,removedIndex)

                                        // Appended, so a new common app lands last until it is
                                        // dragged.
                                        commonly.add(cell)
                                        findViewById<RecyclerView>(R.id.compound_list).adapter?.notifyItemChanged(0,"add")
                                    }
                                }
                            }
                        })
                    }
                }
            }
            override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position:Int, payloads:MutableList<Any>){
                // No payload means a full bind. Otherwise each payload is applied in order: add
                // inserts at the list's last index, a map moves from/to, and anything else must be
                // an Int index to remove.
                if(payloads.isEmpty()) onBindViewHolder(viewHolder,position)
                else{
                    // Read after the list has already changed, so childs.size-1 is the index of
                    // the cell just added.
                    val childs:ArrayList<MutableMap<String, Any>> = data[position]["childs"] as ArrayList<MutableMap<String, Any>>
                    for(payload in payloads){
                        if(payload=="add") viewHolder.itemView.findViewById<RecyclerView>(R.id.cell_list).adapter?.notifyItemInserted(childs.size-1)
                        else if(payload is Map<*,*>){
                            viewHolder.itemView.findViewById<RecyclerView>(R.id.cell_list).adapter?.notifyItemMoved((payload["from"] as Number).toInt(),(payload["to"] as Number).toInt())
                        }
                        else viewHolder.itemView.findViewById<RecyclerView>(R.id.cell_list).adapter?.notifyItemRemoved(payload as Int)
                    }
                }
            }
        }
    }

    //返回
    override fun onBackPressed() {
        // The activity starts finishing first; the save below still runs within this call.
        super.onBackPressed()

        val helper= getDataBase()
        try{
            // The updates run between beginTransaction and endTransaction.
            // setTransactionSuccessful is reached only if none of them throws, so after a failure
            // the catch logs it and the transaction ends unmarked.
            helper.writableDatabase.beginTransaction()
            //将常用应用位置信息提交
            // Read, not removed: a second back before destroy (a double tap) saves the same groups.
            val commonly:ArrayList<MutableMap<String,Any>> = data[0]["childs"] as ArrayList<MutableMap<String, Any>>
            var queryStr=""
            // sort is the cell's position in row 0, so the dragged order is saved as 0, 1, 2 and
            // so on.
            for((i,cell) in commonly.withIndex()){
                helper.setData("update app_info set sort=?,Commonly=? where id=?",i,cell["Commonly"],cell["id"])
                // Ids are joined with a trailing comma: ids 3 and 8 give "3,8,".
                queryStr+="${cell["id"]},"
            }
            //提交
            requestNetwork(urlMap[6], mapOf("moduleIds" to queryStr))
            // Folder rows only write Commonly, so a cell taken out of row 0 is stored with 0 and
            // keeps its old sort.
            for(parent in data.drop(1)){
                for(cell in parent["childs"] as ArrayList<MutableMap<String, Any>>)
                    helper.setData("update app_info set Commonly=? where id=?",cell["Commonly"],cell["id"])
            }

            helper.writableDatabase.setTransactionSuccessful()
        }catch (e:Exception){
            Log.e("Z","写入应用信息异常：",e)
        } finally {
            helper.writableDatabase.endTransaction()
            helper.close()
        }
        // Sent after the save, whether or not it succeeded.
        sendBroadcast(Intent("ApplyingUpdate"))
    }
}
