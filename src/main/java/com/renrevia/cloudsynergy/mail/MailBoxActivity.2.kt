package com.renrevia.cloudsynergy.mail

import com.renrevia.cloudsynergy.R

/**
 * Chooses the icon from the address suffix. Matching is case-sensitive, and any other address gets
 * the generic icon.
 */
fun getIconS(Mailpop: String) = when {
    Mailpop.endsWith("@izhlx.com") -> R.mipmap.izhlx
    Mailpop.endsWith("@126.com") -> R.mipmap.maill126_mini

    Mailpop.endsWith("@qq.com") -> R.mipmap.qqmail_mini
    Mailpop.endsWith("@163.com") -> R.mipmap.maill163_mini
    else -> R.mipmap.mail_new
}
