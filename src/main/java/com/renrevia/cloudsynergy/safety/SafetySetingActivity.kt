/*
 * Security settings screen. Its header closes it, and its onClick routes taps: the gesture row
 * opens SelectAppLockActivity, and the change-password row opens VerificationCodeActivity with the
 * title string and the user's mail, user_id and mobile from userInfo as extras.
 */
package com.renrevia.cloudsynergy.safety

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.forget_password.VerificationCodeActivity
import com.renrevia.cloudsynergy.work_box.userInfo
import kotlinx.android.synthetic.main.activity_safety_seting.*

/**
 * 安全设置
 */
class SafetySetingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_safety_seting)

        head_view.setListener(object : HeadView.OnClickListener {
            override fun onClick(type: Int) {
                finish()
            }
        })
    }

    fun onClick(v: View) {
        // Views are matched against the layout's gesture and alter_password views; any other view
        // does nothing.
        when (v) {
            gesture -> {
                startActivity(Intent(this, SelectAppLockActivity::class.java))
            }
            alter_password -> {
                startActivity(Intent(this, VerificationCodeActivity::class.java).apply {
                    putExtra("title", resources.getString(R.string.alter_password))
                    putExtra("email", userInfo["mail"].toString())
                    // The code extra is filled from user_id.
                    putExtra("code", userInfo["user_id"].toString())
                    putExtra("mobile", userInfo["mobile"].toString())
                })
            }
        }
    }
}
