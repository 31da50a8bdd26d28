/*
 * Wraps one SQLite file per useCode at version 1, with all tables created once in onCreate. Since
 * onUpgrade does nothing and the version never changes, edits to those tables reach only newly
 * created database files. Callers pass raw SQL with ? placeholders: getData and isNull read, while
 * setData and deleteAll write. getData turns each row into a map keyed by column name and picks
 * each value's Kotlin type from the stored SQLite type of that cell.
 */
package com.renrevia.cloudsynergy.work_box

import android.content.Context
import android.database.Cursor.FIELD_TYPE_BLOB
import android.database.Cursor.FIELD_TYPE_FLOAT
import android.database.Cursor.FIELD_TYPE_INTEGER
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 本地数据库
 *
 */


// 构造自定义sql数据库
class DataBase(context: Context?, useCode: String) : SQLiteOpenHelper(context, useCode, null, 1) {

    // 数据库创建时回调
    override fun onCreate(db: SQLiteDatabase) {
        // 用户表
        db.execSQL("create table user_info(user_id TEXT primary key,push_state BLOB,fingerprint BLOB,gesture BLOB,gesture_pw TEXT,time INTEGER,mail TEXT,mobile TEXT,pkDept TEXT,deptName TEXT,pkOrg TEXT,orgName TEXT,pkPost TEXT,postName TEXT,sex TEXT,name TEXT,avatar TEXT)")
        // 部门表
        db.execSQL("create table department(id TEXT primary key,pkOrg TEXT,orgName TEXT,pkDept TEXT,deptName TEXT,pkPost TEXT,postName TEXT,pkJob TEXT,jobname TEXT,email TEXT,idcard TEXT,marital TEXT,indutydate TEXT,ismainjob TEXT,mobile TEXT,avatar TEXT,sex TEXT,name TEXT)")
        // 组织机构表
        db.execSQL("create table organization(id TEXT primary key,pid TEXT,text TEXT,type TEXT)")
        // 应用信息表
        db.execSQL("create table app_info(id TEXT primary key,icon TEXT,text TEXT,sort INTEGER,relationCode TEXT,nativeName TEXT,url TEXT,isFolder TEXT,Commonly BLOB,pid TEXT)")
        // 消息表
        db.execSQL("create table message(id TEXT primary key,icon TEXT,title TEXT,sort INTEGER,subscript TEXT,url TEXT)")
        // 通知表
        db.execSQL("create table notice(id TEXT primary key,title TEXT,date TEXT,url TEXT,top BLOB)")
        // 新闻表
        db.execSQL("create table news(id TEXT primary key,content TEXT,title TEXT,imgPath TEXT,date TEXT,url TEXT,top BLOB)")
        // 图片新闻表
        db.execSQL("create table picture_news(id TEXT primary key,content TEXT,title TEXT,imgPath TEXT,date TEXT,url TEXT,top BLOB)")

    }


    // 进行数据查找
    fun getData(sql: String, vararg args: String): ArrayList<MutableMap<String, Any>>? =
        readableDatabase.rawQuery(sql, args).use { cursor ->
            if (cursor.count == 0) null
            else {
                // Reached only when the cursor has at least one row; zero rows give null, not an
                // empty list, so callers must check for null.
                val data = arrayListOf<MutableMap<String, Any>>()
                while (cursor.moveToNext()) {
                    val line: HashMap<String, Any?> = HashMap()
                    for (columnIndex in 0 until cursor.columnCount) {
                        // The type comes from each cell, not from the declared column type.
                        // Columns declared BLOB have no affinity, so an integer written to
                        // push_state or gesture is read back as Int, not ByteArray.
                        val columnType = cursor.getType(columnIndex)
                        // If a join yields two columns with the same name, the later one
                        // overwrites the earlier in the row map.
                        val columnName = cursor.getColumnName(columnIndex)
                        when (columnType) {
                            FIELD_TYPE_INTEGER -> {
                                line[columnName] = cursor.getInt(columnIndex)
                            }
                            FIELD_TYPE_FLOAT -> {
                                line[columnName] = cursor.getFloat(columnIndex)
                            }
                            FIELD_TYPE_BLOB -> {
                                line[columnName] = cursor.getBlob(columnIndex)
                            }
                            else -> {
                                // Covers TEXT and NULL cells; getString gives null for a NULL
                                // cell.
                                line[columnName] = cursor.getString(columnIndex)
                            }
                        }
                    }
                    // 值类型写作 Any 供调用方直接使用；NULL 列的值仍是 null
                    @Suppress("UNCHECKED_CAST")
                    data.add(line as MutableMap<String, Any>)
                }
                data
            }
        }

    // 查询结果是否为空
    fun isNull(sql: String, vararg args: String): Boolean {
        return readableDatabase.rawQuery(sql, args).use { cursor -> cursor.count == 0 }
    }


    // 进行数据设置
    fun setData(sql: String, vararg args: Any?) {
        // args are bound in order to the ? placeholders, so their count must match the
        // statement's.
        writableDatabase.execSQL(sql, args)
    }


    // 删除表中全部数据
    fun deleteAll(tableName: String) {
        // The where clause 1 matches every row; the table and its schema remain.
        writableDatabase.delete(tableName, "1", null)
    }


    // 数据库升级时回调
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
