/*
 * Hosts a web page in a WebView and gives it a JavaScript bridge named "APP". Through the bridge
 * the page can view images, download files, take or pick a photo to upload, go back or close, and
 * reopen a URL in landscape. onCreate reads the URL and header flags from the intent, then
 * initWebView configures the WebView and loads the page. An upload starts at the bridge's "upload"
 * command, which stores uploadUrl and the callback name in method. It then passes through a camera
 * or gallery result in onActivityResult and reaches upload, which registers receiver for
 * broadcasts whose action equals uploadUrl. receiver calls the page's callback with the broadcast
 * data and unregisters itself.
 */
package com.renrevia.cloudsynergy.web_page

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.app.Dialog
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.HeadView
import com.renrevia.cloudsynergy.work_box.downloadCallback
import com.renrevia.cloudsynergy.work_box.compress
import com.renrevia.cloudsynergy.work_box.dialog
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.work_box.getUri
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.renrevia.cloudsynergy.work_box.lockScreen
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.saveImage

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_web.*

import java.io.File

class WebActivity : AppCompatActivity() {
    /**
     * Address taken from the "url" extra after getUrlString; onCreate and initWebView dereference
     * it with !!, so a null here throws.
     */
    var URL: String? = null
    /**
     * Set by the "upload" bridge command and used twice: as the request target in upload and as
     * the broadcast action that receiver listens for.
     */
    var uploadUrl: String? = null
    /**
     * Cache file created just before the camera or gallery is launched and read back in
     * onActivityResult.
     */
    var tempFile: File? = null
    var tempUri: Uri? = null
    /**
     * Name of the page's JavaScript function that receiver calls, taken from the "cb" field; a
     * missing field becomes the text "null" through toString.
     */
    var method: String? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        window.decorView.setBackgroundColor(resources.getColor(R.color.white))

        URL = getUrlString(intent.getStringExtra("url"))

        // The native header is shown only when the URL contains nativeHead=1 or the NativeHead
        // extra is true; any click on it acts like the back key.
        if(URL!!.contains("nativeHead=1") || intent.getBooleanExtra("NativeHead",false)){
            head_view.setListener(object :HeadView.OnClickListener{
                override fun onClick(index: Int) {
                    onBackPressed()
                }
            })
        }else{
            head_view.visibility=View.GONE
        }
        // The HScreen extra is set by the bridge's "HScreen" command, which opens a new instance
        // of this activity in landscape.
        if(intent.getBooleanExtra("HScreen",false)){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        initWebView()
    }

    override fun onResume() {
        web_view.resumeTimers();
        web_view.onResume();
        super.onResume()
    }

    override fun onPause() {
        // pauseTimers pauses JavaScript timers for every WebView in the process, not just this
        // one, so onResume must call resumeTimers to restart them.
        web_view.pauseTimers();
        web_view.onPause();
        super.onPause()
    }

    override fun onDestroy() {
        // 上传的回复未到就关闭时，接收器仍在注册中
        try { unregisterReceiver(receiver) } catch (e: IllegalArgumentException) { }
        web_view.stopLoading()
        web_view.clearHistory()
        web_view.removeAllViews()
        // destroy comes last, after loading is stopped and child views are removed; the WebView
        // must not be used after this call.
        web_view.destroy()

        super.onDestroy()
    }

    private fun initWebView() {
        web_view.settings.useWideViewPort = true
        web_view.settings.loadWithOverviewMode = true//支持使用缩略图方式加载
        // 用于设置webview放大
        web_view.settings.builtInZoomControls = true   //设置支持缩放
        // 隐藏webview缩放按钮
        web_view.settings.displayZoomControls = false
        web_view.settings.textZoom = 100//设置文本缩放比例 防止页面文字大小变化 固定为一百
        web_view.settings.cacheMode = WebSettings.LOAD_DEFAULT
        //开启DOM storage API 功能:
        web_view.settings.domStorageEnabled = true
        //开启database storage API功能:
        web_view.settings.databaseEnabled = true
        //开启Application Cache功能:
        web_view.settings.setAppCacheEnabled(true)
        //设置缓存地址:
        val cacheDirPath = getCacheFile("webcache",null).path

        web_view.settings.setAppCachePath(cacheDirPath)
        // With mixed content never allowed, an HTTPS page cannot load HTTP subresources.
        web_view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // JavaScript must be on for the page to reach the "APP" bridge.
        web_view.settings.javaScriptEnabled = true
        web_view.settings.defaultTextEncodingName = "utf-8"

        // 下载
        web_view.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            dialog?.start("文件加载中..")
            // The download listener ignores the user agent, disposition, MIME type and length, and
            // passes only the normalized URL to requestNetwork with downloadCallback.
            requestNetwork(getUrlString(url), null, downloadCallback)
        }
        // The page calls APP.cmd(name, json); every branch returns an empty string, and an unknown
        // name does nothing.
        web_view.addJavascriptInterface(object {
            @JavascriptInterface
            fun cmd(name:String,json:String): String {
                when(name){
                    "viewImg"->{
                        // The raw JSON text is passed on unparsed as the "jsonStr" extra.
                        startActivity(Intent(this@WebActivity,ImageBrowseActivity::class.java).apply { putExtra("jsonStr",json) })
                    }
                    // 桥接方法运行在WebView的桥接线程，加载框与网页操作须在UI线程
                    "openPdf","downloadApp","openFile"->runOnUiThread {

                        dialog?.start("请稍候，加载文件中...")
                        // If the JSON has no url field, the text "null" is what reaches
                        // getUrlString.
                        val map:Map<String,Any> = Gson().fromJson(json,Map::class.java) as Map<String,Any>
                        requestNetwork(getUrlString(map["url"].toString()),null, downloadCallback)

                    }
                    "upload" ->{
                        // When the JSON decodes to null, uploadUrl and method keep their values
                        // from any earlier upload.
                        val body:Map<String, Any?>? =Gson().fromJson(json,Map::class.java) as Map<String, Any>?
                        if(body!=null){
                            uploadUrl=getUrlString(body["url"].toString())
                            method = body["cb"].toString()
                        }
                        // Builds a bottom sheet with full-width layout, gravity at the bottom and
                        // the img_change animation, offering camera, gallery and cancel.
                        val dialog =Dialog(this@WebActivity,R.style.dialog_style)
                        layoutInflater.inflate(R.layout.image_change,dialog.findViewById(android.R.id.content),true)
                        dialog.getWindow()?.run {
                            setWindowAnimations(R.style.img_change)  //添加动画
                        }
                        dialog.getWindow()?.run {
                            getAttributes()?.run {
                                width = WindowManager.LayoutParams.MATCH_PARENT
                            }
                        }

                        dialog.getWindow()?.run {
                            getAttributes()?.run {
                                gravity= Gravity.BOTTOM
                            }
                        }
                        dialog.setCanceledOnTouchOutside(true)
                        dialog.show()
                        dialog.findViewById<TextView>(R.id.cancel_bt).setOnClickListener{
                            dialog.dismiss()
                        }
                        dialog.findViewById<TextView>(R.id.photograph).setOnClickListener{
                            // Without camera permission, the tap only asks for it; the camera
                            // opens on a later tap once permission is granted.
                            if (ContextCompat.checkSelfPermission(this@WebActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(this@WebActivity, arrayOf(Manifest.permission.CAMERA), 0)
                            } else {
                                lockScreen=false
                                // The name is the current time in milliseconds plus .jpg, so each
                                // capture gets a new file.
                                tempFile= getCacheFile("image",System.currentTimeMillis().toString() + ".jpg")
                                // 开启摄像头
                                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                // Passing the Uri as EXTRA_OUTPUT makes the camera write the full
                                // image into tempFile; request code 0 selects the camera branch in
                                // onActivityResult.
                                tempUri = getUri(this@WebActivity, tempFile)
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri)
                                startActivityForResult(intent, 0)
                                dialog.dismiss()
                            }

                        }
                        dialog.findViewById<TextView>(R.id.map).setOnClickListener{

                            // The gallery path needs both read and write storage permission,
                            // because the picked image is written back into tempFile.
                            if (ContextCompat.checkSelfPermission(this@WebActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(this@WebActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            ) {
                                ActivityCompat.requestPermissions(this@WebActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE), 0)
                            } else {
                                lockScreen=false
                                // The file is created before picking, because the result branch
                                // saves the decoded image into it.
                                tempFile= getCacheFile("image",System.currentTimeMillis().toString() + ".jpg")
                                // 从系统表库打开图片
                                val intent = Intent(Intent.ACTION_PICK)
                                intent.type = "image/*"
                                startActivityForResult(intent, 1)
                                dialog.dismiss()
                            }
                        }
                    }
                    "dialogClose"->runOnUiThread {
                        if (web_view.canGoBack()) {
                            web_view.goBack()
                        } else {
                            finish()
                        }

                    }
                    "close"->{
                        finish()
                    }
                    "HScreen"->{
                        // NativeHead is true only when the field is exactly the text "1"; for
                        // example, the number 1 decoded by Gson becomes 1.0 and gives false.
                        val body:Map<String, Any?>? =Gson().fromJson(json,Map::class.java) as Map<String, Any>?
                        if(body!=null){
                            startActivity(Intent(this@WebActivity,WebActivity::class.java).apply {
                                putExtra("NativeHead","1"==body["NativeHead"])
                                putExtra("HScreen",true)
                                putExtra("url",body["url"].toString())
                            })
                        }
                    }
                }
                return ""
            }

        }, "APP")
        // A default WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        web_view.setWebViewClient(object : WebViewClient() {})
        web_view.webChromeClient=object :WebChromeClient(){
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {

                return true
            }

            override fun onCloseWindow(window: WebView?) {
            }

            override fun onProgressChanged(webView: WebView?, newProgress: Int) {
            }

            override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {}

            override fun onReceivedTitle(view: WebView?, title: String) {
                // The page title becomes the text of the native header.
                head_view.centreString = title
            }

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult
            ): Boolean {
                // Returning false lets the WebView show its default alert; the override only logs.
                Log.e("Z","onJsAlertresult:"+result)
                return false
            }

            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult
            ): Boolean {
                Log.e("Z","onJsPromptresult:"+result)
                return false
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult
            ): Boolean {

                Log.e("Z","onJsConfirmresult:"+result)
                return false
            }


        }
        web_view.loadUrl(URL!!);

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, such as a cancelled camera or gallery, are ignored, so
        // nothing is uploaded.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Camera case: the photo in tempFile is compressed against the screen size held in
                // the Point, and the result is uploaded.
                0 -> upload(compress(tempFile!!, Point().apply { this@WebActivity.windowManager.defaultDisplay.getSize(this) }))
                1 ->{
                    // Gallery case: the picked image is decoded and written into tempFile with
                    // saveImage, then uploaded without going through compress.
                    val inputStream = contentResolver.openInputStream(data!!.data!!)!!
                    val bitmap: Bitmap =BitmapFactory.decodeStream(inputStream)
                    inputStream.close()
                    saveImage(bitmap,tempFile!!)
                    upload(tempFile)
                }
            }
        }
    }





    /**
     * A null file does nothing. The receiver is registered before the request is sent, so a
     * response that arrives quickly is not missed.
     */
    private fun upload(file: File?) {
        if(file!=null){
            val intentFilter = IntentFilter();
            intentFilter.addAction(uploadUrl);
            registerReceiver(receiver, intentFilter);
            dialog?.start("请稍候，上传文件中..")
            requestNetwork(uploadUrl!!, mapOf("file" to file))
        }
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == uploadUrl) {
                // The response data is placed into the script as raw JavaScript text; for example,
                // method onUp and data {"ok":1} give javascript:onUp({"ok":1}). The receiver then
                // unregisters itself, which is why onDestroy catches IllegalArgumentException.
                web_view.loadUrl("javascript:$method(${intent.getStringExtra("data")})")
                unregisterReceiver(this)
            }
        }
    }

    override fun onBackPressed() {
        // Back first walks the page history and leaves the activity only when there is nothing
        // left to go back to.
        if (web_view.canGoBack()) {
            web_view.goBack()
        } else {
            super.onBackPressed()
        }
    }

}
