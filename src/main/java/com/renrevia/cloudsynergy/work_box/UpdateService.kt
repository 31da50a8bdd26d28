/*
 * Downloads an update APK from the URL in the "apkPath" intent extra, then opens the system
 * installer for it. onHandleIntent passes the URL to downloadApp. downloadApp queues a
 * DownloadManager request and registers a ContentObserver on the downloads provider. On each
 * change, the observer reads this one download by its id and broadcasts an "UpdateProgress" intent
 * with byte counts. The observer unregisters itself when the download succeeds, fails or its row
 * is gone, and on success it calls installApk.
 */
package com.renrevia.cloudsynergy.work_box

import android.app.DownloadManager
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import com.renrevia.cloudsynergy.R

class UpdateService : IntentService("UpdateService") {
    override fun onHandleIntent(intent: Intent?) {
        intent?.getStringExtra("apkPath")?.let { url ->
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).let { downloadManager ->
                downloadApp(downloadManager, url) }
        }
    }
    private fun downloadApp(downloadManager: DownloadManager, url: String) {
        val downloadId = downloadManager.enqueue(DownloadManager.Request(Uri.parse(url))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setMimeType("application/vnd.android.package-archive")
            .setTitle(resources.getString(R.string.app_name))
            .setDescription("新版本下载中")
            .setDestinationUri(Uri.fromFile(getCacheFile("accessory", "temp.apk")))
            .setVisibleInDownloadsUi(true))
        // The query is built once and reused on every notification, so only this download's row is
        // read.
        val query = DownloadManager.Query().setFilterById(downloadId)
        // Notifications for descendants are on, so a change to any download fires onChange, and
        // the id filter narrows the query to this one.
        contentResolver.registerContentObserver(
            Uri.parse("content://downloads"), true,
            object : ContentObserver(null) {
                val intent = Intent("UpdateProgress")
                override fun onChange(selfChange: Boolean) {
                    // These defaults are sent only on success, where fileSize is raised to 1, so
                    // the broadcast carries loadTo 1 and fileSize 1, a complete ratio, instead of
                    // byte counts.
                    var loadTo = 1L
                    var fileSize = 0L
                    downloadManager.query(query).use { cursor ->
                        if (cursor.moveToFirst()) {
                            val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL){
                                installApk(downloadManager.getUriForDownloadedFile(downloadId))
                                contentResolver.unregisterContentObserver(this)
                                ++fileSize
                            }else{
                                loadTo = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                // 下载失败也结束观察
                                if (downloadStatus == DownloadManager.STATUS_FAILED) contentResolver.unregisterContentObserver(this)
                            }
                            // The same intent object is reused, and each broadcast overwrites both
                            // extras.
                            intent.putExtra("loadTo", loadTo)
                            intent.putExtra("fileSize", fileSize)
                            sendBroadcast(intent)
                        } else contentResolver.unregisterContentObserver(this)// 下载已取消（记录已删除）
                    }
                }})
    }
    private fun installApk(apkUri: Uri) {
        Intent(Intent.ACTION_INSTALL_PACKAGE).let { intent ->
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // From N on, the installer is given read permission on the URI; NEW_TASK is set in
            // both branches because a service, not an activity, starts the installer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            startActivity(intent)
        }
    }
}
