/*
 * Collects a new password twice. When both entries match and have at least six characters, it
 * sends the password with the smscode and mobile extras handed over by VerificationCodeActivity,
 * under the urlMap[5] key. The receiver is registered for that action in onCreate and unregistered
 * in onDestroy, and it reads the JSON reply from the data extra. On a code of 200 it reports
 * success, sets result 200 and finishes, which lets each earlier screen in the flow close in turn.
 * Otherwise it shows the server's msg.
 */
package com.renrevia.cloudsynergy.forget_password

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.work_box.dialog
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import com.google.gson.Gson

//重置密码
class ResetPasswordsActivity : AppCompatActivity() {

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == urlMap[5]) {
                val message = Gson().fromJson(intent.getStringExtra("data"), Map::class.java)
                message?.let {
                    // Gson yields JSON numbers as Double, so 200 must be written as 200.0 for the
                    // comparison to hold.
                    if (it["code"] == 200.0) {
                        Toast.makeText(this@ResetPasswordsActivity, "密码修改成功", Toast.LENGTH_LONG).show()
                        setResult(200)
                        finish()
                    } else {
                        Toast.makeText(this@ResetPasswordsActivity, "${message["msg"]}", Toast.LENGTH_LONG).show()
                    }
                } } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContextCompat.registerReceiver(this, receiver, IntentFilter().apply {
            addAction(urlMap[5]) }, ContextCompat.RECEIVER_NOT_EXPORTED)
        setContentView(R.layout.activity_reset_passwords)

        // The title is the one VerificationCodeActivity received and passed on.
        findViewById<HeadView>(R.id.head_view).setCentreString(intent.getStringExtra("title"))
        findViewById<HeadView>(R.id.head_view).setListener(object : HeadView.OnClickListener{
            override fun onClick(which: Int) {
                finish()
            }
        })
        // Done on the confirmation field acts like tapping next. Returning false below keeps the
        // keyboard's default handling.
        findViewById<EditText>(R.id.checkout_password).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<TextView>(R.id.next).callOnClick()
            }
            false
        }
    }

    fun onClick(view: View) {
        when (view) {
            //重置密码
            findViewById<TextView>(R.id.next) -> {
                if (findViewById<EditText>(R.id.new_password).text.toString() ==
                    findViewById<EditText>(R.id.checkout_password).text.toString()) {
                    // More than 5 characters means at least 6: a 5-character entry is refused and
                    // a 6-character one is sent. Length is checked only after the match, so
                    // checking one field is enough.
                    if (findViewById<EditText>(R.id.new_password).text.length > 5) {
                        dialog?.start("改密中，请稍候。。")
                        requestNetwork(urlMap[5], mapOf(
                            "smscode" to intent.getStringExtra("smscode"),
                            "mobile" to intent.getStringExtra("mobile"),
                            "password" to findViewById<EditText>(R.id.new_password).text))
                    } else {
                        Toast.makeText(this, "密码长度至少要6位", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // A mismatch clears both fields so the user retypes them from scratch.
                    findViewById<EditText>(R.id.new_password).setText("")
                    findViewById<EditText>(R.id.checkout_password).setText("")
                    Toast.makeText(this, "密文不一至，请重新输入", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }
}
