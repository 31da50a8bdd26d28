/*
 * Installs itself as the default uncaught-exception handler, then keeps the constructing thread's
 * Looper running forever. Each Throwable that escapes the loop is reported and the loop is
 * re-entered, so the app keeps running. Each report overwrites the log file with the thread's
 * name, priority and stack trace. A new thread then mails that file together with device details
 * through an authenticated SMTP session that requires STARTTLS. Nothing here ends the process.
 */
package com.renrevia.cloudsynergy.work_box

import android.os.Build
import android.os.Looper
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.util.Properties
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Address
import javax.mail.Message
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.InternetHeaders
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import kotlin.concurrent.thread

// 全局异常捕捉
class GlobalCrashCapture(private val file: File) : Thread.UncaughtExceptionHandler {

    // 发生异常时回调
    override fun uncaughtException(t: Thread, e: Throwable) {

        // false truncates the file, so it holds only the latest crash. The writer is closed before
        // the mail thread starts, so the attachment contains the whole trace.
        FileWriter(file, false).use {
            it.write("线程名：" + t.name + " 优先级别：" + t.priority + "\n")
            val printWriter = PrintWriter(it)// 包装成打印流
            e.printStackTrace(printWriter)// 将错误信息输出
            it.flush()
        }
        // Mailing runs off the crashing thread, so network work never holds up the main looper,
        // which resumes as soon as this returns.
        thread {
            //信息生成对应文件后参数详解(发送方SMTP服务器地址,发送方SMTP服务器端口,发送方邮箱号,发送方邮箱授权码,发送人,邮件标题,内容,附件数组,收件人数组,抄送人数组,密送人数组)
            try {
                send("smtp.163.com", "25", "sender@mail.example", "<SMTP_PASSWORD>", "华为测试", "异常日志", mobileInformation(), arrayOf(file), arrayOf<Address>(InternetAddress("recipient@mail.example", "收件人")), null, null)
            } catch (e: Exception) {
                // A failed send (offline, refused) is no new crash: it must not come back here and
                // overwrite the log it was sending.
            }
        }


    }

    // 手机信息获取
    private fun mobileInformation(): String = "应用信息\n" + "应用包名: com.renrevia.jiangong\n" + "版本号: 1.0.200518001\n" + "硬件信息\n" + "用户: ${Build.USER}\n" + "根引导程序: ${Build.BOOTLOADER}\n" + "品牌: ${Build.BRAND}\n" + "CPU_ABI: ${Build.SUPPORTED_ABIS.contentToString()}\n" + "设备: ${Build.DEVICE}\n" + "晶示器: ${Build.DISPLAY}\n" + "硬件: ${Build.HARDWARE}\n" + "厂商: ${Build.MANUFACTURER}\n" + "产品: ${Build.PRODUCT}\n" + "标签: ${Build.TAGS}\n" + "类型: ${Build.TYPE}\n" + "主机: ${Build.HOST}\n" + "主板: ${Build.BOARD}\n" + "ID: ${Build.ID}\n" + "指纹: ${Build.FINGERPRINT}"

    // 发送方SMTP服务器地址,发送方SMTP服务器端口,发送方邮箱号,发送方邮箱授权码,发送人,邮件标题,内容,附件数组,收件人数组,抄送人数组,密送人数组
    private fun send(host: String, port: String, fromAddress: String, password: String, name: String, title: String, content: String, attachments: Array<File>?, toAddress: Array<Address>?, ccAddress: Array<Address>?, bccAddress: Array<Address>?) {

        // The port is taken only from these properties; connect below passes just the host,
        // account and password.
        val properties = Properties()
        properties["mail.smtp.host"] = host
        properties["mail.smtp.port"] = port
        properties["mail.smtp.auth"] = "true"// 身份验证
        properties["mail.smtp.starttls.enable"] = "true"
        properties["mail.smtp.starttls.required"] = "true"
        properties["mail.smtp.ssl.checkserveridentity"] = "true"
        val session = Session.getInstance(properties)
        val message = MimeMessage(session)
        message.setFrom(InternetAddress(fromAddress, name))
        toAddress?.let {
            message.addRecipients(Message.RecipientType.TO, toAddress)// 发送给
        }
        ccAddress?.let {
            message.addRecipients(Message.RecipientType.CC, ccAddress)// 抄送给
        }
        bccAddress?.let {
            message.addRecipients(Message.RecipientType.BCC, bccAddress)// 密送给
        }
        message.setSubject(title)// 邮件标题


        // The first part is the UTF-8 text body with empty headers, followed by one part per
        // attachment.
        val mimeMultipart = MimeMultipart()

        // 添加内容
        mimeMultipart.addBodyPart(MimeBodyPart(InternetHeaders(), content.toByteArray(Charsets.UTF_8)))
        // 添加附件
        attachments?.let {
            for (attachment in attachments) {
                val mimeBodyPart = MimeBodyPart()
                val dataSource = FileDataSource(attachment)
                val dataHandler = DataHandler(dataSource)
                mimeBodyPart.dataHandler = dataHandler
                // encodeText leaves an ASCII name unchanged and turns a non-ASCII name, such as
                // the log file's, into a MIME encoded-word so that mail clients show it intact.
                mimeBodyPart.fileName = MimeUtility.encodeText(attachment.name)
                mimeMultipart.addBodyPart(mimeBodyPart)

            }
        }
        message.setContent(mimeMultipart)
        // saveChanges fills in headers such as Message-ID and MIME-Version from the content set
        // above, before the message is sent.
        message.saveChanges()
        val transport = session.getTransport("smtp")
        // close runs in finally so the SMTP connection is released even when connect or
        // sendMessage throws; the exception still reaches the caller.
        try {
            transport.connect(host, fromAddress, password)
            transport.sendMessage(message, message.allRecipients)
        } finally {
            transport.close()
        }
    }

    init {
        // Must run on a thread with a prepared Looper, as Application.onCreate's main thread is.
        // There, Looper.loop ends only by throwing, so this loop and the constructor never finish.
        Thread.setDefaultUncaughtExceptionHandler(this)
        // 接管主线程消息循环，捕获其中抛出的异常后继续循环
        do {
            try {
                Looper.loop()
            } catch (e: Throwable) {
                uncaughtException(Thread.currentThread(), e)
            }
        } while (true)
    }
}
