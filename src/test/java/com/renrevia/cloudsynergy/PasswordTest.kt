/*
 * Robolectric test that walks the forgotten-password flow end to end. An account is looked up, and
 * empty and unknown input are each refused with a message. A code is sent by phone under a
 * 60-second countdown, then sent by mail after the countdown. The new password must match its
 * repeat and have at least six characters. Result code 200 is then handed back from each screen to
 * the one before it, so the chain closes, and login succeeds only with the new password. later
 * moves the main looper's clock so the countdown's delayed ticks run without real waiting.
 */
package com.renrevia.cloudsynergy

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.follow
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.server
import com.renrevia.cloudsynergy.Host.text
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.forget_password.ImportPasswordActivity
import com.renrevia.cloudsynergy.forget_password.ResetPasswordsActivity
import com.renrevia.cloudsynergy.forget_password.VerificationCodeActivity
import com.renrevia.cloudsynergy.root_page.RootActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    @Test
    fun aForgottenPasswordIsResetWithTheIssuedCode() {
        val login = loginScreen()
        click(login.findViewById(R.id.forget))
        val find = follow(ImportPasswordActivity::class.java)
        val account = find.findViewById<EditText>(R.id.account)
        // First an empty account, then an unknown one; each tap on next is refused with its
        // message.
        said("请输入账号信息") { click(find.findViewById(R.id.next)) }
        edit(account, "nosuch")
        said("未找到该账号信息") { click(find.findViewById(R.id.next)) }
        // an account without mail can only be sent a code by phone
        edit(account, "1010")
        click(find.findViewById(R.id.next))
        val noMail = follow(VerificationCodeActivity::class.java)
        click(noMail.findViewById(R.id.mail))
        said("当前账号没有邮箱信息") { click(noMail.findViewById(R.id.verification_get)) }
        main { noMail.finish() }
        // Closes the screen opened for the mail-less account, leaving the lookup screen with its
        // account field to reuse.
        finished(noMail)
        // The account is found by phone number; the sent message masks the middle of it, keeping
        // the first 3 and last 4 digits.
        edit(account, "13800000009")
        click(find.findViewById(R.id.next))
        val verify = follow(VerificationCodeActivity::class.java)
        assertEquals("找回密码", main { verify.findViewById<HeadView>(R.id.head_view).centreString })

        said("请输入验证码") { click(verify.findViewById(R.id.next)) }
        click(verify.findViewById(R.id.verification_get))
        waitFor("code sent") { sent(verify) == "验证码已发送到138****0009" }
        // during the 60 s countdown a tap sends nothing; after it the mail can be chosen
        later(1)
        assertEquals("58s后重新获取", text(verify, R.id.verification_get))
        // The tap falls inside the countdown, so the sent message stays as it was.
        click(verify.findViewById(R.id.verification_get))
        assertEquals("验证码已发送到138****0009", text(verify, R.id.send_done))
        // 62 seconds in all have passed, beyond the 60 s countdown, so the button reads as it did
        // at the start.
        later(61)
        assertEquals("获取验证码", text(verify, R.id.verification_get))
        // a wrong code after the countdown leaves the button for a new code working
        edit(verify.findViewById(R.id.verification_code), server.lastVerifyCode(ACCOUNT) + "1")
        said("验证码错误") { click(verify.findViewById(R.id.next)) }
        click(verify.findViewById(R.id.mail))
        // Switching to mail and asking again issues a new code, shown with the masked mail
        // address.
        click(verify.findViewById(R.id.verification_get))
        waitFor("code mailed") { sent(verify) == "验证码已发送到che****uan@sfjg.example" }

        val code = verify.findViewById<EditText>(R.id.verification_code)
        edit(code, server.lastVerifyCode(ACCOUNT) + "1")
        said("验证码错误") { click(verify.findViewById(R.id.next)) }
        // The last issued code is now the mailed one, and entering it is accepted.
        edit(code, server.lastVerifyCode(ACCOUNT))
        click(verify.findViewById(R.id.next))
        val reset = follow(ResetPasswordsActivity::class.java)
        val password = reset.findViewById<EditText>(R.id.new_password)
        val again = reset.findViewById<EditText>(R.id.checkout_password)
        edit(password, "abcdef")
        edit(again, "abcdeg")
        said("密文不一至，请重新输入") { click(reset.findViewById(R.id.next)) }
        // A mismatch clears both fields, so their joined text is empty.
        assertEquals("", text(reset, R.id.new_password) + text(reset, R.id.checkout_password))
        edit(password, "12345")
        edit(again, "12345")
        // Five characters are refused because at least six are needed.
        said("密码长度至少要6位") { click(reset.findViewById(R.id.next)) }
        edit(password, "newpass9")
        edit(again, "newpass9")
        said("密码修改成功") { click(reset.findViewById(R.id.next)) }

        // the results go back as the system delivers them: 200 closes the chain
        for ((child, parent) in listOf(reset to verify, verify to find)) {
            assertEquals(200, shadowOf(child).resultCode)
            main { shadowOf(parent).receiveResult(child.intent, 200, null) }
            finished(child)
        }
        // The lookup screen set 200 too, after receiving 200 from the code screen.
        assertEquals(200, shadowOf(find).resultCode)
        finished(find)

        edit(login.findViewById(R.id.moble), ACCOUNT)
        edit(login.findViewById(R.id.password), "123456")
        // The old password is refused once the new one is set.
        said("账号或密码错误") { click(login.findViewById(R.id.login_bt)) }
        edit(login.findViewById(R.id.password), "newpass9")
        click(login.findViewById(R.id.login_bt))
        follow(RootActivity::class.java)
    }

    /**
     * The message telling where the code was sent.
     */
    private fun sent(verify: Activity) = verify.findViewById<TextView>(R.id.send_done).text.toString()

    /** Lets the app's clock run on by [seconds]. */
    private fun later(seconds: Long) {
        // Advances the paused main looper's clock and runs every task that falls due, such as the
        // countdown's delayed ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    // its password is changed here, once per run: no other test uses this account
    private companion object {
        const val ACCOUNT = "1009"
    }
}
