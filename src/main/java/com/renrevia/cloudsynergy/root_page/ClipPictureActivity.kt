/*
 * Shows the picture named by the uri string extra and lets the user drag a square crop frame over
 * it. onCreate decodes a reduced copy and hosts a ClipView in the layout's container; if decoding
 * fails, it shows a toast and finishes. The OK button takes the cropped bitmap from the view,
 * passes it to saveImage with a cache file named by the current time in milliseconds, and returns
 * that file's path. ClipView keeps the fitted image rect, the frame and the scale between them,
 * which clip uses to map the frame back to bitmap pixels.
 */
package com.renrevia.cloudsynergy.root_page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.work_box.getCacheFile
import com.renrevia.cloudsynergy.work_box.saveImage

/**
 * 头像裁剪：显示 "imageUri" 的图片，拖动方框选取正方形区域，确定后存为 jpg，
 * 以 RESULT_OK 和 "imagePath" 返回；取消或返回键为 RESULT_CANCELED。
 */
class ClipPictureActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception while parsing the extra or reading the stream leaves bitmap null, which is
        // handled below like a failed decode.
        val bitmap = try {
            decode(Uri.parse(intent.getStringExtra("imageUri")))
        } catch (e: Exception) {
            null
        }
        if (bitmap == null) {
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        setContentView(R.layout.activity_clip_picture)
        val clipView = ClipView(this, bitmap)
        findViewById<FrameLayout>(R.id.clip_container).addView(clipView)
        findViewById<View>(R.id.clip_cancel).setOnClickListener { finish() }
        findViewById<View>(R.id.clip_ok).setOnClickListener {
            val file = saveImage(clipView.clip(), getCacheFile("image", System.currentTimeMillis().toString() + ".jpg"))
            setResult(RESULT_OK, Intent().putExtra("imagePath", file.path))
            finish()
        }
    }

    // 按不超过 1024 像素的边长缩小读入，避免相机原图占用过多内存
    private fun decode(uri: Uri): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // The first pass only reads the size into options; a second stream is opened below because
        // this one has been consumed and closed.
        contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        // Example: 4096 x 3072 gives a sample size of 4 and a 1024 x 768 bitmap; a longest side
        // below 2048 gives 1 and the full size.
        options.inSampleSize = maxOf(1, maxOf(options.outWidth, options.outHeight) / 1024)
        options.inJustDecodeBounds = false
        return contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
    }

    /**
     * 图片按比例居中显示，上面一个可拖动的正方形选框（边长为图片短边的 4/5）
     */
    @SuppressLint("ViewConstructor")
    class ClipView(context: Context, val bitmap: Bitmap) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val image = RectF() // 图片显示区域
        private val frame = RectF() // 选框
        private var scale = 1f
        private var lastX = 0f
        private var lastY = 0f

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            // Fits the whole bitmap inside the view. Example: a 1080 x 1600 view and a 2000 x 1500
            // bitmap give scale = min(0.54, 1.07) = 0.54, an image of 1080 x 810 starting at y
            // 395, and a frame side of 648.
            scale = minOf(w.toFloat() / bitmap.width, h.toFloat() / bitmap.height)
            val iw = bitmap.width * scale
            val ih = bitmap.height * scale
            image.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2)
            val side = minOf(iw, ih) * 4 / 5
            frame.set(image.centerX() - side / 2, image.centerY() - side / 2, image.centerX() + side / 2, image.centerY() + side / 2)
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawBitmap(bitmap, null, image, paint)
            // 选框外变暗
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(0x99, 0, 0, 0)
            // The top and bottom strips span the image width and the side strips only the frame's
            // height, so the four never overlap and the dimming stays even.
            canvas.drawRect(image.left, image.top, image.right, frame.top, paint)
            canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, paint)
            canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, paint)
            canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            paint.color = Color.WHITE
            canvas.drawRect(frame, paint)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_MOVE) {
                // 拖动选框，不超出图片
                val dx = (event.x - lastX).coerceIn(image.left - frame.left, image.right - frame.right)
                val dy = (event.y - lastY).coerceIn(image.top - frame.top, image.bottom - frame.bottom)
                frame.offset(dx, dy)
                invalidate()
            }
            // Updated on every event, including the press, so the first move is measured from
            // where the finger came down; dragging anywhere on the view moves the frame.
            lastX = event.x
            lastY = event.y
            return true
        }

        // 选框对应的原图区域
        fun clip(): Bitmap {
            // Dividing view offsets by scale gives bitmap pixels: in the example above, a frame at
            // x 216 maps to 400 and its 648 side to 1200. The clamps keep the square inside the
            // bitmap and at least 1 pixel wide.
            val x = ((frame.left - image.left) / scale).toInt().coerceIn(0, bitmap.width - 1)
            val y = ((frame.top - image.top) / scale).toInt().coerceIn(0, bitmap.height - 1)
            val side = minOf((frame.width() / scale).toInt(), bitmap.width - x, bitmap.height - y).coerceAtLeast(1)
            return Bitmap.createBitmap(bitmap, x, y, side, side)
        }
    }
}
