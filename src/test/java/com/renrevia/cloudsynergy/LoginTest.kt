package com.renrevia.cloudsynergy

import android.widget.TextView
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.follow
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.toast
import com.renrevia.cloudsynergy.Host.type
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.custom_view.DrawableEditTextView
import com.renrevia.cloudsynergy.login.LoginActivity
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.work_box.dataBase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun companyCodeThenLoginFillsTheRootScreen() {
        val first = Host.start()
        val privacy = main { ShadowDialog.getLatestDialog() }
        click(main { privacy.findViewById<TextView>(R.id.consent) })
        type(first.findViewById<DrawableEditTextView>(R.id.corpoation), "sfjg")
        click(first.findViewById(R.id.affirm))
        val login = follow(LoginActivity::class.java)
        type(login.findViewById(R.id.moble), "1001")
        type(login.findViewById(R.id.password), "123456")
        click(login.findViewById(R.id.login_bt))
        follow(RootActivity::class.java)
        waitFor("colleagues stored") { dataBase.getData("select * from department")?.size ?: 0 > 3 }
        println(toast())
    }
}
