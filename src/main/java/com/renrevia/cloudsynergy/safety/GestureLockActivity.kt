/*
 * Lock screen the user passes by fingerprint or by redrawing the saved gesture. onCreate shows the
 * mobile number and round avatar, then starts fingerprint when its flag is 0, otherwise gesture
 * when that flag is 0, and leaves both idle if neither is 0. The forget button's label doubles as
 * the mode: 取消 while fingerprint runs, 忘记手势 while the grid is active, and onClick branches on that
 * text. Back opens the home screen instead of closing this activity.
 */
package com.renrevia.cloudsynergy.safety

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.MyStyleLockView
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.userInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.sevenheaven.gesturelock.GestureLock
import kotlinx.android.synthetic.main.activity_gesture_lock.*

class GestureLockActivity : AppCompatActivity() {
    //头像加载配置
    val options = RequestOptions().error(R.mipmap.person)
    //指纹解锁标志
    val cancellationSignal = CancellationSignal()
    //震动
    lateinit var vibrator: Vibrator

    lateinit var shake: Animation

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //震动
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        //摇晃动画
        shake = AnimationUtils.loadAnimation(this, R.anim.shake)
        setContentView(R.layout.activity_gesture_lock)

        // The header shows the mobile number; the avatar is loaded at 130 by 130, cropped to a
        // circle, and replaced by the person image if loading fails.
        imid.text = userInfo["mobile"].toString()
        //加载图片
        Glide.with(this).load(userInfo["avatar"])
            .override(130, 130)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .apply(options).into(img)
        // Fingerprint is chosen when both are on; the gesture path is then reached only through
        // the cancel button in onClick.
        if (userInfo["fingerprint"] == 0) {//已开启指纹
            tv_state.text = "请输入指纹"
            forget.text = "取消"
            initFingerprint()
        } else if (userInfo["gesture"] == 0) {//已开启手势
            tv_state.text = "请绘制手势密码"
            forget.text = "忘记手势"
            initGesture()
        }
    }

    /**
     * 指纹解锁
     */
    fun initFingerprint() {
        val fingerprintManagerCompat = FingerprintManagerCompat.from(this)
        // Uses no crypto object, flags 0 and a null handler; cancellationSignal is the same field
        // that onClick cancels when switching to gesture.
        fingerprintManagerCompat.authenticate(null, 0, cancellationSignal, object : FingerprintManagerCompat.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
                // Only success ends the lock; failure, error and help callbacks just show their
                // message as a toast.
                finish()
            }

            override fun onAuthenticationFailed() {
                Toast.makeText(this@GestureLockActivity, "验证失败，请重新尝试", Toast.LENGTH_SHORT).show()
            }

            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
                Toast.makeText(this@GestureLockActivity, errString.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
                Toast.makeText(this@GestureLockActivity, helpString.toString(), Toast.LENGTH_SHORT).show()
            }
        }, null)
    }

    /**
     * 手势解锁
     */
    fun initGesture() {
        gesturelock.setBackgroundColor(resources.getColor(R.color.white))
        gesturelock.setAdapter(object : GestureLock.GestureLockAdapter() {
            override fun getGestureLockViewInstance(context: Context?, position: Int): MyStyleLockView {
                return MyStyleLockView(this@GestureLockActivity)
            }

            override fun getBlockGapSize(): Int {
                return 20
            }

            override fun getDepth(): Int {
                return 4
            }

            override fun getUnmatchedBoundary(): Int {
                return 5
            }
        })
        gesturelock.setMode(0)
        // gesture_pw is parsed as a JSON int array, the text format GestureActivity saves.
        gesturelock.setPasswod(Gson().fromJson(userInfo["gesture_pw"].toString(), IntArray::class.java))
        gesturelock.setOnGestureEventListener(object : GestureLock.OnGestureEventListener {
            override fun onUnmatchedExceedBoundary() {
                // Passing the unmatched limit acts like tapping forget, whose label is 忘记手势 here,
                // so onClick takes the reset branch.
                forget.callOnClick()
            }

            override fun onMoreCount(count: Int) {
                // A count of exactly 5 closes the screen. Any other count is shown in the message,
                // and the grid is cleared 500 ms later so the wrong pattern stays visible briefly.
                if (count == 5) finish()
                else {
                    tv_state.setTextColor(Color.RED)
                    tv_state.text = "手势错误，还可以再试${count}次。"
                    tv_state.startAnimation(shake)
                    vibrator.vibrate(200)
                    Handler().postDelayed({ gesturelock.clear() }, 500)
                }
            }

            override fun onInPutPasswod(in_passwods: IntArray?) {
            }
        })
    }

    /**
     * 禁止返回
     */
    override fun onBackPressed() {
        // Opens the home screen in a new task instead of calling super, so this activity stays on
        // the back stack.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    fun onClick(v: View) {
        if (v == forget) {
            // These label literals act as the mode flag and must match the texts set in onCreate
            // and in the gesture switch below.
            if (forget.text == "取消") {
                // Stops the pending fingerprint request before the gesture grid takes over.
                cancellationSignal.cancel()
                if (userInfo["gesture"] == 0) {
                    tv_state.text = "请绘制手势密码"
                    forget.text = "忘记手势"
                    initGesture()
                } else {
                    // With no gesture to fall back to, leaving fingerprint starts RootActivity
                    // with action close and writes 1 to the fingerprint column.
                    startActivity(Intent(this, RootActivity::class.java).apply {
                        putExtra("action", "close")
                    })
                    dataBase.setData("update user_info set fingerprint=? where user_id=?",
                            1, userInfo["user_id"])
                }
            } else {
                // Forget path: starts RootActivity with action close, sets both lock flags to 1
                // and stores a fixed string as the gesture password.
                startActivity(Intent(this, RootActivity::class.java).apply {
                    putExtra("action", "close")
                })
                dataBase.setData("update user_info set gesture=? where user_id=?",
                        1, userInfo["user_id"])
                dataBase.setData("update user_info set fingerprint=? where user_id=?",
                        1, userInfo["user_id"])
                dataBase.setData("update user_info set gesture_pw=? where user_id=?",
                        "[888888]", userInfo["user_id"])
            }
        }
    }
}
