/*
 * Hosts the signed-in main screen: one broadcast receiver takes each JSON reply and turns it into
 * rows of the local tables, fields of the shared userInfo map, dialogs or badge counts. The
 * receiver's filter lists the same strings that are passed to requestNetwork, and each when branch
 * parses the "data" extra of the action it matches. The login reply (urlMap[2]) stores the user
 * row and then sends the profile, app, message, news, version and organization requests. The
 * profile reply then asks for colleagues, and the message reply registers subscription URLs whose
 * replies feed the unread badge. After a table is rewritten, a named broadcast tells other screens
 * to reload, and the update dialog, the unread-count map and the launcher badge are shared between
 * the receiver, onClick and the lifecycle methods.
 */
package com.renrevia.cloudsynergy.root_page

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cn.jpush.android.api.JPushInterface

import com.renrevia.cloudsynergy.BuildConfig
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.custom_view.ZcVerticalView
import com.renrevia.cloudsynergy.login.LoginActivity
import com.renrevia.cloudsynergy.safety.GestureLockActivity
import com.renrevia.cloudsynergy.safety.SelectAppLockActivity
import com.renrevia.cloudsynergy.work_box.UpdateService
import com.renrevia.cloudsynergy.work_box.context_all
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.getUrlString
import com.renrevia.cloudsynergy.work_box.requestNetwork
import com.renrevia.cloudsynergy.work_box.urlMap
import com.renrevia.cloudsynergy.work_box.userInfo
import com.google.gson.Gson

/**
 * All network replies reach this activity only through the receiver registered in onCreate without
 * a handler, so onReceive runs on the main thread and can touch views and dialogs directly.
 */
class RootActivity : AppCompatActivity() {
    /**
     * Set only from the moment the update dialog is built for a newer version until it is
     * cancelled, when its cancel listener nulls it again; the UpdateProgress branch and onClick
     * act only while it is set.
     */
    var updateDialog: Dialog? = null

    /**
     * Latest unread count per subscription URL, keyed by broadcast action; a new reply for a URL
     * replaces its entry rather than adding to it, so repeated polls of one URL do not inflate the
     * total sent to the badge.
     */
    val contMap = HashMap<String, Double>()

    /**
     * One receiver serves every action: branches are picked by exact string match on the action,
     * checked top to bottom, and any action not listed falls through to the unread-count branch at
     * the end.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Replies are parsed into untyped maps, in which Gson turns every JSON number into a
        // Double; that is why each branch compares code with 200.0 and not 200.
        val gson = Gson()

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "rootBegNumber" -> {
                    (findViewById<ZcVerticalView>(R.id.zc)).refreshBegNumber(
                        intent.getIntExtra("index", 0),
                        intent.getIntExtra("value", 0)
                    )
                }
                "UpdateProgress" -> {
                    // The whole progress update is guarded, so a fileSize of 0 (division by zero)
                    // or a view missing from the dialog only drops this one broadcast.
                    try {
                        updateDialog?.let {
                            // Integer percent of bytes received: loadTo 512 of fileSize 2048 gives
                            // 51200 / 2048 = 25. Missing extras default to 1, which gives 100.
                            val percent =
                                ((intent.getLongExtra("loadTo", 1) * 100) / intent.getLongExtra(
                                    "fileSize",
                                    1
                                )).toInt()
                            // These views exist only after onClick has swapped the progress layout
                            // into the dialog; before that the lookup fails and the catch below
                            // drops the broadcast.
                            it.findViewById<TextView>(R.id.progress).text = "$percent%"
                            (it.findViewById<SeekBar>(R.id.content_view_progress)).progress = percent
                            // Integer division reaches exactly 100 only once loadTo has caught up
                            // with fileSize, so the dialog is cancelled when the full size has
                            // arrived.
                            if (100 == percent) {
                                updateDialog?.cancel()
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
                "backstage" -> {
                    // Copies the total the tab view currently holds onto the launcher icon.
                    setBadgeNum(findViewById<ZcVerticalView>(R.id.zc).allCont)
                }
                // Reply to the request sent from onCreate; every other startup request is sent
                // from inside this branch, so none of them goes out unless this reply carries code
                // 200.
                urlMap[2] -> {
                    gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            (it["data"] as Map<*, *>).let { dat ->
                                JPushInterface.setAlias(
                                    this@RootActivity,
                                    1,
                                    "${dat["code"]}"
                                )
                                // Set at once, though the whole userInfo map is replaced a few
                                // lines below by the row read back from the database.
                                userInfo["user_id"] = dat["code"]
                                // Upsert keyed by the server's code value: an existing row only
                                // gets mail and mobile refreshed, so settings kept locally, such
                                // as push_state, gesture and gesture_pw, survive a new login.
                                dataBase.let { db ->
                                    if (db.getData("select * from user_info where user_id=?", "${dat["code"]}") != null) {
                                        db.setData(
                                            "update user_info set mail=?,mobile=? where user_id=?",
                                            dat["email"], dat["mobile"], dat["code"]
                                        )
                                    } else {
                                        // First login for this user: push_state 0, fingerprint 1,
                                        // gesture 1, time 0 and an empty "[]" gesture password are
                                        // written, so a new user takes the first branch of the
                                        // flag check below.
                                        db.setData(
                                            "insert into user_info(user_id,mail,mobile,avatar,push_state,fingerprint,gesture,time,gesture_pw)values(?,?,?,?,?,?,?,?,?)",
                                            dat["code"],
                                            dat["email"],
                                            dat["mobile"],
                                            "",
                                            0,
                                            1,
                                            1,
                                            0,
                                            "[]"
                                        )
                                    }

                                    // The row is read back so userInfo carries the stored settings
                                    // the reply does not include; when this read yields nothing,
                                    // none of the follow-up requests below are sent.
                                    db.getData(
                                        "select * from user_info where user_id=?",
                                        "${dat["code"]}"
                                    )?.let { dt ->
                                        userInfo = HashMap(dt[0])
                                        // Each request below is answered through this same
                                        // receiver; the urlMap[18] reply goes on to request
                                        // colleagues, and the urlMap[8] reply starts the
                                        // subscription-count requests.
                                        requestNetwork(urlMap[18], null)
                                        requestNetwork(urlMap[7], null)
                                        requestNetwork(urlMap[8], null)
                                        // The three news requests share urlMap[11] and differ by a
                                        // query suffix that is also their broadcast action; the
                                        // replies fill the notice, news and picture_news tables,
                                        // with page sizes 10, 10 and 5.
                                        requestNetwork(
                                            "${urlMap[11]}?tzgg",
                                            mapOf<String, Any>(
                                                "type" to "tzgg",
                                                "pageSize" to "10",
                                                "pageIndex" to "1"
                                            )
                                        )
                                        requestNetwork(
                                            "${urlMap[11]}?gsxw",
                                            mapOf<String, Any>(
                                                "type" to "gsxw",
                                                "pageSize" to "10",
                                                "pageIndex" to "1"
                                            )
                                        )
                                        requestNetwork(
                                            "${urlMap[11]}?tpxw",
                                            mapOf<String, Any>(
                                                "type" to "tpxw",
                                                "pageSize" to "5",
                                                "pageIndex" to "1"
                                            )
                                        )
                                        // Version check for this platform; the urlMap[17] branch
                                        // opens the update dialog when the reply names a newer
                                        // version.
                                        requestNetwork(
                                            urlMap[17],
                                            mapOf<String, Any>("type" to "android")
                                        )
                                        // Organization tree, written to the organization table by
                                        // the urlMap[15] branch.
                                        requestNetwork(urlMap[15], null)
                                        // A push_state equal to 1 stops push; any other value,
                                        // including the 0 written for new users, resumes it.
                                        setPushState(userInfo["push_state"] == 1)
                                        // When both flags are nonzero the gesture-reset check
                                        // runs; if either equals 0, GestureLockActivity is started
                                        // instead.
                                        if (userInfo["gesture"] != 0 && userInfo["fingerprint"] != 0) {
                                            // A reset gesture password is cleared and the user is offered to set a new one
                                            if (userInfo["gesture_pw"] == "[888888]") {
                                                // The cleared password is stored before the dialog
                                                // opens, so the reset marker is not acted on again
                                                // at the next login whatever the user picks.
                                                dataBase.setData(
                                                    "update user_info set gesture_pw=? where user_id=?",
                                                    "[]",
                                                    userInfo["user_id"]
                                                )
                                                // Keeps the in-memory copy in step with the row just
                                                // updated.
                                                userInfo["gesture_pw"] = "[]"
                                                Dialog(context, R.style.dialog_style).let { di ->
                                                    layoutInflater.inflate(
                                                        R.layout.friend_dialog,
                                                        di.findViewById(android.R.id.content),
                                                        true
                                                    )
                                                    // Cancel and a touch outside only close the dialog
                                                    // and leave gesture_pw empty; the second button also
                                                    // opens SelectAppLockActivity.
                                                    di.setCanceledOnTouchOutside(true)
                                                    di.show()
                                                    di.findViewById<TextView>(R.id.hint_str).text =
                                                        "手势密码已经清除，是否前往重新设置？"
                                                    di.findViewById<Button>(R.id.button1).text = "取消"
                                                    di.findViewById<Button>(R.id.button2).text = "前往"
                                                    di.findViewById<Button>(R.id.button1)
                                                        .setOnClickListener { di.dismiss() }
                                                    di.findViewById<Button>(R.id.button2)
                                                        .setOnClickListener {
                                                            startActivity(
                                                                Intent(
                                                                    this@RootActivity,
                                                                    SelectAppLockActivity::class.java
                                                                )
                                                            )
                                                            di.dismiss()
                                                        }
                                                }
                                            }
                                        } else {
                                            // Reached when gesture or fingerprint equals 0.
                                            startActivity(
                                                Intent(
                                                    this@RootActivity,
                                                    GestureLockActivity::class.java
                                                )
                                            )
                                        }
                                    }
                                    // Closed after the upsert, the read-back and the requests;
                                    // every branch in this receiver closes dataBase when it is
                                    // done with it.
                                    db.close()
                                }
                            }
                        } else {
                            // Any code other than 200 shows the server's msg text; if msg is
                            // absent, the toast reads "null".
                            Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                // Profile reply: each field is stored through a string template, so a missing or
                // JSON-null value becomes the text "null" and not a Kotlin null.
                urlMap[18] -> {
                    gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            (it["data"] as Map<*, *>).let { it1 ->
                                userInfo["pkDept"] = "${it1["pkDept"]}"
                                userInfo["deptName"] = "${it1["deptName"]}"
                                userInfo["pkOrg"] = "${it1["pkOrg"]}"
                                userInfo["orgName"] = "${it1["orgName"]}"
                                userInfo["pkPost"] = "${it1["pkPost"]}"
                                userInfo["postName"] = "${it1["postName"]}"
                                // The avatar goes through getUrlString before it is stored, both
                                // in userInfo and in the user_info row below.
                                userInfo["avatar"] = getUrlString("${it1["avatar"]}")
                                userInfo["sex"] = "${it1["sex"]}"
                                userInfo["name"] = "${it1["name"]}"

                                // Asks for up to 200 colleagues of the user's organization; pkOrg
                                // was set just above, so the !! holds, though the value may be the
                                // text "null".
                                requestNetwork(
                                    urlMap[16],
                                    mapOf<String, Any>(
                                        "orgId" to userInfo["pkOrg"]!!,
                                        "pageSize" to 200
                                    )
                                )

                                // Writes the profile fields to the row of the current user_id
                                // after the colleague request has been sent.
                                dataBase.let { db ->
                                    db.setData(
                                        "update user_info set name=?,sex=?,postName=?,pkPost=?,orgName=?,pkOrg=?,deptName=?,pkDept=?,avatar=? where user_id=?",
                                        userInfo["name"],
                                        userInfo["sex"],
                                        userInfo["postName"],
                                        userInfo["pkPost"],
                                        userInfo["orgName"],
                                        userInfo["pkOrg"],
                                        userInfo["deptName"],
                                        userInfo["pkDept"],
                                        userInfo["avatar"],
                                        userInfo["user_id"]
                                    )

                                    db.close()
                                }
                            }
                        } else {
                            Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                // Colleague list, from either the organization request or its search variant; rows
                // are upserted by id inside one transaction, and rows missing from this reply are
                // left as they are.
                urlMap[16], "${urlMap[16]}?search" -> {
                    gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            dataBase.let { db ->
                                try {
                                    // Begun before any read or write; if an exception skips
                                    // setTransactionSuccessful, endTransaction in the finally
                                    // block ends the batch without committing it.
                                    db.writableDatabase.beginTransaction()
                                    (it["data"] as Map<*, *>)["rows"].let {
                                        (it as List<Map<*, *>>).forEach { item ->
                                            if (db.getData(
                                                    "select * from department where id=?",
                                                    "${item["id"]}"
                                                ) != null
                                            ) {
                                                // Existing id: every column named here is
                                                // overwritten from the reply.
                                                db.setData(
                                                    "update department set avatar=?,sex=?,email=?,pkOrg=?,orgName=?,pkDept=?,deptName=?,pkPost=?,postName=?,pkJob=?,jobname=?,idcard=?,marital=?,indutydate=?,ismainjob=?,mobile=?,name=? where id=?",
                                                    item["avatar"],
                                                    item["sex"],
                                                    item["email"],
                                                    item["pkOrg"],
                                                    item["orgName"],
                                                    item["pkDept"],
                                                    item["deptName"],
                                                    item["pkPost"],
                                                    item["postName"],
                                                    item["pkJob"],
                                                    item["jobname"],
                                                    item["idcard"],
                                                    item["marital"],
                                                    item["indutydate"],
                                                    item["ismainjob"],
                                                    item["mobile"],
                                                    item["name"],
                                                    item["id"]
                                                )
                                            } else {
                                                // New id: inserted with the same fields, the id
                                                // going third to match the column list.
                                                db.setData(
                                                    "insert into department(avatar,sex,id,email,pkOrg,orgName,pkDept,deptName,pkPost,postName,pkJob,jobname,idcard,marital,indutydate,ismainjob,mobile,name)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                                                    item["avatar"],
                                                    item["sex"],
                                                    item["id"],
                                                    item["email"],
                                                    item["pkOrg"],
                                                    item["orgName"],
                                                    item["pkDept"],
                                                    item["deptName"],
                                                    item["pkPost"],
                                                    item["postName"],
                                                    item["pkJob"],
                                                    item["jobname"],
                                                    item["idcard"],
                                                    item["marital"],
                                                    item["indutydate"],
                                                    item["ismainjob"],
                                                    item["mobile"],
                                                    item["name"]
                                                )
                                            }
                                        }
                                    }
                                    // Reached only when every row was written without an
                                    // exception.
                                    db.writableDatabase.setTransactionSuccessful()
                                } catch (e: Exception) {
                                    Log.e("Z", "写入单位同事：", e)
                                } finally {
                                    db.writableDatabase.endTransaction()
                                    db.close()
                                }
                                // Sent after the finally block, so listeners reload whether or not
                                // the write went through.
                                context_all?.sendBroadcast(Intent("PersonList"))
                            }
                        } else {
                            Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                // Organization tree: the table is cleared and refilled inside one transaction, and
                // "OrgDept" is broadcast afterwards either way.
                urlMap[15] -> {
                    gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            dataBase.let { db ->
                                try {
                                    db.writableDatabase.beginTransaction()

                                    // Replace, not merge: after this, the table holds only the
                                    // rows of this reply, and a null or "null" pid is stored as an
                                    // empty string through getEmptyPid.
                                    db.deleteAll("organization")
                                    (it["data"] as List<Map<*, *>>).forEach { item ->
                                        db.setData(
                                            "insert into organization(id,type,pid,text)values(?,?,?,?)",
                                            item["id"],
                                            item["type"],
                                            getEmptyPid(item["pid"]),
                                            item["text"]
                                        )
                                    }
                                    db.writableDatabase.setTransactionSuccessful()
                                } catch (e: Exception) {
                                    Log.e("Z", "写入组织部门：", e)
                                } finally {
                                    db.writableDatabase.endTransaction()
                                    db.close()
                                }
                            }
                            // Outside the try, so it is sent even when the write failed.
                            context_all?.sendBroadcast(Intent("OrgDept"))
                        } else {
                            Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                urlMap[17] -> {
                    gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            (it["data"] as Map<*, *>).let { dat ->
                                // Offer an update when the server reports a newer version
                                if ((BuildConfig.VERSION_NAME < "${dat["versionno"]}")) {
                                    // The check above compares two strings character by character,
                                    // so "1.2.0" < "1.3.0" is true. A new Dialog is created for
                                    // each such reply and kept in updateDialog, where onClick and
                                    // the progress broadcasts reach it.
                                    updateDialog = Dialog(context, R.style.dialog_style)
                                    updateDialog?.let { t ->
                                        layoutInflater.inflate(
                                            R.layout.dialog_load_apk,
                                            t.findViewById(android.R.id.content),
                                            true
                                        )
                                        t.setCanceledOnTouchOutside(true)
                                        t.show()
                                        t.findViewById<TextView>(R.id.versions_code).text =
                                            "${dat["versionno"]}"
                                        // The download URL travels as the tag of the yes_up view,
                                        // and onClick reads it back from there.
                                        t.findViewById<TextView>(R.id.yes_up).tag =
                                            dat["versionurl"]
                                        // Lets long release notes scroll inside the TextView.
                                        t.findViewById<TextView>(R.id.explain).movementMethod =
                                            ScrollingMovementMethod.getInstance()
                                        t.findViewById<TextView>(R.id.explain).text =
                                            "${dat["releasenote"]}"

                                        // Clearing updateDialog here makes later "UpdateProgress" broadcasts
                                        // do nothing. Cancelling from the no_up button or at 100%
                                        // also ends up here.
                                        t.setOnCancelListener { updateDialog = null }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                // App list: app_info is rebuilt from the "all" list, while "commonly" only
                // supplies the flag and the sort.
                urlMap[7] -> {
                    gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            (it["data"] as Map<*, *>)["commonly"].let { comm ->
                                val com = comm as ArrayList<Map<*, *>>
                                (it["data"] as Map<*, *>)["all"].let { a ->
                                    (a as List<Map<*, *>>).let { ap ->
                                        dataBase.let { db ->
                                            try {
                                                db.writableDatabase.beginTransaction()

                                                // Cleared inside the transaction, so the clear and
                                                // the refill end together in the finally block.
                                                db.deleteAll("app_info")
                                                // Example: commonly = [{id 5, sort 2}] gives app 5 a
                                                // sort of 2.0 and Commonly 1, and app 6 a sort of
                                                // 0.0 and Commonly 0.
                                                ap.forEach { m ->
                                                    // Apps in the "commonly" list keep their sort and are flagged as common
                                                    var sort = 0.0
                                                    var isCommonly = false
                                                    for (i in 0 until com.size) {
                                                        // ids are compared with equals on the parsed values,
                                                        // so a numeric id (a Double) never matches the same
                                                        // id sent as a string.
                                                        if (com[i]["id"] == m["id"]) {
                                                            isCommonly = true
                                                            // sort is parsed from its string form, so a Gson
                                                            // Double 2.0 and a string "2" both work; a
                                                            // non-numeric sort throws, and the catch below
                                                            // abandons the whole batch.
                                                            sort = "${com[i]["sort"]}".toDouble()
                                                            break
                                                        }
                                                    }
                                                    val commonly = if (isCommonly) 1 else 0
                                                    db.setData(
                                                        "insert into app_info(id,icon,text,sort,relationCode,nativeName,pid,url,isFolder,Commonly)values(?,?,?,?,?,?,?,?,?,?)",
                                                        m["id"],
                                                        m["icon"],
                                                        m["text"],
                                                        sort,
                                                        m["relationCode"],
                                                        m["nativeName"],
                                                        m["pid"],
                                                        m["url"],
                                                        m["isFolder"],
                                                        commonly
                                                    )
                                                }
                                                db.writableDatabase.setTransactionSuccessful()
                                            } catch (e: Exception) {
                                                Log.e("Z", "写入应用信息异常：", e)
                                            } finally {
                                                db.writableDatabase.endTransaction()
                                                db.close()
                                            }
                                            // Sent once the write has finished, whether it
                                            // succeeded or not.
                                            context_all?.sendBroadcast(Intent("ApplyingUpdate"))
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                // Message list: the table is replaced, and then the subscription counts are set
                // up.
                urlMap[8] -> {
                    gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            dataBase.let { db ->
                                try {
                                    db.writableDatabase.beginTransaction()
                                    // Each subscript is passed through getUrlString before it is
                                    // stored, and those stored values later become broadcast
                                    // actions and request URLs in initMsgBegNumber.
                                    db.deleteAll("message")
                                    (it["data"] as List<Map<*, *>>).forEach { m ->
                                        db.setData(
                                            "insert into message(id,icon,title,sort,subscript,url)values(?,?,?,?,?,?)",
                                            m["id"],
                                            m["icon"],
                                            m["title"],
                                            m["sort"],
                                            getUrlString("${m["subscript"]}"),
                                            m["url"]
                                        )
                                    }
                                    db.writableDatabase.setTransactionSuccessful()
                                } catch (e: Exception) {
                                    Log.e("Z", "写入消息列表异常：", e)
                                } finally {
                                    db.writableDatabase.endTransaction()
                                    db.close()
                                }
                            }
                            // Here this is the receiver object itself, so the subscription URLs
                            // become more actions of this same receiver and their replies land in
                            // the else branch below. It runs after db.close() above because
                            // initMsgBegNumber uses and closes dataBase itself.
                            initMsgBegNumber(this)
                            context_all?.sendBroadcast(Intent("messageUpdate"))
                        } else {
                            Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                "${urlMap[11]}?tzgg" -> {
                    // Replaces the notice table with the first page of rows from the reply, then
                    // broadcasts "tzgg".
                    gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            dataBase.let { db ->
                                try {
                                    db.writableDatabase.beginTransaction()
                                    db.deleteAll("notice")
                                    (it["data"] as List<Map<*, *>>).forEach { m ->
                                        db.setData(
                                            "insert into notice(id,title,date,url,top)values(?,?,?,?,?)",
                                            m["id"],
                                            m["title"],
                                            m["date"],
                                            m["url"],
                                            m["top"]
                                        )
                                    }
                                    db.writableDatabase.setTransactionSuccessful()
                                } catch (e: Exception) {
                                    Log.e("Z", "写入通知异常：", e)
                                } finally {
                                    db.writableDatabase.endTransaction()
                                    db.close()
                                }
                            }
                            context_all?.sendBroadcast(Intent("tzgg"))
                        } else {
                            Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                "${urlMap[11]}?gsxw" -> {
                    // Same replace-and-broadcast steps for the news table, announced as "gsxw".
                    gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            dataBase.let { db ->
                                try {
                                    db.writableDatabase.beginTransaction()
                                    db.deleteAll("news")
                                    (it["data"] as List<Map<*, *>>).forEach { m ->
                                        db.setData(
                                            "insert into news(id,content,title,imgPath,date,url,top)values(?,?,?,?,?,?,?)",
                                            m["id"],
                                            m["content"],
                                            m["title"],
                                            m["imgPath"],
                                            m["date"],
                                            m["url"],
                                            m["top"]
                                        )
                                    }
                                    db.writableDatabase.setTransactionSuccessful()
                                } catch (e: Exception) {
                                    Log.e("Z", "写入新闻异常：", e)
                                } finally {
                                    db.writableDatabase.endTransaction()
                                    db.close()
                                }
                            }
                            context_all?.sendBroadcast(Intent("gsxw"))
                        } else {
                            Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                "${urlMap[11]}?tpxw" -> {
                    // Same replace-and-broadcast steps for the picture_news table, announced as
                    // "tpxw".
                    gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                        if (it["code"] == 200.0) {
                            dataBase.let { db ->
                                try {
                                    db.writableDatabase.beginTransaction()
                                    db.deleteAll("picture_news")
                                    (it["data"] as List<Map<*, *>>).forEach { m ->
                                        db.setData(
                                            "insert into picture_news(id,content,title,imgPath,date,url,top)values(?,?,?,?,?,?,?)",
                                            m["id"],
                                            m["content"],
                                            m["title"],
                                            m["imgPath"],
                                            m["date"],
                                            m["url"],
                                            m["top"]
                                        )
                                    }
                                    db.writableDatabase.setTransactionSuccessful()
                                } catch (e: Exception) {
                                    Log.e("Z", "写入图片新闻异常：", e)
                                } finally {
                                    db.writableDatabase.endTransaction()
                                    db.close()
                                }
                            }
                            context_all?.sendBroadcast(Intent("tpxw"))
                        } else {
                            Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                else -> {
                    // Unread counts of the message subscriptions
                    try {
                        // A reply that fails to parse, or whose data is not a number, throws, and
                        // the outer catch ignores it silently.
                        gson.fromJson(intent.getStringExtra("data"), Map::class.java)?.let {
                            if (it["code"] == 200.0) {
                                // The action cannot be null here, because every filter of this
                                // receiver names one. Example: replies of 3.0 for one URL and 4.0
                                // for another make the badge value 7.
                                contMap[intent.action!!] = it["data"] as Double
                                // Sent back through a broadcast this receiver handles in its
                                // rootBegNumber branch, which updates the view; index 1 points at
                                // the second entry given to setData.
                                Intent("rootBegNumber").let { badgeIntent ->
                                    badgeIntent.putExtra("index", 1)
                                    // The sum of all stored counts, truncated to Int: 2.5 + 1.0
                                    // gives 3.
                                    badgeIntent.putExtra("value", contMap.values.toList().sum().toInt())
                                    context.sendBroadcast(badgeIntent)
                                }
                                // Count for a single URL, for other screens; the "notfiyList"
                                // action and the "url" and "cont" extras must match what their
                                // listeners read.
                                Intent("notfiyList").let { it1 ->
                                    it1.putExtra("url", intent.action)
                                    it1.putExtra("cont", it["data"] as Double)
                                    context.sendBroadcast(it1)
                                }
                            } else {
                                Toast.makeText(context_all, "${it["msg"]}", Toast.LENGTH_LONG)
                                    .show()
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Adds every stored message subscript as an action of the given receiver and then requests
     * each one; registration comes first so no reply can arrive before its action is in the
     * filter. If getData yields nothing, nothing is registered or requested, but the database is
     * still closed.
     */
    fun initMsgBegNumber(receive: BroadcastReceiver) {
        dataBase.let { db ->
            val data = db.getData("select * from message")
            data?.let {
                val filter = IntentFilter()
                it.forEach { m ->
                    filter.addAction("${m["subscript"]}")
                }
                // Not exported, so only broadcasts from this app reach it; onDestroy's
                // unregisterReceiver removes this registration as well.
                ContextCompat.registerReceiver(
                    this,
                    receive,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                it.forEach { m ->
                    requestNetwork("${m["subscript"]}", null)
                }
            }
            db.close()
        }
    }

    /**
     * Normalizes a pid for storage: null and the text "null" both become an empty string, and
     * other values their toString, so a Gson Double 3.0 is stored as "3.0".
     */
    fun getEmptyPid(any: Any?): String {
        return when (any) {
            null -> ""
            "null" -> ""
            else -> any.toString()
        }
    }

    /**
     * Handles the no_up and yes_up views of the update dialog.
     */
    fun onClick(view: View) {
        when (view.id) {
            R.id.no_up -> {
                // Cancelling also fires the cancel listener, which clears updateDialog.
                updateDialog?.cancel()
            }
            R.id.yes_up -> {
                // The content is swapped for the progress layout, which holds the text and seek
                // bar that UpdateProgress broadcasts fill in; the Dialog object stays the same, so
                // updateDialog still points at it.
                updateDialog?.setContentView(View.inflate(this, R.layout.dialog_prograss, null), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                val path = view.tag.toString()
                val startIntent = Intent(this, UpdateService::class.java)
                // A path that does not start with "http" gets a fixed host put in front, and a
                // fixed query parameter is appended in both cases.
                startIntent.putExtra("apkPath", (if(path.startsWith("http")){path} else {"https://pub.example$path"}) + "&appCop=zsjg" )
                // The download runs in UpdateService; this activity only reacts to the
                // UpdateProgress broadcasts it receives.
                startService(startIntent)
            }
        }
    }

    /**
     * Order matters: the receiver is registered before the first request so its reply cannot be
     * missed, and because it runs on the main thread, nothing is handled until onCreate returns,
     * by which point setContentView has run and the receiver's findViewById calls find the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fixed actions only; the subscription URLs are added later by initMsgBegNumber.
        IntentFilter().let {
            it.addAction("backstage")
            it.addAction("UpdateProgress")
            it.addAction("rootBegNumber")
            it.addAction(urlMap[2])
            it.addAction(urlMap[7])
            it.addAction(urlMap[8])
            it.addAction("${urlMap[11]}?tzgg")
            it.addAction("${urlMap[11]}?gsxw")
            it.addAction("${urlMap[11]}?tpxw")
            it.addAction(urlMap[17])
            it.addAction(urlMap[16])
            it.addAction("${urlMap[16]}?search")
            it.addAction(urlMap[15])
            it.addAction(urlMap[18])
            ContextCompat.registerReceiver(
                this,
                receiver,
                it,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        // The stored user_id is sent as mobile; the reply, handled in the urlMap[2] branch, starts
        // the rest of the startup requests.
        requestNetwork(urlMap[2], mapOf<String, Any>("mobile" to "${userInfo["user_id"]}"))

        setContentView(R.layout.activity_root)

        (findViewById<ZcVerticalView>(R.id.zc)).setOnSelectListener(object :
            ZcVerticalView.SelectListener {
            // Index to fragment: 0 MainFragment, 1 MsgFragment, 2 AddrFragment, any other index
            // MeFragment; every selection builds a new fragment and replaces the container's
            // content.
            override fun selectOn(i: Int) {
                supportFragmentManager.beginTransaction().replace(
                    R.id.fragment_container, when (i) {
                        0 -> {
                            MainFragment()
                        }
                        1 -> {
                            MsgFragment()
                        }
                        2 -> {
                            AddrFragment()
                        }
                        else -> {
                            MeFragment()
                        }
                    }
                ).commit()
            }
        })

        (findViewById<ZcVerticalView>(R.id.zc)).setData(
            arrayOf(
                mapOf<String, Any>(
                    "icon0" to R.mipmap.main1,
                    "icon1" to R.mipmap.main0,
                    "name" to "首页",
                    "select" to true,
                    "cont" to 0
                ),
                mapOf<String, Any>(
                    "icon0" to R.mipmap.msg1,
                    "icon1" to R.mipmap.msg0,
                    "name" to "消息",
                    "select" to false,
                    "cont" to 0
                ),
                mapOf<String, Any>(
                    "icon0" to R.mipmap.address1,
                    "icon1" to R.mipmap.address0,
                    "name" to "通讯录",
                    "select" to false,
                    "cont" to 0
                ),
                mapOf<String, Any>(
                    "icon0" to R.mipmap.wo1,
                    "icon1" to R.mipmap.wo0,
                    "name" to "我",
                    "select" to false,
                    "cont" to 0
                )
            )
        )

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only an extra named action equal to "close" has an effect; any other value, or none, is
        // ignored.
        when (intent.getStringExtra("action")) {
            "close" -> logout()
        }
    }

    /**
     * Clears the saved password and the in-memory user_id, removes the push alias and stops push,
     * then opens the login screen and finishes; with user_id gone, onDestroy sets the badge to 0.
     */
    fun logout() {
        getSharedPreferences("com.renrevia.jiangong", Context.MODE_PRIVATE).let { sp ->
            val editor = sp.edit()
            editor.remove("password")
            userInfo.remove("user_id")
            editor.apply()
            // Uses sequence 1, the same as the setAlias call made on login.
            JPushInterface.deleteAlias(this@RootActivity, 1)
            // true stops push.
            setPushState(true)
            startActivity(
                Intent(
                    this@RootActivity,
                    LoginActivity::class.java
                )
            )
            finish()
        }
    }

    /**
     * unregisterReceiver drops every filter this receiver was registered with, including those
     * added by initMsgBegNumber; a signed-in user then keeps the tab total on the launcher icon.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        if (userInfo["user_id"] != null) {
            setBadgeNum((findViewById<ZcVerticalView>(R.id.zc)).allCont)
        } else {
            setBadgeNum(0)
        }
    }

    fun setPushState(isClose: Boolean) {
        // true stops push, false resumes it; callers pass push_state == 1, or true on logout.
        if (isClose) JPushInterface.stopPush(applicationContext) else JPushInterface.resumePush(applicationContext)
    }

    /**
     * Sets the launcher icon count by calling a launcher content provider with package, class and
     * count; where that provider does not exist, the call throws and the exception is swallowed,
     * so nothing happens there.
     */
    fun setBadgeNum(num: Int) {
        try {
            Bundle().let {
                it.putString("package", "com.renrevia.jiangong")
                it.putString("class", "com.renrevia.jiangong.login.CompanyCodeActivity")
                it.putInt("badgenumber", num)
                contentResolver.call(
                    Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge",
                    null,
                    it
                )
            }
        } catch (_: Exception) {
        }
    }

}
