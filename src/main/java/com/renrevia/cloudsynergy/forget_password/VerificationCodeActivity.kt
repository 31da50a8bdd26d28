/*
 * Lets the user pick phone or email, requests a code to that contact, and checks the entered code
 * before moving on to ResetPasswordsActivity. One receiver handles two replies: urlMap[3] answers
 * the send request and urlMap[4] answers the check. The time field and run form a 60-second
 * countdown on the main handler that also gates new send requests. The contact field carries the
 * address a code was sent to into the check and the next screen. Result 200 from the reset screen
 * is passed back up and closes this one.
 */
package com.renrevia.cloudsynergy.forget_password

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.strIsNull
import com.renrevia.cloudsynergy.work_box.urlMap
import com.google.gson.Gson

/**获取并校验验证码*/
class VerificationCodeActivity : AppCompatActivity() {

    /**
     * Set from the required title extra in onCreate; a missing extra throws there.
     */
    lateinit var titleName: String
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                urlMap[3] -> {
                    val message = Gson().fromJson(intent.getStringExtra("data"), Map::class.java)
                    message?.let {
                        if (it["code"] == 200.0) {
                            // The next button stays unclickable until a send succeeds, so a code
                            // can only be checked after one was requested.
                            findViewById<TextView>(R.id.next).background =
                                resources.getDrawable(R.drawable.ripple_oval_blue, null)
                            findViewById<TextView>(R.id.next).isClickable = true
                            // The regex hides the four characters after the first three:
                            // 1234567890 shows as 123****890, and abcdefgh@host as abc****h@host.
                            findViewById<TextView>(R.id.send_done).text = "验证码已发送到${contact!!.replace("(?<=^.{3}).{4}".toRegex(), "****")}"
                        } else {
                            // Zero makes the next countdown tick restore the label and reset time
                            // to 60, so another code can be asked for within a second.
                            time = 0
                            Toast.makeText(this@VerificationCodeActivity, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                urlMap[4] -> {
                    val message = Gson().fromJson(intent.getStringExtra("data"), Map::class.java)
                    message?.let {
                        if (it["code"] == 200.0) {
                            startActivityForResult(Intent(this@VerificationCodeActivity,
                                ResetPasswordsActivity::class.java).apply {
                                putExtra("title", titleName)
                                putExtra("smscode", findViewById<EditText>(R.id.verification_code).text.toString())
                                // Passed as mobile even when contact holds an email address.
                                putExtra("mobile", contact)
                            }, 0)
                        } else {
                            // Only while a countdown runs: time is 60 once it has ended, and no tick
                            // is left to set a 0 back.
                            if (time < 60) time = 0
                            Toast.makeText(this@VerificationCodeActivity, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleName = intent.getStringExtra("title")!!
        ContextCompat.registerReceiver(this, receiver, IntentFilter().apply {
            addAction(urlMap[3])
            addAction(urlMap[4]) }, ContextCompat.RECEIVER_NOT_EXPORTED)
        setContentView(R.layout.activity_verification)

        findViewById<HeadView>(R.id.head_view).setCentreString(titleName)
        findViewById<HeadView>(R.id.head_view).setListener(object : HeadView.OnClickListener{
            override fun onClick(which: Int) {
                finish()
            }
        })
        // contact starts as the mobile number. It is replaced by whichever contact a code is
        // requested for.
        contact = intent.getStringExtra("mobile")
        findViewById<TextView>(R.id.next).isClickable = false
        findViewById<EditText>(R.id.verification_code).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // callOnClick ignores the clickable flag, so done is checked against it here. This
                // keeps the rule that a code must be sent first.
                if (findViewById<TextView>(R.id.next).isClickable)
                findViewById<TextView>(R.id.next).callOnClick()
            }
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 200) {
            setResult(200)
            finish()
        }
    }

    /**
     * Only chooses which contact the next send uses. Switching after a send leaves contact, and
     * thus the checked address, unchanged.
     */
    private var isMobile = true
    var contact: String? = null
    fun onClick(view: View) {
        when (view) {
            //下一步
            findViewById<TextView>(R.id.next) -> {
                // The check sends the typed code with contact, the address the last send went to.
                if (strIsNull(findViewById<EditText>(R.id.verification_code).text.toString()))
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show()
                else  requestNetwork(urlMap[4], mapOf(
                    "smscode" to findViewById<EditText>(R.id.verification_code).text,
                    "mobile" to contact!!
                )) }
            //手机验证
            findViewById<TextView>(R.id.mobile) -> {
                // Only acts when switching, so a repeated tap on the active choice redraws
                // nothing.
                if (!isMobile) {
                    isMobile = true
                    findViewById<TextView>(R.id.mobile).background = resources.getDrawable(R.drawable.oval_b, null)
                    findViewById<TextView>(R.id.mobile).setTextColor(Color.WHITE)
                    findViewById<TextView>(R.id.mail).background = resources.getDrawable(R.drawable.oval_g, null)
                    findViewById<TextView>(R.id.mail).setTextColor(Color.BLACK)
                } }
            //邮箱验证
            findViewById<TextView>(R.id.mail) -> {
                if (isMobile) {
                    isMobile = false
                    findViewById<TextView>(R.id.mail).background = resources.getDrawable(R.drawable.oval_b, null)
                    findViewById<TextView>(R.id.mail).setTextColor(Color.WHITE)
                    findViewById<TextView>(R.id.mobile).background = resources.getDrawable(R.drawable.oval_g, null)
                    findViewById<TextView>(R.id.mobile).setTextColor(Color.BLACK)
                } }
            //获取验证码
            findViewById<TextView>(R.id.verification_get) -> {
                // 60 means no countdown is running; while one runs, this button does nothing.
                if (time == 60) {
                    findViewById<TextView>(R.id.send_done).text = ""
                    if (isMobile) {
                        // Re-read on each send so the address matches the selected channel. The
                        // email branch below also sends its address under the mobile key.
                        contact = intent.getStringExtra("mobile")
                        if (strIsNull(contact!!))
                            Toast.makeText(this, "当前账号没有手机号信息", Toast.LENGTH_LONG).show()
                        else { handler.post(run)
                            requestNetwork(urlMap[3], mapOf(
                                "type" to "phone",
                                "mobile" to contact!!
                            )) }
                    } else {
                        contact = intent.getStringExtra("email")
                        if (strIsNull(contact!!))
                            Toast.makeText(this, "当前账号没有邮箱信息", Toast.LENGTH_LONG).show()
                        else {
                            handler.post(run)
                            requestNetwork(urlMap[3], mapOf(
                                "type" to "email",
                                "mobile" to contact!!
                            )) } }
                } } }
    }

    /**
     * Created on the main thread, so ticks run there and may touch views.
     */
    val handler = Handler()
    var time = 60
    /**
     * Each tick lowers time by one and reschedules itself a second later. Starting from 60, the
     * label shows 59s at once and reaches 0s about 59 seconds later. The tick after that restores
     * the label and resets time to 60.
     */
    private val run = object : Runnable {
        override fun run() {
            if (time > 0) {
                time--
                findViewById<TextView>(R.id.verification_get).text =
                    "${time}s后重新获取"
                handler.postDelayed(this, 1000)
            } else {
                findViewById<TextView>(R.id.verification_get).text = "获取验证码"
                time = 60 } } }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        // Dropping pending ticks stops the countdown from running after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
