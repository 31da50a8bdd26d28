/*
 * Shows the user's organisation's departments as a letter-indexed list and sends taps to the pages
 * for organisation, department, search or a single entry. onAttach reads rows for the user's pkOrg
 * from the department table into data2 and sorts them; onActivityCreated then sets up the
 * RecyclerView, the sticky header decoration, the side letter index and the adapter. The adapter
 * reads data2, glide and listener from this fragment, so those must be ready before it is
 * attached, which this lifecycle order gives.
 */
package com.renrevia.cloudsynergy.root_page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.LetterIndexView
import com.renrevia.cloudsynergy.custom_view.StickyHeaderDecoration
import com.renrevia.cloudsynergy.work_box.PinYin
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.userInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

class AddrFragment : Fragment() {

    /**
     * Built in onActivityCreated; the letter indexer uses it with !!, so it relies on that step
     * having run.
     */
    var decor: StickyHeaderDecoration? = null
    /**
     * Set in onAttach before any view exists; Glide.with(this) ties these loads to this fragment's
     * lifecycle.
     */
    lateinit var glide: RequestManager


    /**
     * Rows shown below the header; it stays empty if the query returns null.
     */
    var data2 = ArrayList<MutableMap<String, Any>>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        glide = Glide.with(this)
        val db = dataBase
        val temData = db.getData("select * from department where pkOrg=?", userInfo["pkOrg"].toString())
        if (temData != null) {
            data2 = temData
            // The key is the pinyin of only the first character of name; sortBy is stable, so
            // entries with the same key keep their query order. A single row needs no sort.
            if (data2.size > 1)
                data2.sortBy { PinYin().convert(it["name"].toString()[0]).toString() }
        }
        // Closed right after the read; later code uses only data2.
        db.close()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_addr, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.friends).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.friends).layoutManager = LinearLayoutManager(activity)
        decor = StickyHeaderDecoration(
            resources.getDimension(R.dimen.dp20),
            resources.getDimension(R.dimen.sp15),
            resources.getDimension(R.dimen.dp20)
        )
        requireView().findViewById<RecyclerView>(R.id.friends).addItemDecoration(decor!!)
        requireView().findViewById<LetterIndexView>(R.id.letter_list_view)
            .setILetterIndexer(object : LetterIndexView.ILetterIndexer {
                // "@" scrolls back to the header. Any other letter finds the first entry whose
                // decoration flag equals it, which, since data2 is sorted by the same initial, is
                // the start of that section; a letter with no entries leaves the list where it is.
                override fun getPositionForSection(s: String) {
                    var position = -1
                    if (s != "@") {
                        for ((index, v) in data2.withIndex()) {
                            if (decor!!.getFlag(v) == s[0]) {
                                position = index
                                break
                            }
                        }
                        // list row 0 is the header, so entries are shifted by one
                        if (position != -1)
                            (requireView().findViewById<RecyclerView>(R.id.friends).layoutManager!! as LinearLayoutManager).scrollToPositionWithOffset(
                                position + 1,
                                0
                            )
                    } else
                        (requireView().findViewById<RecyclerView>(R.id.friends).layoutManager!! as LinearLayoutManager).scrollToPositionWithOffset(
                            0,
                            0
                        )
                }
            })
        requireView().findViewById<RecyclerView>(R.id.friends).adapter = AddrAdapter(this)
    }

    val listener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Header buttons are matched by id; every other view that reaches this listener is an
            // entry row.
            when (v.id) {
                com.renrevia.jiangong.R.id.organization -> {
                    val intent = Intent(context, HeadquartersActivity::class.java)
                    intent.putExtra("flag", "organization")
                    // Organization and filiale share the flag and differ only in pid and text:
                    // empty here, the user's own pkOrg and orgName below.
                    intent.putExtra("pid", "")
                    intent.putExtra("text", "组织")
                    startActivity(intent)
                }
                com.renrevia.jiangong.R.id.filiale -> {
                    val intent = Intent(context, HeadquartersActivity::class.java)
                    intent.putExtra("flag", "organization")
                    intent.putExtra("pid", userInfo["pkOrg"].toString())
                    intent.putExtra("text", userInfo["orgName"].toString())
                    startActivity(intent)
                }
                com.renrevia.jiangong.R.id.department -> {
                    val intent = Intent(context, HeadquartersActivity::class.java)
                    intent.putExtra("flag", "department")
                    // The department page starts from the user's own department id and name.
                    intent.putExtra("pid", userInfo["pkDept"].toString())
                    intent.putExtra("text", userInfo["deptName"].toString())
                    startActivity(intent)
                }
                com.renrevia.jiangong.R.id.search -> {
                    val intent = Intent(context, HeadquartersActivity::class.java)
                    intent.putExtra("flag", "search")
                    intent.putExtra("pid", "XXXX")
                    intent.putExtra("text", "搜索同事")
                    startActivity(intent)
                }
                else -> {
                    // Entry rows carry their data map as tag, set in the adapter's
                    // onBindViewHolder; only its id goes on to the colleague page.
                    val data = v.tag as Map<String, Any>
                    val intent = Intent(context, ColleagueInfoActivity::class.java)
                    intent.putExtra("id", data["id"].toString())
                    startActivity(intent)
                }
            }
        }
    }

}
