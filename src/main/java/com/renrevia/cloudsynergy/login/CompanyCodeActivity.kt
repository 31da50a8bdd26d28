/*
 * Resolves which server and company the app talks to before login. On launch it reads a saved IP
 * and company name from preferences; if present, it restores them into shared globals, calls
 * initMpa and goes straight to LoginActivity. Otherwise it may show a privacy dialog, asks for a
 * company code and registers a receiver for the same action string the request uses. When a
 * successful reply arrives, it stores the name and IP, calls initMpa and moves on, so later
 * launches take the quick path.
 */
package com.renrevia.cloudsynergy.login

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.DrawableEditTextView
import com.renrevia.cloudsynergy.work_box.companyName
import com.renrevia.cloudsynergy.work_box.dialog
import com.renrevia.cloudsynergy.work_box.IP
import com.renrevia.cloudsynergy.work_box.initMpa
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.google.gson.Gson

class CompanyCodeActivity : AppCompatActivity() {
    /**
     * Holds the IP, the company name and the showPrivacyStatement flag, all in one private file.
     */
    lateinit var sp : SharedPreferences // IP 和 公司名称
    /**
     * Only set on the first-run path; stays null when a saved IP skips straight to login.
     */
    private var receiver : BroadcastReceiver?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sp = this.getSharedPreferences("com.renrevia.jiangong", Context.MODE_PRIVATE)
        val ip = sp.getString("IP", null)

        // A saved IP means a company was already resolved, so no layout is set and no receiver is
        // registered here.
        if (ip != null) {
            // A missing name falls back to the empty default, which keeps the !! from failing.
            companyName = sp.getString("companyName", "")!!
            IP = ip
            initMpa()

            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        } else {

            // Defaults to true, so the dialog appears until the user taps consent, which writes
            // false.
            val showPrivacyStatement = sp.getBoolean("showPrivacyStatement", true)
            if (showPrivacyStatement) {
                privacyStatement() // 隐私声明
            }

            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {
                        "http://pub.example/pub/sys/company/getIp.do" -> {
                            try {
                                val res = Gson().fromJson(
                                    intent.getStringExtra("data"),
                                    MutableMap::class.java
                                ) ?: return
                                // Gson reads untyped JSON numbers as Double, so a reply with code
                                // 200 becomes 200.0 in the map and must be compared as such.
                                if (res["code"] == 200.0) {
                                    val ipRes =
                                        res["data"] as MutableMap<*, *>? ?: return  // 取出 data 字段中的数据
                                    companyName = ipRes["name"].toString()  // 设置公司名称
                                    // Drops only one trailing slash, so "host/app/" becomes
                                    // "host/app", while "host/app//" keeps one slash.
                                    IP = ipRes["url"].toString().replace(Regex("/$"), "")  // 设置IP 并将末尾的"/"替换为空
                                    initMpa()
                                    // 将公司名称和IP存入 SharedPreferenced
                                    val editor = sp.edit()
                                    // Persisting both values lets the next launch take the early
                                    // branch in onCreate.
                                    editor.putString("companyName", companyName)
                                    editor.putString("IP", IP)
                                    editor.apply()
                                    // 跳转登录页面
                                    startActivity(
                                        Intent(
                                            this@CompanyCodeActivity, LoginActivity::class.java
                                        )
                                    )
                                    finish()
                                } else {
                                    // A non-200 reply shows the server's msg field and leaves the
                                    // user on this screen to try again.
                                    Toast.makeText(
                                        this@CompanyCodeActivity,
                                        res["msg"].toString(),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }

                            } catch (ex: Exception) {
                                // Any parse or cast failure shows the raw reply text instead.
                                Toast.makeText(
                                    this@CompanyCodeActivity,
                                    intent.getStringExtra("data"),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }

            val intentFilter = IntentFilter()
            intentFilter.addAction("http://pub.example/pub/sys/company/getIp.do")
            // Not exported, so only broadcasts from inside this app reach the receiver.
            ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

            // onClick looks up views from this layout, so it only works on this path.
            setContentView(R.layout.activity_company_code)
        }
    }

    /**
     * Picks the action by comparing the clicked view with the looked-up view; clicks on any other
     * view do nothing.
     */
    fun onClick(view: View) {
        when (view) {
            findViewById<TextView>(R.id.affirm) -> {
                // TextUtils.isEmpty is true for both null and empty text, which is what makes the
                // !! below hold.
                if (TextUtils.isEmpty(findViewById<DrawableEditTextView>(R.id.corpoation).text)) {
                    Toast.makeText(this, "请输入公司编码", Toast.LENGTH_SHORT).show()
                } else {
                    dialog?.start("获取公司信息中。。")

                    val corpCode = findViewById<DrawableEditTextView>(R.id.corpoation).text!!

                    // The reply is handled asynchronously by the receiver set up in onCreate,
                    // matched on this same string.
                    requestNetwork("http://pub.example/pub/sys/company/getIp.do", mapOf("code" to corpCode))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped when the saved-IP path ran, since nothing was registered then.
        receiver?.let { unregisterReceiver(it) }
    }

    private fun privacyStatement() {
        val hintD = Dialog(this, R.style.dialog_style)

        layoutInflater.inflate(
            R.layout.privacy_statement,
            hintD.findViewById<ViewGroup>(android.R.id.content),
            true
        )
        // Together with the key listener below, this leaves consent or refuse as the only ways to
        // close the dialog.
        hintD.setCanceledOnTouchOutside(false)
        hintD.show()

        // The statement text gets two tappable regions built by getSpannable.
        hintD.findViewById<TextView>(R.id.explain).text = this.getSpannable(resources.getString(R.string.statement))

        // 同意超链接
        hintD.findViewById<TextView>(R.id.explain).movementMethod = LinkMovementMethod.getInstance()

        // 监听用户点击返回键
        hintD.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        })

        // 同意
        hintD.findViewById<TextView>(R.id.consent).setOnClickListener {
            // Only consent clears the flag, so refusing or killing the app shows the dialog again
            // next launch.
            val editor = sp.edit()
            editor.putBoolean("showPrivacyStatement", false)
            editor.apply()

            hintD.dismiss()
        }

        // 不同意
        hintD.findViewById<TextView>(R.id.refuse).setOnClickListener {
            hintD.dismiss()
            // Refusing closes the whole screen; since the flag was not cleared, the dialog returns
            // on the next start.
            finish()
        }
    }

    /**
     * Spans use fixed character offsets into the given string, so the string must be at least 61
     * characters and the offsets must move if its wording changes.
     */
    private fun getSpannable(str: String): SpannableString {
        val spannableString = SpannableString(str)

        val licenseStatement = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@CompanyCodeActivity, PrivacyStatementActivity::class.java)
                intent.putExtra("title", resources.getString(R.string.license))
                // The viewer activity receives a title and content under the keys title and
                // privacy; the privacy span below uses the same keys.
                intent.putExtra("privacy", license)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.cornflowerblue)
                // Replaces the default link look with a plain colored, non-underlined style.
                ds.isUnderlineText = false
            }
        }

        val privacyStatement = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@CompanyCodeActivity, PrivacyStatementActivity::class.java)
                intent.putExtra("title", resources.getString(R.string.privacy_statement))
                intent.putExtra("privacy", privacy)
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = resources.getColor(R.color.cornflowerblue)
                ds.isUnderlineText = false
            }
        }

        // Covers characters 34 to 48, fifteen characters; EXCLUSIVE_INCLUSIVE lets text inserted
        // at the end join the span.
        spannableString.setSpan(licenseStatement, 34, 49, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // Covers characters 50 to 60, eleven characters, leaving character 49 between the two
        // links untappable.
        spannableString.setSpan(privacyStatement, 50, 61, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        return spannableString
    }
}
