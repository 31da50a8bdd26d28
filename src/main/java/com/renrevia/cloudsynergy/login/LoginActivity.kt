/*
 * Login screen: it fills in saved credentials and submits them automatically, sends code and
 * password through requestNetwork, and handles the result in a broadcast receiver registered for
 * the action string urlMap[1]. A result with code 200 stores the user id in userInfo, saves the
 * credentials to the private preferences file and opens RootActivity. Any other result toasts the
 * server message or the raw data. The receiver is registered in onCreate and unregistered in
 * onDestroy, so it lives as long as the activity. Other buttons open password recovery, or clear
 * the saved company settings and return to CompanyCodeActivity.
 */
package com.renrevia.cloudsynergy.login

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cn.jpush.android.api.BasicPushNotificationBuilder
import cn.jpush.android.api.CustomPushNotificationBuilder
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.MultiActionsNotificationBuilder

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.DrawableEditTextView
import com.renrevia.cloudsynergy.custom_view.DrawableTextView
import com.renrevia.cloudsynergy.forget_password.ImportPasswordActivity
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.work_box.dialog
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import com.renrevia.cloudsynergy.work_box.userInfo
import com.google.gson.Gson

class LoginActivity : AppCompatActivity() {
    /**
     * Holds the saved login code and password. It is assigned in onCreate before any read, and
     * receiver writes to it after a successful login.
     */
    lateinit var sp: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver is registered before the layout and the auto-login below, so it is already
        // listening when the simulated tap can send a request. RECEIVER_NOT_EXPORTED keeps other
        // apps from delivering to it.
        val filter = IntentFilter().also {
            it.addAction(urlMap[1] as String)
        }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        setContentView(R.layout.activity_login)
        sp = getSharedPreferences("com.renrevia.jiangong", Context.MODE_PRIVATE)
        // Auto-login runs only when both a saved code and a saved password exist; a saved code
        // alone just pre-fills the field.
        sp.getString("code", null)?.let {
            findViewById<DrawableEditTextView>(R.id.moble).setText(it)
            sp.getString("password", null)?.let {
                findViewById<DrawableEditTextView>(R.id.password).setText(it)
                // The simulated tap triggers whatever click handling login_bt has, the same as a
                // user tap.
                findViewById<TextView>(R.id.login_bt).callOnClick()
            }
        }
        // Checked shows the password as plain text; unchecked masks it again.
        findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { v, _ ->
            findViewById<DrawableEditTextView>(R.id.password).transformationMethod = if (v.isChecked)
                HideReturnsTransformationMethod.getInstance() else
                PasswordTransformationMethod.getInstance()
        }
        // The keyboard's Done key submits the form, and returning false still lets the default
        // Done handling run.
        findViewById<DrawableEditTextView>(R.id.password).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE)
                findViewById<TextView>(R.id.login_bt).callOnClick()
            false
        }
    }

    fun onClick(view: View) {
        // Picks the branch by comparing the clicked view with each button looked up by id; a view
        // that matches none is ignored.
        when (view) {
            findViewById<TextView>(R.id.login_bt) -> {
                // Both fields must be non-empty; otherwise only a toast is shown and no request is
                // made.
                if (findViewById<DrawableEditTextView>(R.id.moble).text!!.isNotEmpty() && findViewById<DrawableEditTextView>(R.id.password).text!!.isNotEmpty()) {
                    dialog?.start("登录中。。")
                    // The outcome is processed in receiver, which is registered for this same
                    // urlMap[1] string as its action.
                    requestNetwork(
                        urlMap[1] as String, mapOf(
                            "code" to findViewById<DrawableEditTextView>(R.id.moble).text!!,
                            "password" to findViewById<DrawableEditTextView>(R.id.password).text!!
                        )
                    )
                } else
                    Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_LONG).show()
            }
            findViewById<TextView>(R.id.forget) -> {
                startActivity(Intent(this, ImportPasswordActivity::class.java))
            }
            findViewById<DrawableTextView>(R.id.reset) -> {
                // Only companyName and IP are removed; the saved code and password stay in the
                // file.
                getSharedPreferences("com.renrevia.jiangong", Context.MODE_PRIVATE).edit().let {
                    it.remove("companyName").apply()
                    it.remove("IP").apply()
                    startActivity(Intent(this, CompanyCodeActivity::class.java))
                }
                finish()
            }
        }

    }

    /**
     * Registers notification builder id 1, with the launcher icon in the status bar, auto-cancel
     * on tap and the default sound.
     */
    private fun setStyleBasic() {
        BasicPushNotificationBuilder(this).apply {
            statusBarDrawable = R.drawable.ic_launcher
            notificationFlags = Notification.FLAG_AUTO_CANCEL //设置为自动消失
            notificationDefaults = Notification.DEFAULT_SOUND //设置为铃声
        }.let {
            JPushInterface.setPushNotificationBuilder(
                1,
                it
            )
        }


    }

    /**
     * Registers builder id 2, which inflates customer_notitfication_layout and fills its icon,
     * title and text views.
     */
    private fun setStyleCustom() {
        CustomPushNotificationBuilder(
            this,
            R.layout.customer_notitfication_layout,
            R.id.icon,
            R.id.title,
            R.id.text
        ).apply {
            layoutIconDrawable = R.drawable.ic_launcher
            developerArg0 = "developerArg2"
        }.let { JPushInterface.setPushNotificationBuilder(2, it) }
    }

    /**
     * Registers builder id 10 with three action buttons that share one icon and differ in label
     * and extra.
     */
    private fun setAddActionsStyle() {
        MultiActionsNotificationBuilder(this).apply {
            addJPushAction(
                R.drawable.jpush_ic_richpush_actionbar_back,
                "first",
                "my_extra1"
            )
            addJPushAction(
                R.drawable.jpush_ic_richpush_actionbar_back,
                "second",
                "my_extra2"
            )
            addJPushAction(
                R.drawable.jpush_ic_richpush_actionbar_back,
                "third",
                "my_extra3"
            )
        }.let { JPushInterface.setPushNotificationBuilder(10, it) }
    }


    /**
     * Gson parses JSON numbers in an untyped Map as Double, so a reply like {"code":200} yields
     * 200.0, which is why the check compares against 200.0.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == urlMap[1] as String)
                try {
                    // A missing data extra makes fromJson return null, so nothing happens.
                    Gson().fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            // userInfo is replaced with a new map holding only user_id. The
                            // credentials are read from the fields when the reply arrives, so any
                            // edits made after submitting are what get saved.
                            userInfo = mutableMapOf("user_id" to findViewById<DrawableEditTextView>(R.id.moble).text.toString())
                            sp.edit().putString("code", findViewById<DrawableEditTextView>(R.id.moble).text.toString())
                                .putString("password", findViewById<DrawableEditTextView>(R.id.password).text.toString())
                                .apply()
                            startActivity(Intent(this@LoginActivity, RootActivity::class.java))
                            finish()
                        } else
                            Toast.makeText(this@LoginActivity, it["msg"].toString(), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    // Malformed JSON ends up here, and the raw data text is shown instead of a
                    // message.
                    Toast.makeText(this@LoginActivity, intent.getStringExtra("data"), Toast.LENGTH_LONG).show()
                }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(receiver)
    }
}
