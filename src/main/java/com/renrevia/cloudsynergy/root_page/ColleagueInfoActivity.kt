/*
 * Shows one colleague's profile. onCreate reads a row from the department table by the "id" intent
 * extra into data, then fills the name, sex icon, post, five labelled detail lines and a round
 * avatar from it. onClick reads the same data to dial the mobile number, close the screen or open
 * the avatar full-screen in a dialog. The glide manager set in onCreate serves both the small
 * avatar and the enlarged one.
 */
package com.renrevia.cloudsynergy.root_page

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.renrevia.cloudsynergy.work_box.lockScreen
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlinx.android.synthetic.main.activity_colleague_info.*

class ColleagueInfoActivity : AppCompatActivity() {
    lateinit var data:Map<String,Any>
    lateinit var glide: RequestManager
    // Applied after the circle crop, so the person icon replaces any avatar that fails to load.
    var options = RequestOptions().error(R.mipmap.person)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_colleague_info)
        dataBase.apply {
            // The "id" extra is required, and only the first matching row is kept; apply returns
            // dataBase itself, so close() runs after the query.
            getData("select * from department where id=?", intent.getStringExtra("id")!!)?.let {
                data = it[0]
            }
        }.close()
        glide = Glide.with(this)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        name.text = data["name"].toString()
        // Any sex value other than "M" gets the woman icon.
        name.setDrawableEnd( resources.getDrawable(if (data["sex"] == "M") R.mipmap.man else R.mipmap.woman ))
        duty.text = data["postName"].toString()
        // Each text is a four-character label plus a newline, so the value starts at index 5,
        // where getSpannable begins its spans.
        item1.text = getSpannable("手机号码\n${data["mobile"]}")
        item2.text = getSpannable("企业邮箱\n${data["email"]}")
        item3.text = getSpannable("单位名称\n${data["orgName"]}")
        item4.text = getSpannable("职位信息\n${data["jobname"]}")
        item5.text = getSpannable("所在部门\n${data["deptName"]}")
        // The avatar is requested at 132 by 132 pixels (33*4) and then cropped to a circle.
        glide.load(getUrlString(data["avatar"].toString()))
            .override(33*4,33*4)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .apply(options)
            .into(img)
    }

    // Styles the value after the 5-character label line
    private fun getSpannable(str:String): SpannableString {
        return SpannableString( str).apply {
            // EXCLUSIVE_INCLUSIVE means text later inserted at the end of the value takes the same
            // colour and size.
            setSpan(ForegroundColorSpan( resources.getColor(R.color.black)),5,str.length,Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            setSpan(AbsoluteSizeSpan(resources.getDimension(R.dimen.sp18).toInt()),5,str.length,Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    fun onClick(view: View) {
        when (view) {
            item1 -> {
                // The shared lockScreen flag is cleared before leaving for the dialer.
                lockScreen = false
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${data["mobile"]}")).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK })
            }
            item2 -> {

            }
            back -> {
                finish()
            }
            img -> {
                // This load has no crop or error image, and the target asks Glide for a 400 by 400
                // drawable.
                glide.load(getUrlString(data["avatar"].toString())) .into(object : CustomTarget<Drawable>(400, 400) {
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        // A new dialog is built on each load; tapping the image or outside it
                        // dismisses it.
                        val imageView =  ImageView(this@ColleagueInfoActivity)
                        imageView.setImageDrawable(resource)
                        val dialog = Dialog(this@ColleagueInfoActivity, R.style.dialog_style)
                        dialog.setContentView(imageView)
                        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
                        dialog.window!!.attributes.height = WindowManager.LayoutParams.MATCH_PARENT
                        dialog.setCanceledOnTouchOutside(true)
                        dialog.show()
                        imageView.setOnClickListener {
                            dialog.dismiss()
                        }
                    }

                    // A failed load shows a toast and no dialog opens.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        Toast.makeText(this@ColleagueInfoActivity,"头像信息有误",Toast.LENGTH_SHORT).show()
                    }

                })
            }
        }
    }
}
