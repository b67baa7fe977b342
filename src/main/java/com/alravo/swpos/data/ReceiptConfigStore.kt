/*
 * Keeps receipt printing options in a private SharedPreferences file, with every property reading
 * and writing its own key directly. Setters use apply, so writes are asynchronous but visible to
 * later reads on this instance. The language is normalized both when stored and when read, so only
 * the three LANG_ values ever come out. The companion helpers also let callers pick a label in the
 * chosen language.
 */
package com.alravo.swpos.data

import android.content.Context
import android.content.SharedPreferences

class ReceiptConfigStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * Any unknown or missing stored value reads back as LANG_EN.
     */
    var language: String
        get() = normalizeLanguage(prefs.getString(KEY_LANGUAGE, LANG_EN))
        set(code) = prefs.edit().putString(KEY_LANGUAGE, normalizeLanguage(code)).apply()

    var isShowLogo: Boolean
        get() = prefs.getBoolean(KEY_SHOW_LOGO, true)
        set(enabled) = prefs.edit().putBoolean(KEY_SHOW_LOGO, enabled).apply()

    var isShowEmployeeName: Boolean
        get() = prefs.getBoolean(KEY_SHOW_EMPLOYEE, true)
        set(enabled) = prefs.edit().putBoolean(KEY_SHOW_EMPLOYEE, enabled).apply()

    var isShowAdvanceTotal: Boolean
        get() = prefs.getBoolean(KEY_SHOW_ADVANCE_TOTAL, true)
        set(enabled) = prefs.edit().putBoolean(KEY_SHOW_ADVANCE_TOTAL, enabled).apply()

    var headerText: String
        get() = prefs.getString(KEY_HEADER_TEXT, "") ?: ""
        set(text) = prefs.edit().putString(KEY_HEADER_TEXT, text).apply()

    var footerText: String
        get() = prefs.getString(KEY_FOOTER_TEXT, "") ?: ""
        set(text) = prefs.edit().putString(KEY_FOOTER_TEXT, text).apply()

    var isShowQrReceipt: Boolean
        get() = prefs.getBoolean(KEY_SHOW_QR, true)
        set(enabled) = prefs.edit().putBoolean(KEY_SHOW_QR, enabled).apply()

    companion object {
        const val LANG_EN = "en"
        const val LANG_AR = "ar"
        const val LANG_BOTH = "both"

        private const val PREFS_FILE = "swpos_receipt_config"
        private const val KEY_LANGUAGE = "receipt_language"
        private const val KEY_SHOW_LOGO = "show_logo"
        private const val KEY_SHOW_EMPLOYEE = "show_employee"
        private const val KEY_SHOW_ADVANCE_TOTAL = "show_advance_total"
        private const val KEY_HEADER_TEXT = "header_text"
        private const val KEY_FOOTER_TEXT = "footer_text"
        private const val KEY_SHOW_QR = "show_qr_receipt"

        // The comparison is exact and case-sensitive, so "AR" or null both become LANG_EN.
        fun normalizeLanguage(code: String?): String = when (code) {
            LANG_AR -> LANG_AR
            LANG_BOTH -> LANG_BOTH
            else -> LANG_EN
        }

        // For example, label("Total", arabic, "both") returns "Total / " followed by the Arabic
        // text, and an unrecognized language returns the English text alone.
        fun label(english: String, arabic: String, language: String): String = when (normalizeLanguage(language)) {
            LANG_AR -> arabic
            LANG_BOTH -> "$english / $arabic"
            else -> english
        }
    }
}
