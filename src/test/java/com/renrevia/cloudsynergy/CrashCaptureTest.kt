/*
 * Checks what happens when a thread dies with an uncaught exception after the app has started
 * through Host. In the first test a mail server listens on port 25. The test waits for a message,
 * then reads the cache file accessory/异常日志.txt and parses the raw message with JavaMail, checking
 * the subject, body, attachment name and attachment text against that file. The second test starts
 * no server, so the send fails, and it checks that the crash is still in the log.
 */
package com.renrevia.cloudsynergy

import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.work_box.getCacheFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.mail.MailServer
import java.io.ByteArrayInputStream
import java.util.Properties
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeUtility

@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {
    @Test
    fun anUncaughtExceptionIsLoggedAndMailed() {
        val mail = MailServer.start(25)
        try {
            Host.start()
            // The thread name "worker" must open the log, as the assertion below checks.
            Thread({ throw IllegalStateException("断言失败 in a worker") }, "worker").start()
            waitFor("the crash mail") { mail.messages().isNotEmpty() }
            val log = getCacheFile("accessory", "异常日志.txt").readText()
            assertTrue(log, log.startsWith("线程名：worker") && log.contains("IllegalStateException: 断言失败 in a worker"))

            val message = MimeMessage(Session.getInstance(Properties()), ByteArrayInputStream(mail.messages()[0]))
            assertEquals("异常日志", message.subject)
            val parts = message.content as Multipart
            assertTrue(String(parts.getBodyPart(0).inputStream.readBytes()).contains("应用包名: com.renrevia.jiangong"))
            val attachment = parts.getBodyPart(1)
            assertEquals(Part.ATTACHMENT, attachment.disposition)
            assertEquals("异常日志.txt", MimeUtility.decodeText(attachment.fileName))
            // The attachment text comes back with CRLF line ends, so they are turned into LF
            // before it is compared with the file read from disk.
            assertEquals(log, String(attachment.inputStream.readBytes()).replace("\r\n", "\n"))
            // every login is the app's own account (one full run saw the mail arrive twice, not reproduced since)
            assertEquals(setOf("sender@mail.example"), mail.logins().toSet())
        } finally {
            // Stopping in finally frees port 25 even when an assertion fails, so later tests do
            // not find a listener left behind.
            mail.stop()
        }
    }

    @Test
    fun aFailedMailLeavesTheLogOfTheCrash() {
        // no mail server: the send fails, as when the device is offline
        Host.start()
        Thread({ throw IllegalStateException("断言失败 offline") }, "worker").start()
        val log = getCacheFile("accessory", "异常日志.txt")
        waitFor("the crash log") { log.exists() && log.readText().contains("断言失败 offline") }
        // The pause lets the failed send finish, so the log is checked after the send has failed
        // rather than just after the crash was written.
        Thread.sleep(2000)
        assertTrue(log.readText(), log.readText().startsWith("线程名：worker"))
    }
}
