/*
 * Drives the first start, the privacy consent, the company code and the login screen, and checks
 * the settings the app keeps. The top-level helpers are shared with other tests. said resets the
 * toast record before waiting for a text, finished destroys a finishing activity, and loginScreen
 * goes through consent and company code. prefs opens the shared preferences file where the server
 * address, company name and password are checked. The last two tests check Huawei push selection
 * by EMUI version, and a second login and retry after the session cookie is lost.
 */
package com.renrevia.cloudsynergy

import com.renrevia.cloudsynergy.Host.started
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.text.Spanned
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.follow
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.nextStarted
import com.renrevia.cloudsynergy.Host.text
import com.renrevia.cloudsynergy.Host.type
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.forget_password.ImportPasswordActivity
import com.renrevia.cloudsynergy.login.CompanyCodeActivity
import com.renrevia.cloudsynergy.login.LoginActivity
import com.renrevia.cloudsynergy.login.PrivacyStatementActivity
import com.renrevia.cloudsynergy.login.license
import com.renrevia.cloudsynergy.login.privacy
import com.renrevia.cloudsynergy.root_page.RootActivity
import com.renrevia.cloudsynergy.work_box.CookieMangme
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.isHuanWeiPush
import com.renrevia.cloudsynergy.work_box.okhttp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast

/** Does [action] and waits for the app's toast [text]. Shared with PasswordTest. */
internal fun said(text: String, action: () -> Unit) {
    // Clearing toasts first means a toast left from an earlier step with the same text cannot end
    // the wait.
    main { ShadowToast.reset() }
    action()
    waitFor("toast $text") { ShadowToast.showedToast(text) }
}

/**
 * Unlike Host.type, this takes any EditText, such as the fields read here as EditText.
 */
internal fun edit(view: EditText, text: String) = main { view.setText(text) }

/** [activity] has finished; the system destroys it, as it soon does on a device
 * (Robolectric leaves most finished activities, with their receivers, alive). */
internal fun finished(activity: Activity) {
    assertTrue(activity.isFinishing)
    // The activity is destroyed only if it is not destroyed already, so it is never destroyed
    // twice.
    main { if (!activity.isDestroyed) Host.instrumentation.callActivityOnDestroy(activity) }
}

/** A first start up to the login screen: agrees to the privacy dialog and enters the company code. */
internal fun loginScreen(): LoginActivity {
    val first = Host.start()
    click(main { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.consent) })
    type(first.findViewById(R.id.corpoation), "sfjg")
    click(first.findViewById(R.id.affirm))
    // The company code screen is destroyed only after the login screen has been reached from it.
    return follow(LoginActivity::class.java).also { finished(first) }
}

private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("com.renrevia.jiangong", Context.MODE_PRIVATE)

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun firstStartAsksForPrivacyConsentAndTheCompanyCode() {
        val refused = Host.start()
        // Refusing finishes the first screen. The next start shows the dialog again, so the
        // refusal is not remembered.
        click(main { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.refuse) })
        finished(refused)

        val first = Host.start()
        val dialog = main { ShadowDialog.getLatestDialog() }
        assertTrue(main { dialog.isShowing })
        // the two ranges of R.string.statement open the licence and the privacy text
        val explain = main { dialog.findViewById<TextView>(R.id.explain) }
        // Offsets 40 and 55 fall inside the two link ranges, and single() needs exactly one
        // ClickableSpan at each.
        for ((at, title, body) in listOf(Triple(40, "软件最终用户许可及服务协议", license), Triple(55, "隐私权保护政策声明", privacy))) {
            main { (explain.text as Spanned).getSpans(at, at, ClickableSpan::class.java).single().onClick(explain) }
            val page = follow(PrivacyStatementActivity::class.java)
            assertEquals(title, main { page.findViewById<HeadView>(R.id.head_view).centreString })
            assertEquals(body, text(page, R.id.explain))
        }
        click(main { dialog.findViewById<TextView>(R.id.consent) })
        assertFalse(main { dialog.isShowing })

        // An empty code and an unknown code each get their own toast. Only "sfjg" moves on and
        // stores the server address and company name.
        said("请输入公司编码") { click(first.findViewById(R.id.affirm)) }
        type(first.findViewById(R.id.corpoation), "nosuch")
        said("公司编码不存在") { click(first.findViewById(R.id.affirm)) }
        type(first.findViewById(R.id.corpoation), "sfjg")
        click(first.findViewById(R.id.affirm))
        follow(LoginActivity::class.java)
        assertEquals("http://oa.example", prefs().getString("IP", null))
        assertEquals("示范建工集团有限公司", prefs().getString("companyName", null))

        finished(first)
        // the next start goes straight to the login screen
        finished(Host.start())
        follow(LoginActivity::class.java)
    }

    @Test
    fun loginChecksThePasswordAndRemembersIt() {
        val login = loginScreen()
        val code = login.findViewById<EditText>(R.id.moble)
        val password = login.findViewById<EditText>(R.id.password)
        // Empty fields are refused first. User 1002 with 123456 is rejected, while the same user
        // with abc12345 logs in later.
        said("请输入用户名和密码") { click(login.findViewById(R.id.login_bt)) }
        edit(code, "1002")
        edit(password, "123456")
        said("账号或密码错误") { click(login.findViewById(R.id.login_bt)) }

        // Each click of the checkbox switches the password between shown and hidden.
        click(login.findViewById(R.id.checkBox))
        assertTrue(main { password.transformationMethod } is HideReturnsTransformationMethod)
        click(login.findViewById(R.id.checkBox))
        assertTrue(main { password.transformationMethod } is PasswordTransformationMethod)

        click(login.findViewById(R.id.forget))
        // Only the start request is checked, and the password screen is never opened.
        assertEquals(ImportPasswordActivity::class.java.name, nextStarted()?.component?.className)

        // "change company" forgets the address and asks for the code again
        click(login.findViewById(R.id.reset))
        val company = follow(CompanyCodeActivity::class.java)
        finished(login)
        // Changing company removes the stored server address before the code is entered again.
        assertNull(prefs().getString("IP", null))
        type(company.findViewById(R.id.corpoation), "sfjg")
        click(company.findViewById(R.id.affirm))
        val again = follow(LoginActivity::class.java)
        edit(again.findViewById(R.id.moble), "1002")
        edit(again.findViewById(R.id.password), "abc12345")
        click(again.findViewById(R.id.login_bt))
        follow(RootActivity::class.java)
        // A successful login stores the password typed.
        assertEquals("abc12345", prefs().getString("password", null))

        // the next start logs in by itself
        finished(Host.start())
        // After a successful login, the next start fills in the user and goes on to the root
        // screen with no input.
        val remembered = follow(LoginActivity::class.java)
        assertEquals("1002", text(remembered, R.id.moble))
        follow(RootActivity::class.java)
    }

    @Test
    fun huaweiPushIsUsedFromEmui8On() {
        Host.start()
        // The package com.huawei.hwid is installed so that only the EMUI version decides the
        // answer.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.hwid" })
        // Version 10.0.0 must count as newer than 8, so the major number is compared as a number.
        // Compared as text, "10" would sort before "8".
        assertEquals(listOf(false, true, true, true), listOf("EmotionUI_4.1", "EmotionUI_8.0.0", "EmotionUI_9.1.0", "EmotionUI_10.0.0").map {
            ShadowSystemProperties.override("ro.build.version.emui", it)
            isHuanWeiPush()
        })
    }

    @Test
    fun aCallWithoutTheSessionLogsInAgainAndIsRetried() {
        val login = loginScreen()
        edit(login.findViewById(R.id.moble), "1003")
        edit(login.findViewById(R.id.password), "123456")
        click(login.findViewById(R.id.login_bt))
        // The root screen is only asked for here, and it first runs when launched after the
        // session is dropped.
        val root = started(RootActivity::class.java)
        // the session is lost (as when the server drops it): the client starts over with no cookie
        main { CookieManager.getInstance().removeAllCookies(null) }
        // A new cookie jar means the client keeps no session from the earlier login.
        okhttp = okhttp.newBuilder().cookieJar(CookieMangme()).build()
        said("发现过时,己为您重新登录") { Host.launch(root) }
        // A missing table counts as 0 rows. More than 3 departments shows that the call retried
        // after the second login got its data.
        waitFor("colleagues stored") { dataBase.getData("select * from department")?.size ?: 0 > 3 }
    }
}
