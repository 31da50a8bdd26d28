/*
 * Takes an account entry, asks the server about it, and on success opens VerificationCodeActivity
 * with the email, code and mobile values from the reply. A tap on next, or the keyboard's done
 * action, sends the request under the urlMap[2] key. The answer is handled by a receiver that is
 * registered for the same action in onCreate and removed in onDestroy. A result code of 200 coming
 * back from the verification screen is passed up and closes this screen too.
 */
package com.renrevia.cloudsynergy.forget_password

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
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

/**导入账号信息*/
class ImportPasswordActivity : AppCompatActivity() {

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == urlMap[2]) {
                // Gson parses into an untyped map, so JSON numbers arrive as Double. That is why
                // code is compared with 200.0: an Int 200 would never be equal.
                val message = Gson().fromJson(intent.getStringExtra("data"), Map::class.java)
                message?.let {
                    if (it["code"] == 200.0) {
                        (message["data"] as Map<*, *>).let {
                            startActivityForResult(Intent(this@ImportPasswordActivity,
                                VerificationCodeActivity::class.java).apply {
                                putExtra("title", resources.getString(R.string.find_password))
                                // String templates turn an absent value into the text null rather
                                // than leaving the extra unset.
                                putExtra("email", "${it["email"]}")
                                putExtra("code", "${it["code"]}")
                                putExtra("mobile", "${it["mobile"]}") }, 0)
                        }
                    } else {
                        Toast.makeText(this@ImportPasswordActivity, "${message["msg"]}", Toast.LENGTH_LONG).show()
                    }
                } } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContextCompat.registerReceiver(this, receiver, IntentFilter().apply {
            // Not exported: only broadcasts sent from within this app reach the receiver.
            addAction(urlMap[2]) }, ContextCompat.RECEIVER_NOT_EXPORTED)
        setContentView(R.layout.activity_import_password)

        findViewById<HeadView>(R.id.head_view).setListener(object : HeadView.OnClickListener{
            override fun onClick(which: Int) {
                finish()
            }
        })
        findViewById<EditText>(R.id.account).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<TextView>(R.id.next).callOnClick()
            }
            // Returning false leaves the event unconsumed, so the keyboard still runs its default
            // done handling.
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 200 is the success code used along the chain. Any other result, such as from a back
        // press, leaves this screen open.
        if (resultCode == 200) {
            setResult(200)
            finish()
        }
    }

    fun onClick(view: View) {
        when (view) {
            //下一步
            findViewById<TextView>(R.id.next) -> {
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.account).text)) {
                    Toast.makeText(this, "请输入账号信息", Toast.LENGTH_SHORT).show()
                } else {
                    dialog?.start("验证账号信息中。。")
                    requestNetwork(urlMap[2], mapOf("mobile" to
                            findViewById<EditText>(R.id.account).text))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }
}
