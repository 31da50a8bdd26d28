/*
 * Lets OkHttp and WebView share the same cookies by storing them in android.webkit.CookieManager.
 * Responses write each cookie under the URL's host, and requests read back whatever CookieManager
 * holds for the full URL.
 */
package com.renrevia.cloudsynergy.work_box

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// 为okhttp客户端提供cookie管理
class CookieMangme : CookieJar {
    private val cookieManager = CookieManager.getInstance()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {

        //遍历cookies
        for (cookie in cookies) {
            cookieManager.setCookie(url.host, cookie.toString())
        }

        // 请求cookie入库
        cookieManager.flush()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {

        //将cookie交给客户端请求

        val listCookie = arrayListOf<Cookie>()
        val stringCookie = cookieManager.getCookie(url.toString())

        // 判断是否存储过cookie
        if (stringCookie != null) {
            // CookieManager returns one string such as a=1; b=2. Each piece is parsed against the
            // request URL, and pieces that Cookie.parse rejects are dropped.
            val listString = stringCookie.split(";")

            //遍历listString
            for (string in listString) {
                val cookie = Cookie.parse(url, string)
                if (cookie != null) listCookie.add(cookie)
            }

        }
        //返回List<Cookie>
        return listCookie
    }


    init {
        // 将已有cookie同步到存储
        cookieManager.flush()

        // 设置cookieManager可接收cookie
        cookieManager.setAcceptCookie(true)
    }

}
