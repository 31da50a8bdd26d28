/*
 * Holds the app's shared global state and helpers for HTTP calls, downloads, file storage and
 * small bitmap tasks. A request goes through requestNetwork onto the shared okhttp client. The
 * default callback broadcasts each result under its URL. A redirected response triggers reset,
 * which logs in again with stored credentials and retries the cloned call. Downloads use
 * downloadCallback, which stores the body via getCacheFile and hands it to openFile; openFile
 * picks a MIME type from mediaType and a URI from getUri. context_all, UserAgent and IP must be
 * set, and initMpa called, before urlMap entries are requested.
 */
package com.renrevia.cloudsynergy.work_box

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.widget.Toast

import androidx.core.content.FileProvider

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.DialogView
import com.google.gson.Gson

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import kotlin.math.abs

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

/**
 * Sent as the User-Agent header on every request built by requestNetwork. Because it is lateinit,
 * reading it before it is assigned throws, so it must be set before the first request.
 */
lateinit var UserAgent: String
/**
 * Context used for broadcasts, toasts, preferences, file directories and activity launches. Where
 * it is null, the calls made on it through ?. are skipped.
 */
var context_all: Context? = null
/**
 * Progress dialog that both callbacks stop, if it is shown, as soon as a response or a failure
 * arrives.
 */
var dialog: DialogView? = null
/**
 * Its user_id entry feeds the database name in getDataBase. LinkedHashMap keeps the insertion
 * order.
 */
var userInfo: MutableMap<String, Any?> = LinkedHashMap()
/**
 * Base address prefixed to relative paths by getUrlString and to most entries of urlMap. initMpa
 * copies its value at call time, so changing IP later needs another initMpa call.
 */
var IP = ""
var companyName = ""
/**
 * Endpoint table keyed by small integers. It stays empty until initMpa runs.
 */
var urlMap = SparseArray<String>()
/**
 * Starts true and is set to false by openFile before an external viewer is launched.
 */
var lockScreen=true

/**
 * One shared client for every request made here. The 10 s connect timeout, the 20 s read and write
 * timeouts and the cookie jar therefore apply to login, data and download calls alike.
 */
var okhttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)//设置读取超时时间
        .writeTimeout(20, TimeUnit.SECONDS)//设置写的超时时间
        .cookieJar(CookieMangme())
        .build()
/**
 * Default callback of requestNetwork. It turns every result into a broadcast whose action is the
 * request URL and whose data extra is the body text, so a receiver registered for that URL gets
 * the answer. A failure broadcasts an empty data string, which lets receivers stop waiting.
 */
var callback: Callback = object : Callback {
    override fun onFailure(call: Call, e: IOException) {
        dialog?.let { if (it.isShown) it.stop() }
        val intent = Intent().apply {
            action = call.request().url.toString()
            putExtra("data", "")
        }
        context_all?.sendBroadcast(intent)
        // OkHttp invokes callbacks on a background thread, so the toast is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context_all, e.message, Toast.LENGTH_LONG).show() }
    }

    override fun onResponse(call: Call, response: Response) {
        dialog?.let { if (it.isShown) it.stop() }
        val url = response.request.url.toString()
        // response.request is the last request OkHttp actually sent. When its URL differs from the
        // original one, a redirect was followed, and this is treated as an expired session.
        if (response.request.url.toString() == call.request().url.toString()) {
            // use closes the response even if reading the body throws.
            response.use {
                it.body?.let {
                    val intent = Intent().apply {
                        action = url
                        // string() reads the whole body into memory, and it can be read only once.
                        putExtra("data", it.string())
                    }
                    context_all?.sendBroadcast(intent)
                }
            }
        } else {//重新登录
            // The redirected response is discarded unread.
            response.close()
            // An OkHttp Call can be executed only once, so the retry gets a clone. reset enqueues
            // it with callback only after a successful login.
            reset(call.clone())
            // Meanwhile the original caller gets an empty-data broadcast and a toast right away.
            // Its receiver may see a second broadcast later, from the retried call.
            onFailure(call, IOException("发现过时,己为您重新登录"))
        }
    }
}
/**
 * Saves the response body under the accessory folder and then opens it. The stored name is built
 * from the URL's hash code, so repeated downloads of the same URL reuse the stored file without
 * rewriting it.
 */
var downloadCallback: Callback = object : Callback {
    override fun onFailure(call: Call, e: IOException) {
        dialog?.let { if (it.isShown) it.stop() }
        Handler(Looper.getMainLooper()).post { Toast.makeText(context_all, "文件下载失败：" + e.message, Toast.LENGTH_LONG).show() }
    }

    override fun onResponse(call: Call, response: Response) {
        dialog?.let { if (it.isShown) it.stop() }
        response.use {
            // 错误状态的回复不是文件，不保存也不打开
            if (!it.isSuccessful) return onFailure(call, IOException("${it.code} ${it.message}"))
            var file: File? = null
            // Takes the name from Content-Disposition. For example, attachment;
            // filename="plan.pdf" gives plan.pdf and so the extension .pdf. A header with only
            // filename*= does not match, because the pattern needs = right after filename.
            it.header("Content-Disposition")?.let { disposition ->
                Pattern.compile("filename=\"?([^;\"]+)", Pattern.CASE_INSENSITIVE).matcher(disposition).let { matcher ->
                    if (matcher.find()) getExtension(matcher.group(1))?.let { extension ->
                        file = getCacheFile("accessory", response.request.url.toString().hashCode().toString() + extension)
                    }
                }
            }
            // When the header gives no usable name, the extension comes from the URL itself via
            // getExtension.
            if (file == null) {
                file = getCacheFile("accessory", response.request.url.toString().hashCode().toString() + getExtension(response.request.url))
            }
            val target = file!!
            // An existing target is opened as it is, and the response body is not read for it.
            if (!target.exists()) {
                // Bytes go to a .temp file first and are renamed to the final name only after the
                // full copy. An interrupted download therefore never leaves a partial file under
                // the name checked above.
                val temp = getCacheFile("accessory", response.request.url.toString().hashCode().toString() + ".temp")
                response.body!!.let {
                    it.byteStream().use { stream ->
                        FileOutputStream(temp).use { out ->
                            var buf = ByteArray(1024 * 5)
                            // Copies in 5 KB chunks until read returns -1 at the end of the
                            // stream.
                            var len = stream.read(buf)
                            while (len != -1) {
                                out.write(buf, 0, len)
                                len = stream.read(buf)
                            }
                            out.flush()
                            temp.renameTo(target)
                        }
                    }
                }
            }
            // Runs both for a fresh download and for a file stored earlier.
            openFile(target)
        }
    }
}
/**
 * Palette that textBitmap indexes with the text's hash code.
 */
private val colors = intArrayOf(-10302707, -636053, -624821, -11812618, -11832330, -6272010, -12981766, -14753652, -941534)
/**
 * Maps a dot-prefixed, lower-case extension to a MIME type. openFile looks up the part after the
 * last dot, while requestNetwork looks up the part from the first dot. The empty key serves names
 * without a dot in requestNetwork.
 */
var mediaType: Map<String, String> = mapOf(
        "" to """application/octet-stream""",
        "." to """application/x-""",
        ".xls" to """application/msexcel""",
        ".rtf" to """application/x-rtf""",
        ".ps" to """application/postscript""",
        ".ppt" to """application/x-ppt""",
        ".vsd" to """application/x-vsd""",
        ".vst" to """application/x-vst""",
        ".mdb" to """application/x-mdb""",
        ".eps" to """application/postscript""",
        ".dwf" to """application/x-dwf""",
        ".tif" to """image/tiff""",
        ".ico" to """image/x-icon""",
        ".jpg" to """image/jpeg""",
        ".png" to """image/png""",
        ".pdf" to """application/pdf""",
        ".001" to """application/x-001""",
        ".301" to """application/x-301""",
        ".323" to """text/h323""",
        ".906" to """application/x-906""",
        ".907" to """drawing/907""",
        ".a11" to """application/x-a11""",
        ".acp" to """audio/x-mei-aac""",
        ".ai" to """application/postscript""",
        ".aif" to """audio/aiff""",
        ".aifc" to """audio/aiff""",
        ".aiff" to """audio/aiff""",
        ".anv" to """application/x-anv""",
        ".apk" to """application/vnd.android.package-archive""",
        ".asa" to """text/asa""",
        ".asf" to """video/x-ms-asf""",
        ".asp" to """text/asp""",
        ".asx" to """video/x-ms-asf""",
        ".au" to """audio/basic""",
        ".avi" to """video/avi""",
        ".awf" to """application/vnd.adobe.workflow""",
        ".biz" to """text/xml""",
        ".bmp" to """application/x-bmp""",
        ".bot" to """application/x-bot""",
        ".c4t" to """application/x-c4t""",
        ".c90" to """application/x-c90""",
        ".cal" to """application/x-cals""",
        ".cat" to """application/vnd.ms-pki.seccat""",
        ".cdf" to """application/x-netcdf""",
        ".cdr" to """application/x-cdr""",
        ".cel" to """application/x-cel""",
        ".cer" to """application/x-x509-ca-cert""",
        ".cg4" to """application/x-g4""",
        ".cgm" to """application/x-cgm""",
        ".cit" to """application/x-cit""",
        ".class" to """java/*""",
        ".cml" to """text/xml""",
        ".cmp" to """application/x-cmp""",
        ".cmx" to """application/x-cmx""",
        ".cot" to """application/x-cot""",
        ".crl" to """application/pkix-crl""",
        ".crt" to """application/x-x509-ca-cert""",
        ".csi" to """application/x-csi""",
        ".css" to """text/css""",
        ".cut" to """application/x-cut""",
        ".dbf" to """application/x-dbf""",
        ".dbm" to """application/x-dbm""",
        ".dbx" to """application/x-dbx""",
        ".dcd" to """text/xml""",
        ".dcx" to """application/x-dcx""",
        ".der" to """application/x-x509-ca-cert""",
        ".dgn" to """application/x-dgn""",
        ".dib" to """application/x-dib""",
        ".dll" to """application/x-msdownload""",
        ".doc" to """application/msword""",
        ".dot" to """application/msword""",
        ".drw" to """application/x-drw""",
        ".dtd" to """text/xml""",
        ".dwg" to """application/x-dwg""",
        ".dxb" to """application/x-dxb""",
        ".dxf" to """application/x-dxf""",
        ".edn" to """application/vnd.adobe.edn""",
        ".emf" to """application/x-emf""",
        ".eml" to """message/rfc822""",
        ".ent" to """text/xml""",
        ".epi" to """application/x-epi""",
        ".etd" to """application/x-ebx""",
        ".exe" to """application/x-msdownload""",
        ".fax" to """image/fax""",
        ".fdf" to """application/vnd.fdf""",
        ".fif" to """application/fractals""",
        ".fo" to """text/xml""",
        ".frm" to """application/x-frm""",
        ".g4" to """application/x-g4""",
        ".gbr" to """application/x-gbr""",
        ".gif" to """image/gif""",
        ".gl2" to """application/x-gl2""",
        ".gp4" to """application/x-gp4""",
        ".hgl" to """application/x-hgl""",
        ".hmr" to """application/x-hmr""",
        ".hpg" to """application/x-hpgl""",
        ".hpl" to """application/x-hpl""",
        ".hqx" to """application/mac-binhex40""",
        ".hrf" to """application/x-hrf""",
        ".hta" to """application/hta""",
        ".htc" to """text/x-component""",
        ".htm" to """text/html""",
        ".html" to """text/html""",
        ".htt" to """text/webviewhtml""",
        ".htx" to """text/html""",
        ".icb" to """application/x-icb""",
        ".iff" to """application/x-iff""",
        ".ig4" to """application/x-g4""",
        ".igs" to """application/x-igs""",
        ".iii" to """application/x-iphone""",
        ".img" to """application/x-img""",
        ".ins" to """application/x-internet-signup""",
        ".isp" to """application/x-internet-signup""",
        ".IVF" to """video/x-ivf""",
        ".java" to """java/*""",
        ".jfif" to """image/jpeg""",
        ".jpeg" to """image/jpeg""",
        ".js" to """application/x-javascript""",
        ".jsp" to """text/html""",
        ".la1" to """audio/x-liquid-file""",
        ".lar" to """application/x-laplayer-reg""",
        ".latex" to """application/x-latex""",
        ".lavs" to """audio/x-liquid-secure""",
        ".lbm" to """application/x-lbm""",
        ".lmsff" to """audio/x-la-lms""",
        ".ls" to """application/x-javascript""",
        ".ltr" to """application/x-ltr""",
        ".m1v" to """video/x-mpeg""",
        ".m2v" to """video/x-mpeg""",
        ".m3u" to """audio/mpegurl""",
        ".m4e" to """video/mpeg4""",
        ".mac" to """application/x-mac""",
        ".man" to """application/x-troff-man""",
        ".math" to """text/xml""",
        ".mfp" to """application/x-shockwave-flash""",
        ".mht" to """message/rfc822""",
        ".mhtml" to """message/rfc822""",
        ".mi" to """application/x-mi""",
        ".mid" to """audio/mid""",
        ".midi" to """audio/mid""",
        ".mil" to """application/x-mil""",
        ".mml" to """text/xml""",
        ".mnd" to """audio/x-musicnet-download""",
        ".mns" to """audio/x-musicnet-stream""",
        ".mocha" to """application/x-javascript""",
        ".movie" to """video/x-sgi-movie""",
        ".mp1" to """audio/mp1""",
        ".mp2" to """audio/mp2""",
        ".mp2v" to """video/mpeg""",
        ".mp3" to """audio/mp3""",
        ".mp4" to """video/mpeg4""",
        ".mpa" to """video/x-mpg""",
        ".mpd" to """application/vnd.ms-project""",
        ".mpe" to """video/x-mpeg""",
        ".mpeg" to """video/mpg""",
        ".mpg" to """video/mpg""",
        ".mpga" to """audio/rn-mpeg""",
        ".mpp" to """application/vnd.ms-project""",
        ".mps" to """video/x-mpeg""",
        ".mpt" to """application/vnd.ms-project""",
        ".mpv" to """video/mpg""",
        ".mpv2" to """video/mpeg""",
        ".mpw" to """application/vnd.ms-project""",
        ".mpx" to """application/vnd.ms-project""",
        ".mtx" to """text/xml""",
        ".mxp" to """application/x-mmxp""",
        ".net" to """image/pnetvue""",
        ".nrf" to """application/x-nrf""",
        ".nws" to """message/rfc822""",
        ".odc" to """text/x-ms-odc""",
        ".out" to """application/x-out""",
        ".p10" to """application/pkcs10""",
        ".p12" to """application/x-pkcs12""",
        ".p7b" to """application/x-pkcs7-certificates""",
        ".p7c" to """application/pkcs7-mime""",
        ".p7m" to """application/pkcs7-mime""",
        ".p7r" to """application/x-pkcs7-certreqresp""",
        ".p7s" to """application/pkcs7-signature""",
        ".pc5" to """application/x-pc5""",
        ".pci" to """application/x-pci""",
        ".pcl" to """application/x-pcl""",
        ".pcx" to """application/x-pcx""",
        ".pdx" to """application/vnd.adobe.pdx""",
        ".pfx" to """application/x-pkcs12""",
        ".pgl" to """application/x-pgl""",
        ".pic" to """application/x-pic""",
        ".pko" to """application/vnd.ms-pki.pko""",
        ".pl" to """application/x-perl""",
        ".plg" to """text/html""",
        ".pls" to """audio/scpls""",
        ".plt" to """application/x-plt""",
        ".pot" to """application/vnd.ms-powerpoint""",
        ".ppa" to """application/vnd.ms-powerpoint""",
        ".ppm" to """application/x-ppm""",
        ".pps" to """application/vnd.ms-powerpoint""",
        ".pr" to """application/x-pr""",
        ".prf" to """application/pics-rules""",
        ".prn" to """application/x-prn""",
        ".prt" to """application/x-prt""",
        ".ptn" to """application/x-ptn""",
        ".pwz" to """application/vnd.ms-powerpoint""",
        ".r3t" to """text/vnd.rn-realtext3d""",
        ".ra" to """audio/vnd.rn-realaudio""",
        ".ram" to """audio/x-pn-realaudio""",
        ".ras" to """application/x-ras""",
        ".rat" to """application/rat-file""",
        ".rdf" to """text/xml""",
        ".rec" to """application/vnd.rn-recording""",
        ".red" to """application/x-red""",
        ".rgb" to """application/x-rgb""",
        ".rjs" to """application/vnd.rn-realsystem-rjs""",
        ".rjt" to """application/vnd.rn-realsystem-rjt""",
        ".rlc" to """application/x-rlc""",
        ".rle" to """application/x-rle""",
        ".rm" to """application/vnd.rn-realmedia""",
        ".rmf" to """application/vnd.adobe.rmf""",
        ".rmi" to """audio/mid""",
        ".rmj" to """application/vnd.rn-realsystem-rmj""",
        ".rmm" to """audio/x-pn-realaudio""",
        ".rmp" to """application/vnd.rn-rn_music_package""",
        ".rms" to """application/vnd.rn-realmedia-secure""",
        ".rmvb" to """application/vnd.rn-realmedia-vbr""",
        ".rmx" to """application/vnd.rn-realsystem-rmx""",
        ".rnx" to """application/vnd.rn-realplayer""",
        ".rp" to """image/vnd.rn-realpix""",
        ".rpm" to """audio/x-pn-realaudio-plugin""",
        ".rsml" to """application/vnd.rn-rsml""",
        ".rt" to """text/vnd.rn-realtext""",
        ".rv" to """video/vnd.rn-realvideo""",
        ".sam" to """application/x-sam""",
        ".sat" to """application/x-sat""",
        ".sdp" to """application/sdp""",
        ".sdw" to """application/x-sdw""",
        ".sit" to """application/x-stuffit""",
        ".slb" to """application/x-slb""",
        ".sld" to """application/x-sld""",
        ".slk" to """drawing/x-slk""",
        ".smi" to """application/smil""",
        ".smil" to """application/smil""",
        ".smk" to """application/x-smk""",
        ".snd" to """audio/basic""",
        ".sol" to """text/plain""",
        ".sor" to """text/plain""",
        ".spc" to """application/x-pkcs7-certificates""",
        ".spl" to """application/futuresplash""",
        ".spp" to """text/xml""",
        ".ssm" to """application/streamingmedia""",
        ".sst" to """application/vnd.ms-pki.certstore""",
        ".stl" to """application/vnd.ms-pki.stl""",
        ".stm" to """text/html""",
        ".sty" to """application/x-sty""",
        ".svg" to """text/xml""",
        ".swf" to """application/x-shockwave-flash""",
        ".tdf" to """application/x-tdf""",
        ".tg4" to """application/x-tg4""",
        ".tga" to """application/x-tga""",
        ".tiff" to """image/tiff""",
        ".tld" to """text/xml""",
        ".top" to """drawing/x-top""",
        ".torrent" to """application/x-bittorrent""",
        ".tsd" to """text/xml""",
        ".txt" to """text/plain""",
        ".uin" to """application/x-icq""",
        ".uls" to """text/iuls""",
        ".vcf" to """text/x-vcard""",
        ".vda" to """application/x-vda""",
        ".vdx" to """application/vnd.visio""",
        ".vml" to """text/xml""",
        ".vpg" to """application/x-vpeg005""",
        ".vss" to """application/vnd.visio""",
        ".vsw" to """application/vnd.visio""",
        ".vsx" to """application/vnd.visio""",
        ".vtx" to """application/vnd.visio""",
        ".vxml" to """text/xml""",
        ".wav" to """audio/wav""",
        ".wax" to """audio/x-ms-wax""",
        ".wb1" to """application/x-wb1""",
        ".wb2" to """application/x-wb2""",
        ".wb3" to """application/x-wb3""",
        ".wbmp" to """image/vnd.wap.wbmp""",
        ".wiz" to """application/msword""",
        ".wk3" to """application/x-wk3""",
        ".wk4" to """application/x-wk4""",
        ".wkq" to """application/x-wkq""",
        ".wks" to """application/x-wks""",
        ".wm" to """video/x-ms-wm""",
        ".wma" to """audio/x-ms-wma""",
        ".wmd" to """application/x-ms-wmd""",
        ".wmf" to """application/x-wmf""",
        ".wml" to """text/vnd.wap.wml""",
        ".wmv" to """video/x-ms-wmv""",
        ".wmx" to """video/x-ms-wmx""",
        ".wmz" to """application/x-ms-wmz""",
        ".wp6" to """application/x-wp6""",
        ".wpd" to """application/x-wpd""",
        ".wpg" to """application/x-wpg""",
        ".wpl" to """application/vnd.ms-wpl""",
        ".wq1" to """application/x-wq1""",
        ".wr1" to """application/x-wr1""",
        ".wri" to """application/x-wri""",
        ".wrk" to """application/x-wrk""",
        ".ws" to """application/x-ws""",
        ".ws2" to """application/x-ws""",
        ".wsc" to """text/scriptlet""",
        ".wsdl" to """text/xml""",
        ".wvx" to """video/x-ms-wvx""",
        ".xdp" to """application/vnd.adobe.xdp""",
        ".xdr" to """text/xml""",
        ".xfd" to """application/vnd.adobe.xfd""",
        ".xfdf" to """application/vnd.adobe.xfdf""",
        ".xhtml" to """text/html""",
        ".xlw" to """application/x-xlw""",
        ".xml" to """text/xml""",
        ".xpl" to """audio/scpls""",
        ".xq" to """text/xml""",
        ".xql" to """text/xml""",
        ".xquery" to """text/xml""",
        ".xsd" to """text/xml""",
        ".xsl" to """text/xml""",
        ".xslt" to """text/xml""",
        ".xwd" to """application/x-xwd""",
        ".x_b" to """application/x-x_b""",
        ".sis" to """application/vnd.symbian.install""",
        ".sisx" to """application/vnd.symbian.install""",
        ".x_t" to """application/x-x_t""",
        ".ipa" to """application/vnd.iphone""")
/**
 * Replaces urlMap with a new table, so endpoints built from IP reflect its value at this moment.
 * Key 17 is an absolute address that does not depend on IP. Keys 9 and 10 are absent, so urlMap[9]
 * returns null.
 */
fun initMpa() {
    urlMap = object : SparseArray<String>() {
        init {
            // Key 1 is the login endpoint that reset posts to.
            put(1, "$IP/login/login.do")
            put(2, "$IP/sys/login/getUserInfo.do")
            put(3, "$IP/sys/login/getVerifyCode.do")
            put(4, "$IP/sys/login/checkSmsCode.do")
            put(5, "$IP/sys/login/resetPassword.do")
            put(6, "$IP/sys/menu/addPersonalModule.do")
            put(7, "$IP/sys/menu/getAppMenu.do")
            put(8, "$IP/sys/message/getMessageList.do")
            put(11, "$IP/cms/getContentList.do")
            put(12, "$IP/hr/signin/getPostion.do")
            put(13, "$IP/hr/signin/signin.do")
            put(14, "$IP/hr/signin/getSignIn.do")
            put(15, "$IP/hr/getOrgDept.do")
            put(16, "$IP/hr/getPersonList3.do")
            put(17, "http://update.example/pub/sys/company/getUpdate.do")
            put(18, "$IP/hr/getPersonInfo.do")
            put(19, "$IP/user/upload/uploadAvatar.do")
            put(20, "$IP/zh/res/sysmanager/static/sysInfo/about.html?nativeHead=1")
            put(21, "$IP/zh/res/sysmanager/static/sysInfo/qrcode.html?nativeHead=1")
        }
    }
}

/**
 * Logs in again with the code and password kept in private preferences. When the server answers
 * with code 200, it enqueues retryCall with the default callback. It does nothing when the context
 * or either stored value is missing, and the retry is then dropped.
 */
fun reset(retryCall: Call) {

    val sharedPreferences = context_all?.getSharedPreferences("com.renrevia.jiangong", Context.MODE_PRIVATE) ?: return
    val code = sharedPreferences.getString("code", null)
    if (code == null) return
    val password = sharedPreferences.getString("password", null)
    if (password == null) return
    // Uses its own callback, so the login reply is not broadcast like ordinary responses.
    requestNetwork(urlMap[1], mapOf("code" to code, "password" to password), object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Handler(Looper.getMainLooper()).post { Toast.makeText(context_all, e.message, Toast.LENGTH_LONG).show() }
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                it.body?.run {
                    // Gson parses JSON numbers in a raw Map as Double, which is why the comparison
                    // is with 200.0 rather than 200.
                    Gson().fromJson(string(), Map::class.java)?.let { map ->
                        if (map["code"] == 200.0) retryCall.enqueue(callback)
                    }
                }
            }
        }
    })
}

/**
 * Returns true only when the package named below is installed and the first number in the system
 * property read by reflection is at least 8. A value whose first number is 8 gives true. A value
 * with no digits gives null, which compareValues ranks below 8, so the result is false. Any
 * exception, including a package that is not installed, yields false.
 */
fun isHuanWeiPush(): Boolean {
    try {
        val packageInfo = context_all?.packageManager?.getPackageInfo("com.huawei.hwid", 0)
        if (null != packageInfo) {
            // SystemProperties is a hidden class, so its get(String) method is reached through
            // reflection. The static call passes cls as its receiver, which is ignored for static
            // methods.
            val cls = Class.forName("android.os.SystemProperties")
            val invoker = cls.getDeclaredMethod("get", String::class.java)
            val version = invoker.invoke(cls, "ro.build.version.emui")
            // 按主版本号数值比较（EmotionUI_10 高于 8）
            val compareResult = compareValues(8, Regex("\\d+").find(version.toString())?.value?.toIntOrNull())
            return if (compareResult < 1) true else false
        } else {
            return false
        }
    } catch (e: Exception) {
        return false
    }

}

/**
 * Writes photo as JPEG at quality 80, overwriting file. An exception is logged and swallowed, and
 * the same file is returned either way, so callers cannot tell from the result whether writing
 * worked.
 */
fun saveImage(photo: Bitmap, file: File): File {
    try {
        BufferedOutputStream(FileOutputStream(file)).use { bos ->
            photo.compress(Bitmap.CompressFormat.JPEG, 80, bos)
            bos.flush()
        }
    } catch (e: Exception) {
        Log.e("Z", "头像写成文件异常：", e)
    }

    return file
}

/**
 * Downsamples the image in file to about the size of point and writes it back over the same file
 * as JPEG. Both point.x and point.y must be non-zero, or the divisions throw.
 */
fun compress(file: File, point: Point): File {
    val options = BitmapFactory.Options()
    // The first decode reads only the dimensions and allocates no pixels.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.path, options)
    val ws = options.outWidth / point.x
    val hs = options.outHeight / point.y
    options.inJustDecodeBounds = false
    // The larger ratio is used so that both sides fit. For example, 4000x3000 into 1000x1000 gives
    // ratios 4 and 3, a sample size of 4 and a 1000x750 bitmap. The decoder rounds sizes that are
    // not powers of two down, so 3 behaves like 2.
    options.inSampleSize = if (ws > hs) ws else hs
    // The second decode, with the bounds flag cleared, produces the scaled bitmap that saveImage
    // writes.
    val bitmap = BitmapFactory.decodeFile(file.path, options)
    return saveImage(bitmap, file)
}

/**
 * Launches an external viewer for fl, with a MIME type taken from the extension after its last
 * dot.
 */
fun openFile(fl: File) {
    lockScreen=false
    var type = mediaType[fl.name.substring(fl.name.lastIndexOf(".").coerceAtLeast(0)).toLowerCase(Locale.getDefault())]
    if (type == null) type = "*/*"
    val intent = Intent(Intent.ACTION_VIEW)
    // Starting an activity from a context that is not an Activity requires a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.setDataAndType(getUri(context_all, fl), type)
    intent.addCategory(Intent.CATEGORY_DEFAULT)
    // Lets the receiving app read the content URI that getUri returns.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context_all?.startActivity(intent)
}

/**
 * Returns the final dot and the 1 to 5 non-dot characters after it. For example, report.final.docx
 * gives .docx and a.tar.gz gives .gz. A name with no dot, or with a last segment longer than 5
 * characters, gives null. Any object is accepted and matched through toString, as is done with a
 * request URL.
 */
fun getExtension(filename: Any): String? {
    val matcher = Pattern.compile(".*(\\.[^.]{1,5})$").matcher(filename.toString())
    if (matcher.matches()) return (matcher.group(1))
    return null
}

/**
 * Builds a request and enqueues it on the shared client. A null or empty dataMap sends a GET. File
 * values make a multipart POST with one part per file. Other values, converted with toString, go
 * into a url-encoded form POST. An empty url returns without ever calling callBack.
 */
fun requestNetwork(url: String, dataMap: Map<String, Any>?, callBack: Callback = callback) {
    if (url == "") return
    val request = Request.Builder().addHeader("User-Agent", UserAgent)
            .url(url)
    dataMap?.let {
        var mutipartbody: MultipartBody.Builder? = null
        var formbody: FormBody.Builder? = null
        it.forEach { (t, u) ->
            if (u is File) {
                if (mutipartbody == null) {
                    mutipartbody = MultipartBody.Builder()
                    mutipartbody!!.setType(MultipartBody.FORM)
                }
                // Removing the leading run of non-dot characters keeps everything from the first
                // dot. photo.jpg gives .jpg, and a.tar.gz gives .tar.gz, which is not in
                // mediaType. A name without a dot gives the empty key and octet-stream.
                mediaType["^[^.]+".toRegex().replace(u.name, "")].run {
                    // When no type is found, the part is sent with a null media type.
                    mutipartbody!!.addFormDataPart(t, u.name, u.asRequestBody(if (this != null) this.toMediaType() else null))
                }
            } else {
                if (formbody == null) formbody = FormBody.Builder()
                formbody!!.add(t, u.toString())
            }
        }
        if (mutipartbody != null) {
            // 有文件时，文本字段随文件放入同一个 multipart 请求体
            formbody?.build()?.let { form -> for (i in 0 until form.size) mutipartbody!!.addFormDataPart(form.name(i), form.value(i)) }
            request.post(mutipartbody!!.build())
        }
        // A form body is used only when no file was present.
        if (formbody != null && mutipartbody == null) request.post(formbody!!.build())
    }
    // Runs asynchronously, and the result reaches callBack on an OkHttp thread.
    okhttp.newCall(request.build()).enqueue(callBack)
}

fun getUri(context: Context?, file: File?): Uri? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(context!!, "com.renrevia.jiangong.fileprovider", file!!) else Uri.fromFile(file)
}

/**
 * Returns a directory, or a file inside it, preferring app-specific external storage. It falls
 * back to internal filesDir when getExternalFilesDir returns null, as it does when external
 * storage is unavailable. A null filename returns the directory itself, and the file is not
 * created.
 */
fun getCacheFile(parentfile: String, filename: String?): File {
    var file: File? = context_all?.getExternalFilesDir(parentfile)
    if (file != null) {
        // mkdir creates only one directory level, unlike mkdirs.
        if (!file.exists()) file.mkdir()
        if (filename != null) file = File(file, filename)
    } else {
        file = File(context_all?.filesDir, parentfile)
        if (!file.exists()) file.mkdir()
        if (filename != null) file = File(file, filename)
    }
    return file
}

/**
 * A relative path gets IP prefixed, so /img/a.png becomes IP followed by /img/a.png. Anything
 * starting with http, which covers https, is returned as it is. Null or empty gives an empty
 * string, which requestNetwork ignores.
 */
fun getUrlString(str: String?): String {
    if (str != null && str != "") {
        if (!str.startsWith("http")) return IP + str
        return str
    }
    return ""
}

/**
 * The literal text null also counts as empty, as produced when a null value is turned into a
 * string.
 */
fun strIsNull(str: Any?): Boolean {
    return (str == null || str == "null" || str == "")
}

fun getDataBase(): DataBase {
    // The name joins companyName and the current user_id with a colon, so demo and 42 give demo:42
    // and each company and user gets separate data. A missing user_id puts the text null into the
    // name.
    return DataBase(context_all, "$companyName:${userInfo["user_id"]}")
}

// 属性写法（多处以 dataBase 读取），同 getDataBase()：每次新建，用完关闭
@get:JvmName("dataBase")
val dataBase: DataBase get() = getDataBase()

/**
 * Returns the palette array itself, not a copy, so writes to it change the colors that textBitmap
 * uses.
 */
fun getColors(): IntArray {
    return colors
}

/**
 * Draws a filled circle of the given diameter and centres the first character of text on it in
 * white. The circle color depends only on the text's hash code, so the same text always gets the
 * same color. text must not be empty, because the first character is always measured.
 */
fun textBitmap(text: String, diameter: Int): Bitmap {
    val rect = Rect()
    val bitmap: Bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
    val canvas = Canvas(bitmap);
    val paint = Paint();
    paint.isAntiAlias = true
    paint.color = colors[abs(text.hashCode()) % colors.size]
    canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint)
    paint.color = Color.WHITE
    // The text size comes from a resource dimension when a context is available; otherwise Paint's
    // default size stays.
    context_all?.run { resources?.run { paint.textSize = this.getDimension(R.dimen.sp25) } }
    paint.getTextBounds(text, 0, 1, rect);//文字处理
    // Centres the glyph bounds, then adds the bound height to turn the top edge into a baseline,
    // and lifts the text by 5 px.
    canvas.drawText(text, 0, 1, (diameter - rect.width()) / 2f, ((diameter - rect.height()) / 2 + rect.height()).toFloat() - 5f, paint)
    return bitmap
}

/**
 * Deletes a single file, or, for a directory, every file and subdirectory inside it recursively.
 * The directory passed in is kept, so this empties a folder without removing it.
 */
fun deleteFile(files: File) {
    if (files.isDirectory) {
        val fl = files.listFiles()
        if (fl != null)
            for (f in fl) {
                // Subdirectories are emptied first because File.delete fails on a directory that
                // is not empty.
                if (f.isDirectory) deleteFile(f)
                f.delete()
            }
    } else {
        files.delete()
    }
}

/**
 * Sums the lengths of all files under a directory recursively. For a plain file, or a directory
 * that cannot be listed, listFiles returns null and the result is 0.
 */
fun getFileSize(f: File): Long {
    var size: Long = 0
    val flist = f.listFiles()
    if (flist != null)
        for (file in flist) {
            size += if (file.isDirectory) {
                getFileSize(file)
            } else {
                file.length()
            }
        }
    return size
}

/**
 * Uses binary units with two decimals, so 1023 gives 1023B and 1536 gives 1.50KB. String.format
 * uses the default locale, so the decimal separator can be a comma.
 */
fun formetFileSize(fileS: Long): String {//转换文件大小
    return when {
        fileS < 1024 -> fileS.toString() + "B"
        fileS < 1048576 -> String.format("%.2fKB", fileS.toFloat() / 1024)
        fileS < 1073741824 -> String.format("%.2fMB", fileS.toFloat() / 1048576)
        else -> String.format("%.2fGB", fileS.toFloat() / 1073741824)
    }
}
