/*
 * Records a new gesture password in two passes: the first drawing is kept once it joins at least
 * four points, and a second drawing must match it before anything is saved. Both passes arrive
 * through the lock view's onInPutPasswod callback. password_list is the only state shared between
 * the passes: it is null during the first pass and holds the first pattern during the second. The
 * redraw button calls onClick to drop that state and start over.
 */
package com.renrevia.cloudsynergy.safety

import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.custom_view.MyStyleLockView
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.userInfo
import com.sevenheaven.gesturelock.GestureLock
import kotlinx.android.synthetic.main.activity_gesture.*

class GestureActivity : AppCompatActivity() {
    //震动
    lateinit var vibrator: Vibrator

    lateinit var shake: Animation

    // Filtered point indices from the first drawing; while this is null, the next input is handled
    // as a first drawing.
    var password_list: List<Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //震动
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        //摇晃动画
        shake = AnimationUtils.loadAnimation(this, R.anim.shake)

        setContentView(R.layout.activity_gesture)

        head_view.setListener(object : HeadView.OnClickListener {
            override fun onClick(type: Int) {
                finish()
            }
        })
        // These are the same gap, depth and boundary values as the adapter in GestureLockActivity,
        // so a saved index list is checked against the same grid.
        gesturelock.setAdapter(object : GestureLock.GestureLockAdapter() {
            override fun getGestureLockViewInstance(context: Context?, position: Int): MyStyleLockView {
                return MyStyleLockView(this@GestureActivity)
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
        gesturelock.setMode(1)
        gesturelock.setOnGestureEventListener(object : GestureLock.OnGestureEventListener {
            override fun onUnmatchedExceedBoundary() {

            }

            override fun onMoreCount(count: Int) {

            }

            override fun onInPutPasswod(in_passwods: IntArray?) {
                if (password_list != null) {//二次验证
                    // List equality compares element by element, so the same points drawn in a
                    // different order fail; a null input also compares unequal.
                    if (password_list == in_passwods?.filter { it != -1 }) {
                        // List.toString gives text such as [1, 2, 5, 8], which GestureLockActivity
                        // later parses back with Gson as an int array.
                        val password = password_list.toString()
                        // The database and userInfo are written only when the new pattern differs
                        // from the one already stored.
                        if (password != userInfo["gesture_pw"]) {
                            dataBase.setData("update user_info set gesture_pw=? where user_id=?",
                                    password, userInfo["user_id"])
                            userInfo["gesture_pw"] = password
                        }
                        Toast.makeText(this@GestureActivity, "手势密码设置成功", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        tv_state.text = "与第一次绘制的图案不符!"
                        tv_state.startAnimation(shake)
                        vibrator.vibrate(200)
                    }
                } else {
                    val codes = in_passwods?.filter { it != -1 }
                    // Entries equal to -1 were dropped, so a size above 3 means four or more real
                    // points; a null array skips both branches and only clears the view.
                    if (codes != null && codes.size > 3) {
                        password_list = codes
                        tv_state.text = "再次绘制手势密码!"
                    } else if (codes != null) {
                        tv_state.text = "最少连接4个点，请重新输入!"
                        tv_state.startAnimation(shake)
                        vibrator.vibrate(200)
                    }
                }
                // Runs after every outcome so each drawing starts on an empty grid.
                gesturelock.clear()
            }
        })
    }

    /**
     * 重新绘制
     */
    fun onClick(v: View) {
        // Clearing password_list sends the next drawing back through the first-pass branch.
        password_list = null
        tv_state.text = ""
        gesturelock.clear()
    }
}
