/*
 * Robolectric tests that drive WebActivity through the page's APP bridge and check what the app
 * does in response: the downloads it makes, the viewers it opens, the uploads it sends and the
 * callbacks it gives back to the page, as well as the image browser and the multipart upload
 * helper. Each bridge command runs on a separate HandlerThread, not on the main thread. The test
 * then reads the outcome from three places: the activities the shadow application records as
 * started, the latest toast or dialog, and the shadow WebView's last loaded URL, which is where
 * `javascript:` callbacks appear. Each test calls Host.login or Host.start before it opens any
 * screen.
 */
package com.renrevia.cloudsynergy

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import com.renrevia.cloudsynergy.Host.click
import com.renrevia.cloudsynergy.Host.main
import com.renrevia.cloudsynergy.Host.waitFor
import com.renrevia.cloudsynergy.ZoomView.PhotoView
import com.renrevia.cloudsynergy.imageVPager.LoopViewPagerLayout
import com.renrevia.cloudsynergy.web_page.ImageBrowseActivity
import com.renrevia.cloudsynergy.web_page.WebActivity
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.work_box.getExtension
import com.renrevia.cloudsynergy.work_box.openFile
import com.renrevia.cloudsynergy.work_box.requestNetwork
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Started on first use and kept for the life of the test instance, so every cmd call on the
     * page runs on this one thread.
     */
    private val bridge by lazy { HandlerThread("JavaBridge").apply { start() } }

    private fun open(url: String) = Host.launch(Intent(app, WebActivity::class.java).putExtra("url", url)) as WebActivity

    private fun WebActivity.web() = findViewById<WebView>(R.id.web_view)

    /** The page's `APP.cmd(name, json)`: the WebView calls the registered object on its JavaBridge thread. */
    private fun WebActivity.cmd(name: String, json: String) {
        // getJavascriptInterface returns the object only as Any, so its cmd method is looked up by
        // reflection on the next line.
        val bridged = main { shadowOf(web()).getJavascriptInterface("APP") }
        // Wrapping the call in a FutureTask lets get() rethrow, wrapped in an ExecutionException,
        // any exception that cmd throws on the bridge thread.
        val call = FutureTask { bridged.javaClass.getMethod("cmd", String::class.java, String::class.java).invoke(bridged, name, json) }
        Handler(bridge.looper).post(call)
        // This fails with a TimeoutException if cmd has not returned within 10 s, for example when
        // it blocks waiting on the main thread.
        call.get(10, TimeUnit.SECONDS)
        // Work that cmd posted to the main thread, such as starting an activity or showing a
        // dialog, has run before the test goes on to check it.
        Host.instrumentation.waitForIdleSync()
    }

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each poll uses up one
     * recorded start. Starts that do not match are thrown away, and a matching start is handed
     * back only once.
     */
    private fun started(what: String, match: (Intent) -> Boolean): Intent {
        var intent: Intent? = null
        waitFor(what) { shadowOf(app).nextStartedActivity?.takeIf(match)?.also { intent = it } != null }
        // The `!!` holds once waitFor has returned, because it returns only after a poll has
        // stored a match.
        return intent!!
    }

    private fun WebActivity.loaded() = main { shadowOf(web()).lastLoadedUrl }

    /**
     * Produces the bytes of a real 64x48 JPEG, which the upload tests use as the camera photo, the
     * gallery picture and the uploaded file.
     */
    private fun jpeg() = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    @Test
    fun aPageAndItsBridge() {
        Host.login()
        val page = open("/app/files.html?nativeHead=1")
        assertEquals("http://oa.example/app/files.html?nativeHead=1", page.loaded())
        assertEquals(View.VISIBLE, main { page.findViewById<View>(R.id.head_view).visibility })

        // downloads land in accessory/ and open in a viewer of their type
        for ((name, url, type) in listOf(
            Triple("openFile", "/files/meeting-notice.txt", "text/plain"),
            Triple("openPdf", "/files/employee-handbook.pdf", "application/pdf"),
            Triple("downloadApp", "http://update.example/pub/app/download.do?file=cloudsynergy-1.0.250601001.apk", "application/vnd.android.package-archive"))) {
            page.cmd(name, """{"url":"$url"}""")
            // The view intent is the second step of a download; matching it also means the file
            // has been written.
            val view = started("the viewer of $url") { it.action == Intent.ACTION_VIEW }
            assertEquals(type, view.type)
            // The viewer's URI is expected to name the cached file in accessory/ by its last path
            // segment.
            val file = File(getCacheFile("accessory", null), view.data!!.lastPathSegment!!)
            // The expected suffix is whatever follows the last dot of the address, so the .apk
            // link, whose path ends in download.do, must still give a name ending in "apk".
            assertTrue(file.name, file.name.endsWith(url.substringAfterLast('.')))
            // the server's file (the package's zip entry carries its time: the sizes are compared)
            assertEquals(URL(if (url.startsWith("/")) "http://oa.example$url" else url).readBytes().size.toLong(), file.length())
        }

        // pages keep to their own scheme: no plain-http content in an https page
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main { page.web().settings.mixedContentMode })
        // a download the server answers with an error status is not a file
        main { ShadowToast.reset() }
        // A path with no file behind it. Resetting the toasts beforehand means only this
        // download's error toast can match.
        page.cmd("openFile", """{"url":"/docs/missing.pdf"}""")
        waitFor("the failed download") { ShadowToast.getTextOfLatestToast()?.toString()?.startsWith("文件下载失败：404") == true }
        // Every earlier viewer intent was used up by started(), so a null here means the failed
        // download opened nothing.
        assertEquals(null, main { shadowOf(app).nextStartedActivity })

        val images = """{"srcs":["/img/news/t01.png"],"index":0}"""
        page.cmd("viewImg", images)
        // The image browser gets the page's JSON exactly as it was sent, with no parsing or
        // rebuilding.
        assertEquals(images, started("the image browser") { it.component?.className == ImageBrowseActivity::class.java.name }.getStringExtra("jsonStr"))

        page.cmd("HScreen", """{"url":"/app/page.html?id=12","NativeHead":"0"}""")
        // HScreen opens a second WebActivity rather than navigating the current page; NativeHead
        // "0" hides its head view.
        val wide = Host.follow(WebActivity::class.java)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wide.requestedOrientation)
        assertEquals(View.GONE, main { wide.findViewById<View>(R.id.head_view).visibility })
        assertEquals("http://oa.example/app/page.html?id=12", wide.loaded())

        // dialogClose goes back while the page can, then closes; close closes
        main { shadowOf(wide.web()).setCanGoBack(true) }
        wide.cmd("dialogClose", "{}")
        // With back history, dialogClose goes back exactly once and leaves the activity open.
        assertEquals(1, main { shadowOf(wide.web()).goBackInvocations })
        assertFalse(wide.isFinishing)
        main { shadowOf(wide.web()).setCanGoBack(false) }
        wide.cmd("dialogClose", "{}")
        assertTrue(wide.isFinishing)
        page.cmd("close", "{}")
        assertTrue(page.isFinishing)
    }

    @Test
    fun anUploadFromCameraOrGalleryAnswersThePage() {
        Host.login()
        // Granted in advance so the camera and gallery choices go straight to their intents.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val page = open("/app/files.html?nativeHead=1")
        // a download first: its loading dialog is shown again by the uploads, from the UI thread
        page.cmd("openFile", """{"url":"/files/meeting-notice.txt"}""")
        // Waits for the download to finish, so the loading dialog the uploads show again already
        // exists.
        started("the viewer") { it.action == Intent.ACTION_VIEW }
        fun upload(choice: Int, action: String, answer: (Intent) -> Intent): String {
            // The callback reaches the page as a new loaded URL, so the current one is kept to
            // detect the change.
            val before = page.loaded()
            page.cmd("upload", """{"url":"/file/upload.do","cb":"uploaded"}""")
            // The upload command shows a choice dialog; clicking photograph or map picks the
            // source.
            click(main { ShadowDialog.getLatestDialog().findViewById<View>(choice) })
            val asked = started(action) { it.action == action }
            // Delivers the camera or gallery result to the page's onActivityResult, as RESULT_OK
            // with the intent built by the caller.
            main { shadowOf(page).receiveResult(asked, Activity.RESULT_OK, answer(asked)) }
            waitFor("the page's callback") { shadowOf(page.web()).lastLoadedUrl != before }
            return page.loaded()
        }
        // the camera writes its photo to the uri it was given
        val shot = upload(R.id.photograph, MediaStore.ACTION_IMAGE_CAPTURE) { asked ->
            val target = page.tempFile!!
            // The output URI's path is image/<name of the temp file>.
            assertEquals(listOf("image", target.name), asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.pathSegments)
            target.writeBytes(jpeg())
            // A camera that wrote to EXTRA_OUTPUT returns no data, so the result intent is empty.
            Intent()
        }
        // The callback the page asked for is called with the server's JSON, e.g.
        // javascript:uploaded({"code":200,"data":"/upload/file/17-42.jpg"}).
        val answer = Regex("""javascript:uploaded\(\{"code":200,"data":"/upload/file/\d+-\d+\.jpg"\}\)""")
        assertTrue(shot, shot.matches(answer))
        // the gallery answers with the picked picture's uri
        val picked = upload(R.id.map, Intent.ACTION_PICK) { asked ->
            assertEquals("image/*", asked.type)
            val uri = Uri.parse("content://media/external/images/media/7")
            // The content resolver now serves the JPEG bytes for this media URI, standing in for
            // the gallery's picture.
            shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg()))
            Intent().setData(uri)
        }
        assertTrue(picked, picked.matches(answer))
        // the loading dialog came and went on the UI thread: the bridge still answers and nothing crashed
        page.cmd("close", "{}")
        // No exception log was written under accessory/, meaning no crash went through the app's
        // error logging.
        assertFalse(getCacheFile("accessory", "异常日志.txt").exists())
    }

    @Test
    fun theTypeOfADownloadComesFromItsExtension() {
        Host.start()
        assertEquals(listOf(".pdf", ".docx", ".gz", ".PDF", null),
            listOf("handbook.pdf", "report.2024.docx", "logs.tar.gz", "SCAN.PDF", "README").map { getExtension(it) })
        // For a URI the extension is taken from the file named in the query, not from the path's
        // ".do".
        assertEquals(".apk", getExtension(Uri.parse("http://update.example/pub/app/download.do?file=v2.apk")))
        // a download whose address and header give no extension is cached as <hash>null
        val types = listOf("a.PDF", "b.apk", "c.jpeg", "d.xls", "e.docx", "12345null").map {
            // The files need not exist; the viewer's type is chosen from the name alone.
            openFile(getCacheFile("accessory", it))
            started(it) { i -> i.action == Intent.ACTION_VIEW }.type
        }
        assertEquals(listOf("application/pdf", "application/vnd.android.package-archive", "image/jpeg", "application/msexcel", "*/*", "*/*"), types)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // saving decodes with ImageDecoder, which legacy graphics lack
    fun theImageBrowserLoopsZoomsAndSaves() {
        Host.start()
        val srcs = (1..3).map { "\"http://oa.example/img/news/t0$it.png\"" }
        val browser = Host.launch(Intent(app, ImageBrowseActivity::class.java)
            .putExtra("jsonStr", """{"srcs":$srcs,"index":0}""")) as ImageBrowseActivity
        val pager = main { (browser.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LoopViewPagerLayout).loopViewPager }
        // The page on screen is the child whose left edge equals the pager's scroll offset; its
        // PhotoView is the picture shown.
        fun current() = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }.findViewById<PhotoView>(R.id.photo_view)
        // The loop pager's currentItem is not the picture index; currentItem % 3 is. If the first
        // item were 300, then 299 % 3 = 2, the last picture.
        waitFor("the first picture") { pager.currentItem % 3 == 0 && current().drawable != null }
        // opened at the first picture, a swipe back reaches the last one
        val first = pager.currentItem
        main { pager.setCurrentItem(first - 1, true) }
        repeat(60) {   // frames: Robolectric does not draw, which runs the scroll
            ShadowSystemClock.advanceBy(Duration.ofMillis(16))
            // Sixty frames of 16 ms advance the clock by 960 ms, and each computeScroll steps the
            // smooth scroll.
            main { pager.computeScroll() }
        }
        waitFor("the last picture") { pager.currentItem == first - 1 && pager.currentItem % 3 == 2 && current().drawable != null }

        // a double tap zooms to twice the fitted size, another one back
        val photo = main { current() }
        fun scale() = main { FloatArray(9).also { photo.imageMatrix.getValues(it) }[Matrix.MSCALE_X] }
        fun doubleTap() = main {
            val t = SystemClock.uptimeMillis()
            // Two taps at (100, 100): the second DOWN comes 150 ms after the first. Each pair
            // carries its own downTime, t and t + 150.
            for ((dt, action) in listOf(0 to MotionEvent.ACTION_DOWN, 50 to MotionEvent.ACTION_UP, 150 to MotionEvent.ACTION_DOWN, 200 to MotionEvent.ACTION_UP))
                photo.dispatchTouchEvent(MotionEvent.obtain(t + if (dt < 150) 0 else 150, t + dt, action, 100f, 100f, 0))
        }
        val fitted = scale()
        doubleTap()
        // Zooming reads the X scale of the image matrix, e.g. 0.5 when fitted and 1.0 after the
        // tap.
        assertEquals(2 * fitted, scale(), 0.001f)
        doubleTap()
        assertEquals(fitted, scale(), 0.001f)

        // save: asked first, then in the app's image folder and the gallery
        click(main { (photo.parent as View).findViewById<View>(R.id.save) })
        // button2 is the confirming button of the dialog that asks before saving.
        click(main { ShadowDialog.getLatestDialog().findViewById<View>(R.id.button2) })
        waitFor("the saved toast") { ShadowToast.getTextOfLatestToast()?.toString() == "图片保存成功" }
        // The saved file is found through the media scan broadcast whose data is its path.
        val scan = main { shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE } }
        val saved = File(scan.data!!.path!!)
        assertEquals(getCacheFile("image", null), saved.parentFile)
        assertTrue(saved.length() > 0)

        // save before the picture has loaded: a failed save, no crash
        main { photo.setImageDrawable(null) }
        click(main { (photo.parent as View).findViewById<View>(R.id.save) })
        click(main { ShadowDialog.getLatestDialog().findViewById<View>(R.id.button2) })
        waitFor("the failed toast") { ShadowToast.getTextOfLatestToast()?.toString() == "图片保存失败" }
    }

    @Test
    fun aFileAndItsFieldsAreUploadedInOneBody() {
        Host.login()
        val file = getCacheFile("image", "photo.jpg").apply { writeBytes(jpeg()) }
        // OkHttp answers on its own thread; the future carries the result, or the IOException, to
        // the test thread.
        val reply = CompletableFuture<Pair<RequestBody?, String>>()
        // A File value becomes a file part named by its key; other values become plain form
        // fields.
        requestNetwork("http://oa.example/file/upload.do", mapOf("name" to "photo", "file" to file), object : Callback {
            override fun onFailure(call: Call, e: IOException) { reply.completeExceptionally(e) }
            // response.use closes the response once its body has been read.
            override fun onResponse(call: Call, response: Response) { reply.complete(call.request().body to response.use { it.body!!.string() }) }
        })
        val (body, answer) = reply.get(10, TimeUnit.SECONDS)
        assertTrue(answer, answer.matches(Regex("""\{"code":200,"data":"/upload/file/\d+-photo\.jpg"\}""")))
        // The map lists "name" first, yet the body holds the file part before the field.
        assertEquals(listOf("form-data; name=\"file\"; filename=\"photo.jpg\"", "form-data; name=\"name\""),
            (body as MultipartBody).parts.map { it.headers!!["Content-Disposition"] })
    }
}
