/*
 * Lets the user pick app-lock options: a fingerprint switch, a gesture switch and a relock delay.
 * Each choice is saved to the user's user_info row through dataBase.setData and copied into the
 * shared userInfo map. onCreate sets up the switches and radio group from userInfo, then attaches
 * listener. listener writes a new value only when it differs, then calls initUI to show or hide
 * the settings area and the reset entry. Closing the gesture switch clears the stored pattern and
 * triggers the reset view, and onRestart reopens that switch if no pattern was saved.
 */
package com.renrevia.cloudsynergy.safety

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.custom_view.SwichView
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.userInfo

class SelectAppLockActivity : AppCompatActivity() {

    /**
     * Both switches share this listener; the view argument tells them apart by comparing it with
     * each switch looked up by id.
     */
    val listener = object : SwichView.OnOpenListener {
        override fun isOnOrOff(isOpen: Boolean, view: View?) {
            if (view == findViewById<SwichView>(R.id.switch0)) {
                if (isOpen) {
                    // Writes only when the stored value is missing, not an Int, or different, so
                    // toggling to the same state skips the database update; in this branch the
                    // written value is always 1.
                    if (userInfo["fingerprint"] !is Int || (if (isOpen) 1 else 0) != userInfo["fingerprint"]) {
                        dataBase.setData("update user_info set fingerprint=? where user_id=?", if (isOpen) 1 else 0, userInfo["user_id"])
                        userInfo["fingerprint"] = if (isOpen) 1 else 0
                    }
                    initUI()
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Toast.makeText(this@SelectAppLockActivity, "当前安卓版本不支持指纹识别", Toast.LENGTH_SHORT).show()
                    findViewById<SwichView>(R.id.switch0).isOpen = true
                } else {
                    val manager = FingerprintManagerCompat.from(this@SelectAppLockActivity)
                    if (manager.isHardwareDetected) {
                        if (manager.hasEnrolledFingerprints()) {
                            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                            if (keyguardManager.isKeyguardSecure) {
                                if (userInfo["fingerprint"] !is Int || (if (isOpen) 1 else 0) != userInfo["fingerprint"]) {
                                    dataBase.setData("update user_info set fingerprint=? where user_id=?", if (isOpen) 1 else 0, userInfo["user_id"])
                                    userInfo["fingerprint"] = if (isOpen) 1 else 0
                                }
                                initUI()
                            } else {
                                Toast.makeText(this@SelectAppLockActivity, "请到系统安全中设置中，\n开启锁屏密码后才可使用指纹", Toast.LENGTH_SHORT).show()
                                findViewById<SwichView>(R.id.switch0).isOpen = true
                            }
                        } else {
                            Toast.makeText(this@SelectAppLockActivity, "请到系统安全中设置中，\n录制指纹后再开启", Toast.LENGTH_SHORT).show()
                            findViewById<SwichView>(R.id.switch0).isOpen = true
                        }
                    } else {
                        Toast.makeText(this@SelectAppLockActivity, "当前手机没有指纹传感器", Toast.LENGTH_SHORT).show()
                        findViewById<SwichView>(R.id.switch0).isOpen = true
                    }
                }
            } else if (view == findViewById<SwichView>(R.id.switch1)) {
                if (userInfo["gesture"] !is Int || (if (isOpen) 1 else 0) != userInfo["gesture"]) {
                    dataBase.setData("update user_info set gesture=? where user_id=?", if (isOpen) 1 else 0, userInfo["user_id"])
                    userInfo["gesture"] = if (isOpen) 1 else 0
                }
                // Any toggle of the gesture switch resets the saved pattern to the empty-list
                // string, so a new one must be recorded.
                if (userInfo["gesture_pw"] != "[]") {
                    dataBase.setData("update user_info set gesture_pw=? where user_id=?", "[]", userInfo["user_id"])
                    userInfo["gesture_pw"] = "[]"
                }
                // On closing, the reset view's click action runs so a new pattern can be drawn;
                // onRestart reopens the switch if none was saved.
                if (!isOpen) findViewById<TextView>(R.id.reset).callOnClick()
                initUI()
            }
        }
    }

    fun initUI() {
        // The settings area is shown unless both switches are open; inside it, the reset entry is
        // shown only while the gesture switch is closed. Visibility is assigned only when it
        // actually changes.
        val contentVisibility = if (findViewById<SwichView>(R.id.switch0).isOpen && findViewById<SwichView>(R.id.switch1).isOpen) View.GONE else View.VISIBLE
        if (contentVisibility != findViewById<ConstraintLayout>(R.id.setting_content).visibility) findViewById<ConstraintLayout>(R.id.setting_content).visibility = contentVisibility
        if (findViewById<ConstraintLayout>(R.id.setting_content).visibility == View.VISIBLE) {
            val resetVisibility = if (findViewById<SwichView>(R.id.switch1).isOpen) View.GONE else View.VISIBLE
            if (findViewById<TextView>(R.id.reset).visibility != resetVisibility) findViewById<TextView>(R.id.reset).visibility = resetVisibility
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_app_lock)
        findViewById<HeadView>(R.id.head_view).setListener(object : HeadView.OnClickListener {
            override fun onClick(index: Int) { finish() }
        })
        // A switch starts open only when its stored flag equals the Int 1; a missing or other
        // value starts it closed.
        findViewById<SwichView>(R.id.switch0).initUI(userInfo["fingerprint"] == 1)
        findViewById<SwichView>(R.id.switch1).initUI(userInfo["gesture"] == 1)
        findViewById<SwichView>(R.id.switch0).setOnOpenListener(listener)
        findViewById<SwichView>(R.id.switch1).setOnOpenListener(listener)
        initUI()
        // Stored delays are in milliseconds: 180000 selects three minutes, 600000 selects ten
        // minutes, and anything else, including 0 or a missing value, selects promptly.
        when(userInfo["time"]) {
            3*60*1000 -> findViewById<RadioButton>(R.id.minute3).isChecked = true
            10*60*1000 -> findViewById<RadioButton>(R.id.minute10).isChecked = true
            else -> findViewById<RadioButton>(R.id.promptly).isChecked = true
        }
        // Unknown ids map to 0, the promptly delay; the update uses the same compare-before-write
        // guard as the switches.
        findViewById<RadioGroup>(R.id.radio_group).setOnCheckedChangeListener { _, checkId ->
            val time = when(checkId) {
                R.id.minute3 -> 3*60*1000
                R.id.minute10 -> 10*60*1000
                else -> 0
            }
            if (userInfo["time"] !is Int || time != userInfo["time"]) {
                dataBase.setData("update user_info set time=? where user_id=?", time, userInfo["user_id"])
                userInfo["time"] = time
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Runs when the activity comes back after being stopped, such as on return from
        // GestureActivity; an empty pattern with the gesture switch closed means none was
        // recorded, so the switch is set back open.
        if (userInfo["gesture_pw"] == "[]" && !findViewById<SwichView>(R.id.switch1).isOpen) findViewById<SwichView>(R.id.switch1).isOpen = true
    }

    /**
     * Opens GestureActivity whichever view was clicked; the view argument is not read.
     */
    fun onClick(view: View) {
        startActivity(Intent(this, GestureActivity::class.java))
    }
}
