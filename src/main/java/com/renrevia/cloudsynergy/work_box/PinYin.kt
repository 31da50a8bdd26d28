/*
 * Holds one pinyin4j output format and uses it to turn a single character into a sort key, falling
 * back to the uppercased character when pinyin4j returns null or an empty array.
 */
package com.renrevia.cloudsynergy.work_box

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/**
 * 汉字转拼音：通讯录按拼音排序、取字母分组
 */
class PinYin {
    /**
     * WITH_V writes ü as V in the output.
     */
    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.UPPERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    // 汉字取第一个读音的大写拼音（不带声调），如 '张' -> "ZHANG"；其它字符转大写，字母与拼音同组排序
    fun convert(c: Char): String =
        PinyinHelper.toHanyuPinyinStringArray(c, format)?.firstOrNull() ?: c.uppercaseChar().toString()
}
