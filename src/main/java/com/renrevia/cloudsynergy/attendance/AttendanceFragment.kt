/*
 * Runs the attendance screen: a clock on the sign-in button, a range checkbox set from a location
 * fix, and today's sign-in records in a list. Requests go out through requestNetwork to urlMap
 * entries 13 (sign-in) and 14 (records). The receiver registered in onAttach handles broadcasts
 * whose action is one of those same entries and reads a JSON string from the "data" extra. The
 * range checkbox is the state the parts share: initBaidu writes it from each usable fix, and the
 * sign button reads it before starting the fix that sends a sign-in. A successful sign-in asks for
 * the records again, and that answer rebuilds the list adapter.
 */
package com.renrevia.cloudsynergy.attendance

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.work_box.context_all
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date

class AttendanceFragment : Fragment() {
    /**
     * Created with no looper argument, so it posts to the thread that constructs the fragment; it
     * drives the one-second clock in run and is emptied in onDestroy.
     */
    val handler: Handler = Handler()
    /**
     * Used only for the clock text on the sign button, as hours and minutes.
     */
    val sdf = SimpleDateFormat("HH:mm")
    /** The location clients of initBaidu still waiting for a usable fix; they stop with the view. */
    private val locationClients = ArrayList<LocationClient>()

    /**
     * Handles both answers; Gson returns null for a missing data extra, and the null checks then
     * leave the screen unchanged.
     */
    private val receiver = object : BroadcastReceiver() {
        @SuppressLint("SimpleDateFormat")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                //签到
                urlMap[13] -> {
                    val data = Gson().fromJson(
                        intent.getStringExtra("data"),
                        Map::class.java
                    )
                    if (data != null) {
                        // Gson reads every JSON number in an untyped Map as a Double, so the
                        // status code is compared with 200.0; any other code shows the body's msg
                        // as a long toast.
                        if (data["code"] == 200.0) {
                            // A 200 body whose data is anything but the string OK gives no toast
                            // and no refresh.
                            if (data["data"] == "OK") {
                                // Asks again for today's records, dated yyyy-MM-dd from the device
                                // clock, so the list gains the new entry when that answer arrives
                                // under urlMap[14].
                                requestNetwork(
                                    urlMap[14] as String,
                                    mapOf("date" to SimpleDateFormat("yyyy-MM-dd").format(Date()))
                                )
                                Toast.makeText(context, "签到成功", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(
                                context_all,
                                data["msg"].toString(),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                //打卡记录
                urlMap[14] -> {
                    val data = Gson().fromJson(
                        intent.getStringExtra("data"),
                        Map::class.java
                    )
                    if (data != null) {
                        if (data["code"] == 200.0) {
                            // The cast expects data to be a JSON array; each element is later read
                            // as a map with creat_on and address keys.
                            val records = data["data"] as ArrayList<Any?>
                            // Without a view (the fragment on the back stack) there is no list to
                            // fill; the next view asks for the records again.
                            if (view == null) return
                            // Each answer installs a new adapter, so the list always shows the
                            // latest records received.
                            requireView().findViewById<RecyclerView>(R.id.compound_list).setHasFixedSize(true)
                            requireView().findViewById<RecyclerView>(R.id.compound_list).layoutManager =
                                LinearLayoutManager(activity)
                            requireView().findViewById<RecyclerView>(R.id.compound_list).adapter =
                                object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                                    override fun onCreateViewHolder(
                                        parent: ViewGroup,
                                        viewType: Int
                                    ): RecyclerView.ViewHolder {
                                        // Because getItemViewType returns the position, viewType 0
                                        // is only the header at position 0, which is filled with
                                        // today's date when created; every other viewType inflates
                                        // the record layout.
                                        val holder =
                                            when (viewType) {
                                                0 -> {//说明项
                                                    object :
                                                        RecyclerView.ViewHolder(
                                                            layoutInflater.inflate(
                                                                R.layout.attendance_type1,
                                                                parent,
                                                                false
                                                            ).also { view ->
                                                                view.findViewById<TextView>(R.id.time).text =
                                                                    SimpleDateFormat("yyyy-MM-dd").format(
                                                                        Date()
                                                                    )
                                                            }
                                                        ) {
                                                    }
                                                }
                                                else -> {//正常项
                                                    object :
                                                        RecyclerView.ViewHolder(
                                                            layoutInflater.inflate(
                                                                R.layout.attendance_type2,
                                                                parent,
                                                                false
                                                            )
                                                        ) {
                                                    }
                                                }
                                            }
                                        return holder
                                    }

                                    override fun getItemCount(): Int {
                                        // One header row comes before the records, so 3 records
                                        // give 4 rows and an empty list still shows the header.
                                        return records.size + 1
                                    }

                                    override fun onBindViewHolder(
                                        holder: RecyclerView.ViewHolder,
                                        position: Int
                                    ) {
                                        // Position 0 is the header, already filled in
                                        // onCreateViewHolder, so only record rows are bound here.
                                        if (position > 0) {
                                            // The first record row hides line1 and the last row
                                            // hides line2. With 3 records (rows 1 to 3), row 1
                                            // hides line1, row 3 hides line2 and row 2 shows both;
                                            // a single record hides both.
                                            when (position) {
                                                1 -> holder.itemView.findViewById<View>(R.id.line1).visibility =
                                                    View.GONE
                                                else -> holder.itemView.findViewById<View>(R.id.line1).visibility =
                                                    View.VISIBLE
                                            }
                                            when (position) {
                                                itemCount - 1 -> holder.itemView.findViewById<View>(R.id.line2).visibility =
                                                    View.GONE
                                                else -> holder.itemView.findViewById<View>(R.id.line2).visibility =
                                                    View.VISIBLE
                                            }
                                            // Rows are shifted by one for the header, so row 1
                                            // shows records[0].
                                            val record = records[position - 1] as Map<*, *>
                                            // For a creat_on of the form yyyy-MM-dd HH:mm:ss,
                                            // characters 11 to 15 are the HH:mm part, so the value
                                            // must be at least 16 characters long.
                                            holder.itemView.findViewById<TextView>(R.id.time).text =
                                                record["creat_on"].toString()
                                                    .substring(11, 16)
                                            holder.itemView.findViewById<TextView>(R.id.address)
                                                .text =
                                                record["address"].toString()
                                        }
                                    }

                                    override fun getItemViewType(position: Int): Int {
                                        // Each position gets its own view type, which
                                        // onCreateViewHolder maps back to header (0) or record
                                        // (any other).
                                        return position
                                    }
                                }
                        } else {
                            Toast.makeText(
                                context_all,
                                data["msg"].toString(),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered here and unregistered in onDestroy, so answers are still received while the
        // view is gone; RECEIVER_NOT_EXPORTED keeps other apps from sending these actions to it.
        val intentFilter = IntentFilter()
        intentFilter.addAction(urlMap[13])
        intentFilter.addAction(urlMap[14])
        ContextCompat.registerReceiver(
            context,
            receiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_attendance, container, false)
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Runs after the view exists, so requireView below returns it: it loads today's records,
        // starts the clock, refreshes the range if location is granted and wires the sign button.
        super.onActivityCreated(savedInstanceState)
        //刷新打卡记录
        requestNetwork(
            urlMap[14] as String,
            mapOf("date" to SimpleDateFormat("yyyy-MM-dd").format(Date()))
        )
        //实时更新时间
        handler.post(run)

        // Without fine location the permission is requested with code 69, and
        // onRequestPermissionsResult starts the range refresh on a grant; with it, the refresh
        // starts now.
        if (ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 69
            )
        } else {
            initBaidu(true)
        }
        //签到按钮
        requireView().findViewById<TextView>(R.id.sign_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            69
                        )
                    } else {
                        // The checkbox only reflects the last fix; a press starts a fresh fix, and
                        // initBaidu(false) signs in only if that new fix is also in range.
                        if (requireView().findViewById<CheckBox>(R.id.range).isChecked) {
                            initBaidu(false)
                        } else {
                            Toast.makeText(
                                activity,
                                "未进入签到范围,请刷新位置信息",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only code 69, used by both location requests here, is handled; a grant starts a range
        // refresh, not a sign-in, so the user presses the button again once in range.
        when (requestCode) {
            69 ->  // 如果请求被取消，那么结果数组就会是空的
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initBaidu(true)
                } else {
                    Toast.makeText(
                        activity,
                        "定位权限被拒绝，请允许获取定位权限",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
        }
    }

    /**
     * refreshOnly true only refreshes the range checkbox; false also submits a sign-in with the new
     * fix when it is in range. Each call creates its own LocationClient, which stops at a usable
     * fix or with the view.
     */
    private fun initBaidu(refreshOnly: Boolean) {
        // Each call starts its own client; keeping it in locationClients lets onDestroyView stop
        // those still running, since this listener calls requireView, which throws without a view.
        val locationClient: LocationClient = LocationClient(context?.applicationContext)
        locationClients.add(locationClient)
        locationClient.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(it: BDLocation) {
                // A fix with locType 167 is ignored and the client keeps scanning every 1000 ms;
                // the first fix with any other locType settles the range and ends this client. The
                // cast below requires the host activity to be AttendanceActivity, whose isOnRange
                // judges the bd09ll coordinates set in the options.
                if (it.locType != 167) {
                    //检查是否范围内
                    requireView().findViewById<CheckBox>(R.id.range).isChecked =
                        (requireActivity() as AttendanceActivity).isOnRange(
                            it.latitude,
                            it.longitude
                        )
                    // The label follows the checked state, so the text and the box always agree.
                    when (requireView().findViewById<CheckBox>(R.id.range).isChecked) {
                        true -> requireView().findViewById<CheckBox>(R.id.range).text =
                            "已进入签到范围"
                        else -> requireView().findViewById<CheckBox>(R.id.range).text =
                            "未进入签到范围"
                    }
                    // The sign-in is sent with the coordinates and address of this fix, if it is in
                    // range.
                    if (!refreshOnly && requireView().findViewById<CheckBox>(R.id.range).isChecked) {
                        //签到
                        requestNetwork(
                            urlMap[13] as String,
                            mapOf(
                                "lat" to it.latitude,
                                "lng" to it.longitude,
                                "address" to it.addrStr
                            )
                        )
                    }
                    //关闭定位
                    locationClient.stop()
                    //销毁
                    locationClient.unRegisterLocationListener(this)
                    // Removing the finished client keeps onDestroyView from stopping it again.
                    locationClients.remove(locationClient)
                }
            }
        })
        //配置
        val option = LocationClientOption()
        //可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //可选，默认gcj02，设置返回的定位结果坐标系
        option.setCoorType("bd09ll");
        //可选，默认0，即仅定位一次，设置发起连续定位请求的间隔需要大于等于1000ms才是有效的
        option.setScanSpan(1000)
        //可选，设置是否使用gps，使用gps需要在manifests中加入<uses-permission android:name="android.permission.ACCESS_FINE_LOCATION" />权限
        option.setOpenGps(true);
        //可选，设置是否在GPS有效时输出定位结果
        option.setLocationNotify(true)
        //可选，定位SDK内部是一个service，并放到了独立进程。设置是否在stop的时候杀死这个进程，默认不杀死
        option.setIgnoreKillProcess(false);
        //可选，设置wifi缓存超时时间
        option.setWifiCacheTimeOut(5 * 60 * 1000);
        //可选，设置是否允许GPS仿真结果
        option.setEnableSimulateGps(false);
        //可选，设置是否需要地址信息
        option.setIsNeedAddress(true)

        // The options must be set before start; setScanSpan(1000) makes the client request again
        // every second until the listener stops it, which is what lets a 167 result be retried.
        locationClient.setLocOption(option)
        //开始定位
        locationClient.start();
    }

    /**
     * Rewrites the sign button with the current HH:mm above the sign-in label, then reposts itself
     * one second later; it must be removed in onDestroyView, since requireView throws once the
     * view is gone.
     */
    private val run: Runnable = object : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            requireView().findViewById<TextView>(R.id.sign_btn).text = "${sdf.format(Date())}\n签到"
            handler.postDelayed(this, 1000);// 每秒执行一次runnable.

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The clock and the location clients started with this view stop with it; the next view
        // starts the clock and a range refresh again.
        handler.removeCallbacks(run)
        // Stops clients whose usable fix never arrived, so no listener runs after the view is
        // gone.
        locationClients.forEach { it.stop() }
        locationClients.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token matches every callback and message, so nothing posted on the handler
        // outlives the fragment.
        handler.removeCallbacksAndMessages(null)
        // Pairs with the registration in onAttach; the context is still attached here because
        // onDetach comes later.
        context?.unregisterReceiver(receiver)
    }
}
