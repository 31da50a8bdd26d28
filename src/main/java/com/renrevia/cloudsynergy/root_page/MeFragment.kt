/*
 * Shows the user's "me" page as a RecyclerView whose rows come from the fixed `data` array, each
 * row's "type" choosing its layout and click behaviour. It also changes the avatar: the header
 * image opens a bottom dialog, the camera or gallery result is passed to ClipPictureActivity, and
 * the cropped file is sent through requestNetwork under the action string urlMap[19]. A broadcast
 * receiver registered for that same action string reads the JSON reply, stores the new avatar in
 * userInfo and the database, and reloads only the header image. The receiver is registered in
 * onAttach and unregistered in onDestroy, and the adapter refers to rows by hard-coded positions,
 * so the array order and these lifecycle steps must stay in step.
 */
package com.renrevia.cloudsynergy.root_page

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.DrawableTextView
import com.renrevia.cloudsynergy.custom_view.SwichView
import com.renrevia.cloudsynergy.safety.SafetySetingActivity
import com.renrevia.cloudsynergy.web_page.WebActivity
import com.renrevia.cloudsynergy.work_box.context_all
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.urlMap
import com.renrevia.cloudsynergy.work_box.userInfo
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.work_box.getFileSize
import com.renrevia.cloudsynergy.work_box.formetFileSize
import com.renrevia.cloudsynergy.work_box.strIsNull
import com.renrevia.cloudsynergy.work_box.deleteFile
import com.renrevia.cloudsynergy.work_box.lockScreen
import com.renrevia.cloudsynergy.work_box.getUri
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import java.io.File

class MeFragment : Fragment() {
    /**
     * Set in onAttach, which runs before onActivityCreated builds the adapter that uses it.
     */
    lateinit var glide: RequestManager
    /**
     * Opened in onAttach on the private preferences file named there.
     */
    lateinit var sp: SharedPreferences
    /**
     * Row types: 1 is the profile header, 2 the push switch, 3 a menu entry with "icon" and
     * "function" resource ids, 5 the cache-size row and 4 the last row. The adapter uses positions
     * 0 (header, for the "avatar" payload) and 6 (cache row, after clearing), so inserting or
     * reordering entries means changing those numbers.
     */
    val data = arrayOf(
        mapOf("type" to 1),
        mapOf("type" to 2),
        mapOf("type" to 3, "icon" to R.mipmap.me_safety, "function" to R.string.root_me_safety),
        mapOf(
            "type" to 3,
            "icon" to R.mipmap.me_generalize,
            "function" to R.string.root_me_generalize
        ),
        mapOf(
            "type" to 3,
            "icon" to R.mipmap.me_version,
            "function" to R.string.root_me_version
        ),
        mapOf(
            "type" to 3,
            "icon" to R.mipmap.me_about,
            "function" to R.string.root_me_about
        ),
        mapOf("type" to 5, "function" to R.string.root_me_clear),
        mapOf(
            "type" to 4
        )
    )

    /**
     * Registers the receiver and prepares the Glide manager and preferences before any view
     * exists, so the adapter can use them once the list is built.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val filter = IntentFilter()
        // The same action string is passed to requestNetwork in setPicToView, and the receiver
        // matches on it again in onReceive.
        filter.addAction(urlMap[19] as String)
        // With RECEIVER_NOT_EXPORTED other apps cannot deliver this action here; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        glide = Glide.with(this)
        sp = context.getSharedPreferences(
            "com.renrevia.jiangong",
            Context.MODE_PRIVATE
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    /**
     * Builds the list after the view and activity exist, because the adapter casts activity to
     * RootActivity and uses requireContext.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Item changes do not resize the RecyclerView itself, so notifyItemChanged calls do not
        // relayout the whole list.
        requireView().findViewById<RecyclerView>(R.id.compound_list).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.compound_list).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.compound_list).adapter =
            object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                // Shows the person icon when the header avatar fails to load; only the full header
                // build applies it.
                private var options: RequestOptions =
                    RequestOptions().error(R.mipmap.person)
                // Runs when the push switch in row 1 is toggled.
                private val swichListener = object : SwichView.OnOpenListener {
                    override fun isOnOrOff(isOn: Boolean, v: View) {
                        // The database row is updated first, then userInfo gets 1 or 0, the Int
                        // form that the type-2 holder compares with 1 when it is built.
                        dataBase.setData("update user_info set push_state=? where user_id=?",isOn,userInfo["user_id"])
                        userInfo["push_state"] = if (isOn) 1 else 0
                        ((activity as RootActivity).setPushState(isOn))
                    }
                }
                // Shared by the header image, the type 3, 4 and 5 rows; it checks the view id
                // first and falls back to the row tag only for views with neither the quit nor the
                // img id.
                private val listener = object : View.OnClickListener {
                    override fun onClick(v: View) {
                        when (v.id) {
                            // Reached only if the clicked row view carries the quit id.
                            R.id.quit -> {
                                (activity as RootActivity).logout()
                            }
                            // Opens a bottom dialog offering the camera, the gallery or cancel.
                            R.id.img -> {
                                val dia = Dialog(requireContext(), R.style.dialog_style)
                                // Inflates straight into the dialog's content frame, so the dialog
                                // needs no separate setContentView.
                                layoutInflater.inflate(
                                    R.layout.image_change,
                                    dia.findViewById(android.R.id.content),
                                    true
                                )
                                dia.window?.setWindowAnimations(R.style.img_change)
                                // Full width plus bottom gravity makes the dialog a sheet along
                                // the screen's lower edge.
                                dia.window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
                                dia.window?.attributes?.gravity = Gravity.BOTTOM
                                dia.setCanceledOnTouchOutside(true)
                                dia.show()
                                dia.findViewById<TextView>(R.id.cancel_bt).setOnClickListener(
                                    object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            dia.dismiss()
                                        }
                                    }
                                )
                                dia.findViewById<TextView>(R.id.photograph).setOnClickListener(
                                    object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            // Without CAMERA permission this only asks for it, on
                                            // the hosting activity; nothing in this fragment
                                            // continues after the grant, so the user taps the
                                            // option again.
                                            if (ContextCompat.checkSelfPermission(
                                                    requireContext(),
                                                    Manifest.permission.CAMERA
                                                ) != PackageManager.PERMISSION_GRANTED
                                            ) {
                                                ActivityCompat.requestPermissions(
                                                    requireActivity(), arrayOf(
                                                        Manifest.permission.CAMERA
                                                    ),
                                                    0
                                                )
                                            } else {
                                                lockScreen = false
                                                // The current time in milliseconds as the name gives
                                                // each capture its own file in the "image" cache.
                                                tempFile = getCacheFile("image",
                                                    System.currentTimeMillis().toString() + ".jpg")
                                                val intent =
                                                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                                // Kept in a field because a capture with
                                                // EXTRA_OUTPUT writes the photo to this URI and
                                                // onActivityResult reads it back from tempUri rather
                                                // than from the returned intent.
                                                tempUri = getUri(context,tempFile)
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri)
                                                startActivityForResult(
                                                    intent,
                                                    0
                                                )
                                                // Reuses the cancel button's handler to dismiss the
                                                // dialog once the camera has been started.
                                                dia.findViewById<TextView>(R.id.cancel_bt).callOnClick()
                                            }
                                        }
                                    }
                                )
                                dia.findViewById<TextView>(R.id.map).setOnClickListener(
                                    object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            // Both storage permissions must be granted; if either
                                            // is missing, both are requested and the gallery is
                                            // not opened.
                                            if (!(ContextCompat.checkSelfPermission(
                                                    requireContext(),
                                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                                ) == PackageManager.PERMISSION_GRANTED &&
                                                        ContextCompat.checkSelfPermission(
                                                            requireContext(),
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        ) == PackageManager.PERMISSION_GRANTED)
                                            ) {
                                                ActivityCompat.requestPermissions(
                                                    requireActivity(),
                                                    arrayOf(
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                                    ),
                                                    0
                                                )
                                            } else {
                                                lockScreen = false
                                                tempFile = getCacheFile("image",
                                                    System.currentTimeMillis().toString() + ".jpg")
                                                // The picked image comes back as the result intent's
                                                // data URI under request code 1.
                                                val intent = Intent(Intent.ACTION_PICK)
                                                intent.type = "image/*"
                                                startActivityForResult(
                                                    intent,
                                                    1
                                                )
                                                dia.findViewById<TextView>(R.id.cancel_bt).callOnClick()
                                            }
                                        }
                                    }
                                )
                            }
                            else -> {
                                // The tag is the row's map from data, set in onBindViewHolder; the
                                // switch then matches on its "function" resource id.
                                val item = v.tag as Map<*, *>
                                when (item["function"]) {
                                    R.string.root_me_safety -> {
                                        startActivity(
                                            Intent(
                                                requireActivity(),
                                                SafetySetingActivity::class.java
                                            )
                                        )
                                    }
                                    R.string.root_me_generalize -> {
                                        val intent = Intent(
                                            requireActivity(),
                                            WebActivity::class.java
                                        )
                                        // The web page address is the urlMap entry 21, passed
                                        // under the "url" extra.
                                        intent.putExtra("url", urlMap[21])
                                        startActivity(intent)
                                    }
                                    // Tapping the version row does nothing.
                                    R.string.root_me_version -> {
                                    }
                                    R.string.root_me_about -> {
                                        val intent = Intent(
                                            requireActivity(),
                                            WebActivity::class.java
                                        )
                                        // Same as the promotion row but with urlMap entry 20.
                                        intent.putExtra("url", urlMap[20])
                                        startActivity(intent)
                                    }
                                    R.string.root_me_clear -> {
                                        // The whole parent directory of the file getCacheFile
                                        // returns for "image" is deleted; when it returns null
                                        // nothing is deleted, refreshed or shown.
                                        val cacheFile = getCacheFile("image", null)
                                        if (cacheFile != null) {
                                            deleteFile(cacheFile.parentFile)
                                            // Index 6 is the type-5 row. With no payload,
                                            // RecyclerView's default item animator takes another
                                            // holder for the change, new or recycled, and the
                                            // size is measured again when it is bound.
                                            notifyItemChanged(6)
                                            Toast.makeText(activity, "清理缓存完成", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Needed because the two-argument getDrawable(id, theme) used for the cache row
                // exists only from API 21.
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onCreateViewHolder(
                    parent: ViewGroup,
                    viewType: Int
                ): RecyclerView.ViewHolder {
                    // Any view type other than 1 to 4 gets the type-5 cache layout.
                    return when (viewType) {
                        1 -> {
                            // The header is filled here, once per holder; onBindViewHolder has no
                            // case for type 1, so later changes to name or mail appear only when a
                            // new holder is created, and the avatar only via the "avatar" payload.
                            object : RecyclerView.ViewHolder(
                                layoutInflater.inflate(R.layout.me_type1, parent, false)
                            ) {
                            }.apply {
                                itemView.findViewById<ImageView>(R.id.img).setOnClickListener(listener)
                                itemView.findViewById<DrawableTextView>(R.id.user_name)
                                    .text = userInfo["name"].toString()
                                itemView.findViewById<DrawableTextView>(
                                    R.id.user_name
                                )
                                    .setDrawableEnd(
                                        resources.getDrawable(
                                            if (userInfo["sex"] == "M") R.mipmap.man else
                                                R.mipmap.woman
                                        )
                                    )
                                itemView.findViewById<DrawableTextView>(R.id.mobile)
                                    .text = userInfo["mobile"].toString()
                                // With no mail the view keeps whatever text its layout sets.
                                if(!strIsNull(userInfo["mail"])){
                                    itemView.findViewById<DrawableTextView>(R.id.mail)
                                        .text = userInfo["mail"].toString()
                                }
                                itemView.findViewById<TextView>(R.id.filiale_name)
                                    .text = userInfo["orgName"].toString()
                                itemView.findViewById<TextView>(R.id.duty)
                                    .text = userInfo["postName"].toString()
                                // Loads the avatar at 128 by 128 pixels, cropped to a circle, with
                                // the person icon on error.
                                glide
                                    .load(userInfo["avatar"])
                                    .override(128, 128)
                                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                    .apply(options)
                                    .into(itemView.findViewById(R.id.img))
                            }
                        }
                        2 -> {
                            object : RecyclerView.ViewHolder(
                                layoutInflater.inflate(R.layout.me_type2, parent, false)
                            ) {
                            }.apply {
                                // The switch starts on only when push_state equals the Int 1.
                                itemView.findViewById<SwichView>(R.id.swich)
                                    .initUI(userInfo["push_state"] == 1)
                                itemView.findViewById<SwichView>(R.id.swich).onOpenListener =
                                    swichListener
                            }
                        }
                        3 -> {
                            object : RecyclerView.ViewHolder(
                                layoutInflater.inflate(R.layout.me_type3, parent, false)
                            ) {
                            }.apply {
                                itemView.setOnClickListener(listener)
                            }
                        }
                        4 -> {
                            object : RecyclerView.ViewHolder(
                                layoutInflater.inflate(R.layout.me_type4, parent, false)
                            ) {
                            }.apply {
                                itemView.setOnClickListener(listener)
                            }
                        }
                        else -> {
                            object : RecyclerView.ViewHolder(
                                layoutInflater.inflate(R.layout.me_type5, parent, false)
                            ) {
                            }.also { holder ->
                                holder.itemView.findViewById<DrawableTextView>(R.id.name)
                                    .setDrawableStart(resources.getDrawable(R.mipmap.me_clear, null))
                                holder.itemView.findViewById<DrawableTextView>(R.id.name)
                                    .text = resources.getString(R.string.root_me_clear)
                                // The size shown is that of the whole cache directory, or 0 bytes
                                // when getCacheFile returns null.
                                val cacheFile = getCacheFile("image", null)
                                val fileSize = if (cacheFile != null) {
                                    getFileSize(cacheFile.parentFile)
                                } else {
                                    0L
                                }
                                holder.itemView.findViewById<TextView>(R.id.size)
                                    .text = formetFileSize(fileSize)
                                holder.itemView.setOnClickListener(listener)
                            }
                        }
                    }
                }

                // Always the eight fixed rows of data.
                override fun getItemCount(): Int {
                    return data.size
                }

                // Tags every holder with its row map for the click listener, then fills type 3
                // text and icon and re-measures type 5; other types keep what onCreateViewHolder
                // put in them.
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val item: Map<String, Int> = data[position]
                    holder.itemView.tag = item
                    when (item["type"]) {
                        3 -> {
                            holder.itemView.findViewById<DrawableTextView>(R.id.item_name)
                                .setDrawableStart(
                                    resources.getDrawable(item["icon"] as Int, null)
                                )
                            holder.itemView.findViewById<DrawableTextView>(R.id.item_name).text =
                                resources.getString(item["function"] as Int)
                        }
                        5 -> {
                            // A recycled holder keeps the size it was built with, so it is
                            // measured again here.
                            val cacheFile = getCacheFile("image", null)
                            holder.itemView.findViewById<TextView>(R.id.size).text =
                                formetFileSize(if (cacheFile != null) getFileSize(cacheFile.parentFile) else 0L)
                        }
                    }
                }

                // With no payload this does a full bind; with payloads only "avatar" is handled,
                // reloading the header image, and any other payload does nothing.
                override fun onBindViewHolder(
                    viewHolder: RecyclerView.ViewHolder,
                    position: Int,
                    payloads: MutableList<Any>
                ) {
                    if (payloads.isEmpty()) {
                        onBindViewHolder(viewHolder, position)
                    } else {
                        for (payload in payloads) {
                            when (payload) {
                                "avatar" -> {
                                    glide
                                        .load(userInfo["avatar"])
                                        .override(128, 128)
                                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                        .into(viewHolder.itemView.findViewById(R.id.img))
                                }
                            }
                        }
                    }
                }

                // The row map's "type" value is used directly as the view type, so it must be one
                // onCreateViewHolder can inflate.
                override fun getItemViewType(position: Int): Int {
                    return data[position]["type"] as Int
                }
            }
    }

    /**
     * Set to a new cache file before the camera or gallery is opened.
     */
    private var tempFile: File? = null
    /**
     * Holds the photo URI for a capture and the picked URI for the gallery, then goes to
     * ClipPictureActivity as a string.
     */
    var tempUri: Uri? = null

    /**
     * Request 0 (camera) and 1 (gallery) both lead to ClipPictureActivity under request 3; 888
     * shows a scan result; every other code, including 3, reads "imagePath" from the result and
     * uploads that file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed result stops the chain, so no crop or upload follows.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            0 -> {
                val intent = Intent(
                    activity,
                    ClipPictureActivity::class.java
                )
                // For a capture the image is the file the camera wrote to the stored URI.
                intent.putExtra("imageUri", tempUri.toString())
                startActivityForResult(intent, 3)
            }
            1 -> {
                // Replaces the capture URI with the picked one, so the crop step always reads
                // tempUri.
                tempUri = data?.data
                val intent = Intent(
                    activity,
                    ClipPictureActivity::class.java
                )
                intent.putExtra("imageUri", tempUri.toString())
                startActivityForResult(intent, 3)
            }
            // Shows the "ScanResult" string from the result as a short toast.
            888 -> {//  扫描返回结果
                val result = data?.getStringExtra("ScanResult")
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show()
            }
            else -> setPicToView(
                File(
                    data?.getStringExtra("imagePath")
                )
            )
        }
    }


    /**
     * Handles the reply for the avatar upload action; the JSON text comes in the "data" extra.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                urlMap[19] as String -> {
                    val data =
                        Gson().fromJson(intent.getStringExtra("data"), Map::class.java)
                    if (data != null) {
                        // A reply such as {"code":200} parses to 200.0, so comparing with the Int
                        // 200 would never match.
                        if (data["code"] == 200.0) {
                            // The "data" field is turned into the stored avatar address by
                            // getUrlString before it is saved.
                            userInfo["avatar"]= getUrlString(data["data"].toString())
                            val db = dataBase
                            db.setData("update user_info set avatar=? where user_id=?",
                                userInfo["avatar"],
                                userInfo["user_id"]
                            )
                            // This handler closes the shared database after its update.
                            db.close()
                            // Sends the "avatar" payload so that only the header image is
                            // reloaded, and the rest of row 0 is not rebuilt.
                            // With the view gone, the new header reads the stored avatar
                            // when it is built again.
                            view?.findViewById<RecyclerView>(R.id.compound_list)
                                ?.adapter?.notifyItemChanged(0,"avatar")
                        } else {
                            // Any other code shows the reply's "msg" as a long toast through
                            // context_all, which does not depend on this fragment being attached.
                            Toast.makeText(
                                context_all,
                                data["msg"].toString(),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    // 头像上传
    private fun setPicToView(file: File?) {
        // A null file sends nothing.
        if (file != null) {
            requestNetwork(
                urlMap[19] as String,
                mapOf("file" to file)
            )
        }
    }

    /**
     * Pairs with the registration in onAttach; without it the receiver would stay registered and
     * keep this fragment reachable after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        context?.unregisterReceiver(receiver)
    }

}
