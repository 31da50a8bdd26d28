/*
 * Lets the user check whether a position falls inside a sign-in range, and switch between the
 * sign-in and statistics screens. onCreate registers a broadcast receiver and then sends a network
 * request under the same key. The receiver fills siteList from the JSON reply. isOnRange then
 * reads siteList and uses getDistance to test a coordinate against each site's radius. The
 * receiver stays registered until onDestroy.
 */
package com.renrevia.cloudsynergy.attendance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.custom_view.ZcHorizontalView
import com.renrevia.cloudsynergy.work_box.context_all
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import com.google.gson.Gson
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class AttendanceActivity: AppCompatActivity() {   // lateinit關鍵字表示是一個延遲屬性
    /**
     * Stays uninitialized until a reply with code 200 arrives. Each entry is read for "signRang",
     * "lat" and "lng" as strings.
     */
    lateinit var siteList: ArrayList<Map<String, String>>

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.let {
                when (it.action) {
                    urlMap[12] -> {
                        val gson = Gson()
                        // Gson parses untyped JSON numbers as Double, which is why the status is
                        // compared against 200.0 rather than 200.
                        val data = gson.fromJson(it.getStringExtra("data"), Map::class.java)
                        data?.let {
                            // A missing or non-200 code shows the server message and leaves
                            // siteList as it was.
                            if (data["code"] != 200.0) {
                                Toast.makeText(context_all, data["msg"].toString(), Toast.LENGTH_LONG).show()
                            } else {
                                @Suppress("UNCHECKED_CAST")
                                siteList = data["data"] as ArrayList<Map<String, String>>
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    // 檢查座標是否在簽到範圍內
    fun isOnRange(latitude:Double,longitude:Double):Boolean{
        var flag = false
        // Before a site list has arrived there is no site to be in range of.
        if (!::siteList.isInitialized) return flag
        // 遍歷簽到範圍，找到第一個包含當前座標的範圍即返回
        siteList.forEach {
            // Entries missing any of these three keys are skipped instead of failing the whole
            // check.
            val signRang = it["signRang"]
            val siteLng = it["lng"]
            val siteLat = it["lat"]
            if (signRang != null && siteLng != null && siteLat != null)
                // Arguments follow getDistance's order, longitude before latitude, which is the
                // reverse of this method's own parameters. The comparison is strict, so a point
                // exactly on the boundary counts as out of range.
                if (signRang.toDouble() > getDistance(siteLng.toDouble(), siteLat.toDouble(), longitude, latitude)){
                    flag = true
                    return flag
                }
        }
        return flag
    }

    /**
     * Haversine great-circle distance in metres between two points given in degrees, longitude
     * first in each pair.
     */
    private fun getDistance(longitude1:Double, latitude1:Double, longitude2:Double, latitude2:Double):Double{
        val EARTH_RADIUS = 6378137
        fun rad(d: Double):Double{
            return d*PI/180.0
        }

        val radLatit1 = rad(latitude1)
        val radLatit2 = rad(latitude2)
        val a =radLatit1 - radLatit2
        val b = rad(longitude1) - rad(longitude2)
        // Example: two points 0.001° of latitude apart on the same meridian give b = 0 and a ≈
        // 1.7453e-5 rad, so s ≈ a, and after scaling the result is about 111.3195 m.
        var s = 2 * asin(sqrt(sin(a / 2).pow(2) + cos(radLatit1) * cos(radLatit2) * sin(b / 2).pow(2)))
        s *= EARTH_RADIUS
        val bd = BigDecimal(s)
        // Scale 4 with HALF_UP rounds to a tenth of a millimetre, so 111.31949 becomes 111.3195.
        return bd.setScale(4, RoundingMode.HALF_UP).toDouble()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter()
        filter.addAction(urlMap[12])
        // Registered before the request below, so the receiver already exists when a reply comes
        // back. It is not exported, so only broadcasts from inside this app reach it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // 獲取簽到範圍參數
        requestNetwork(urlMap[12], null)
        setContentView(R.layout.activity_attendance)
        // 返回鍵
        findViewById<HeadView>(R.id.head_view).setListener(object:HeadView.OnClickListener{
            // The type argument is ignored, so any header click closes the screen.
            override fun onClick(type: Int) {
                finish()
            }
        })
        // 切換事件
        findViewById<ZcHorizontalView>(R.id.sign_menu).setOnSelectListener(object :ZcHorizontalView.SelectListener{
            // Each selection builds a new fragment instance, which discards the state of the
            // fragment it replaces.
            override fun selectOn(i: Int) {
                when(i){
                    0->{
                        // 簽到界面
                        supportFragmentManager.beginTransaction().replace(R.id.fragment_container,AttendanceFragment()).commit()
                    }
                    1->{
                        //統計界面
                        supportFragmentManager.beginTransaction().replace(R.id.fragment_container,StatisticsFragment()).commit()
                    }
                }
            }
        })
        // The first entry is the one marked selected, so the sign-in tab is the starting choice.
        findViewById<ZcHorizontalView>(R.id.sign_menu).setData(arrayOf(
            mapOf("icon0" to R.mipmap.xiandao0, "icon1" to R.mipmap.xiandao1, "name" to resources.getString(R.string.sign_in),"select" to true),
            mapOf("icon0" to R.mipmap.tongji0, "icon1" to R.mipmap.tongji1, "name" to resources.getString(R.string.sign_statistics),"select" to false)
        ))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate. Without it, the receiver would stay registered
        // after the activity is destroyed.
        unregisterReceiver(receiver)
    }
}
