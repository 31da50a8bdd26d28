/*
 * Shows a full-screen, swipeable pager of images whose URLs and starting position come from a JSON
 * string passed in the launching intent. onCreate parses that JSON and builds a
 * LoopViewPagerLayout. A single listener both creates each page view and loads that page's image
 * into it with Glide, sized to the screen. Each page is a zoomable PhotoView with a save button.
 * Tapping an image or a banner item closes the activity, while saving asks for confirmation,
 * writes the bitmap to a cache file, adds it to the media store and requests a media scan.
 */
package com.renrevia.cloudsynergy.web_page

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.ZoomView.PhotoView
import com.renrevia.cloudsynergy.imageVPager.IndicatorLocation
import com.renrevia.cloudsynergy.imageVPager.LoopViewPagerLayout
import com.renrevia.cloudsynergy.imageVPager.OnBannerItemClickListener
import com.renrevia.cloudsynergy.imageVPager.OnLoadImageViewListener
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.renrevia.cloudsynergy.work_box.saveImage
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

class ImageBrowseActivity : AppCompatActivity() {

    /**
     * Filled with the display size in onCreate and passed to Glide's override, so each image is
     * loaded at no more than screen dimensions.
     */
    val point: Point = Point()
    /**
     * Set only when the intent JSON parses; the image loader callback reads it, so it must be
     * assigned before setLoopData supplies the data.
     */
    lateinit var glide: RequestManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(resources.getColor(R.color.white))
        // Gson turns JSON numbers in an untyped Map into Double, which is why "index" is read as
        // Double below. A missing "jsonStr" extra makes fromJson return null, and the activity
        // finishes without any content.
        val map = Gson().fromJson(
            intent.getStringExtra("jsonStr"),
            Map::class.java
        ) as Map<String, Any>?
        if (map == null) finish()
        else {
            // If a load fails, Glide shows the gsxw mipmap in place of the image.
            val options = RequestOptions().error(R.mipmap.gsxw)
            glide = Glide.with(this)
            windowManager.defaultDisplay.getSize(point)

            val viewPager = LoopViewPagerLayout(this)
            viewPager.setIndicatorLocation(IndicatorLocation.Center)
            viewPager.initializeData(this)
            viewPager.setOnLoadImageViewListener(object : OnLoadImageViewListener {
                override fun onLoadImageView(view: View, data: Any?) {
                    // data is one element of the "srcs" list, so its string form is passed through
                    // getUrlString before loading.
                    glide.load(getUrlString(data.toString()))
                        .override(point.x, point.y)
                        .apply(options)
                        .into(view as ImageView)
                }

                // Called once for each page, so each save button is bound to its own page's
                // PhotoView and saves only that image.
                override fun createImageView(context: Context?): View {
                    val rootView: View =
                        layoutInflater.inflate(R.layout.image_browse_item, viewPager, false)
                    val photoView: PhotoView = rootView.findViewById(R.id.photo_view)
                    photoView.enable()
                    val save: ImageView = rootView.findViewById(R.id.save)
                    photoView.setOnClickListener(View.OnClickListener {
                        finish()
                    })
                    save.setOnClickListener(View.OnClickListener {
                        val dialog = Dialog(context!!, R.style.dialog_style)
                        // The dialog layout is inflated into the dialog's own content frame, so
                        // the hint and button views are only looked up after this step.
                        layoutInflater.inflate(
                            R.layout.friend_dialog,
                            dialog.findViewById<View>(android.R.id.content) as FrameLayout,
                            true
                        )
                        dialog.setCanceledOnTouchOutside(true)
                        dialog.show()
                        val textView = dialog.findViewById<TextView>(R.id.hint_str)
                        textView.text = "是否要保存当前图片"
                        dialog.findViewById<Button>(R.id.button1).text = "取消"
                        dialog.findViewById<Button>(R.id.button2).text = "保存"
                        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
                            dialog.dismiss()
                        }
                        dialog.findViewById<Button>(R.id.button2).setOnClickListener {
                            dialog.dismiss()
                            try {
                                // A drawable that is not loaded yet (null) or not a BitmapDrawable
                                // (an animated image) fails the cast and ends as a failed save.
                                val drawable = photoView.drawable as BitmapDrawable
                                val bitmap = drawable.bitmap
                                // The file name comes from the drawable's hash code, so saving the
                                // same drawable object twice writes to the same file name.
                                val file = getCacheFile("image", "${drawable.hashCode()}.jpg")
                                val image = saveImage(bitmap, file)
                                // Inserts a copy of the cached file into the system image store,
                                // using the app name as its description.
                                MediaStore.Images.Media.insertImage(
                                    contentResolver,
                                    image.path,
                                    image.name,
                                    resources.getString(R.string.app_name)
                                )
                                sendBroadcast(
                                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://${image.path}"))
                                )
                                Toast.makeText(this@ImageBrowseActivity, "图片保存成功", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(this@ImageBrowseActivity, "图片保存失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                    return rootView
                }

            })
            viewPager.setOnBannerItemClickListener(object : OnBannerItemClickListener<Any> {
                override fun onBannerClick(position: Int, dataList: List<Any>) {
                    finish()
                }
            })
            // "srcs" must hold a list of URL strings, or this cast fails.
            viewPager.setLoopData(map["srcs"] as ArrayList<String>, false)
            // index arrives as a Double, so 2.0 becomes page 2, and the pager scrolls to it with
            // animation.
            viewPager.loopViewPager.setCurrentItem((map["index"] as Double).toInt(), true)
            // The pager is the whole content view, and it is set only when the JSON parsed.
            setContentView(viewPager)
        }
    }
}
