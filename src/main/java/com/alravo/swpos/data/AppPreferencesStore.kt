/*
 * Keeps the device-level app preferences in a private SharedPreferences file: UI language, beep,
 * sales screen and printing switches, print copy count, auto backup, the restaurant payment
 * type, the BenefitPay tender and the settings PIN. Each getter returns the settings screen's
 * default while nothing has been saved.
 */
package com.alravo.swpos.data

import android.content.Context
import android.content.SharedPreferences

class AppPreferencesStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /** BCP-47 language tag of the app UI, "en" when none is saved. */
    fun getLanguage(): String = prefs.getString(KEY_LANGUAGE, null)?.takeIf { it.isNotBlank() } ?: "en"

    fun setLanguage(tag: String) = putString(KEY_LANGUAGE, tag)

    /** Read again on every key press, so a change applies to the next tap. */
    var isBeepEnabled: Boolean
        get() = prefs.getBoolean(KEY_BEEP, true)
        set(value) = putBoolean(KEY_BEEP, value)

    fun isScreenAlwaysOn(): Boolean = prefs.getBoolean(KEY_SCREEN_ALWAYS_ON, false)
    fun setScreenAlwaysOn(enabled: Boolean) = putBoolean(KEY_SCREEN_ALWAYS_ON, enabled)

    fun isPagerEnabled(): Boolean = prefs.getBoolean(KEY_PAGER, true)
    fun setPagerEnabled(enabled: Boolean) = putBoolean(KEY_PAGER, enabled)

    fun isAutoPrintEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_PRINT, false)
    fun setAutoPrintEnabled(enabled: Boolean) = putBoolean(KEY_AUTO_PRINT, enabled)

    fun isWhatsAppReceiptEnabled(): Boolean = prefs.getBoolean(KEY_WHATSAPP_RECEIPT, true)
    fun setWhatsAppReceiptEnabled(enabled: Boolean) = putBoolean(KEY_WHATSAPP_RECEIPT, enabled)

    fun isChangeUserDuringSales(): Boolean = prefs.getBoolean(KEY_CHANGE_USER, false)
    fun setChangeUserDuringSales(enabled: Boolean) = putBoolean(KEY_CHANGE_USER, enabled)

    fun isSplitPaymentEnabled(): Boolean = prefs.getBoolean(KEY_SPLIT_PAYMENT, true)
    fun setSplitPaymentEnabled(enabled: Boolean) = putBoolean(KEY_SPLIT_PAYMENT, enabled)

    fun isZeroAmountSalesEnabled(): Boolean = prefs.getBoolean(KEY_ZERO_AMOUNT, false)
    fun setZeroAmountSalesEnabled(enabled: Boolean) = putBoolean(KEY_ZERO_AMOUNT, enabled)

    fun isHideOutOfStockItems(): Boolean = prefs.getBoolean(KEY_HIDE_OUT_OF_STOCK, false)
    fun setHideOutOfStockItems(enabled: Boolean) = putBoolean(KEY_HIDE_OUT_OF_STOCK, enabled)

    fun isPrintAfterHoldSales(): Boolean = prefs.getBoolean(KEY_PRINT_AFTER_HOLD, false)
    fun setPrintAfterHoldSales(enabled: Boolean) = putBoolean(KEY_PRINT_AFTER_HOLD, enabled)

    fun isSendWhatsappOnHold(): Boolean = prefs.getBoolean(KEY_WHATSAPP_ON_HOLD, false)
    fun setSendWhatsappOnHold(enabled: Boolean) = putBoolean(KEY_WHATSAPP_ON_HOLD, enabled)

    fun isSyncHoldSales(): Boolean = prefs.getBoolean(KEY_SYNC_HOLD, false)
    fun setSyncHoldSales(enabled: Boolean) = putBoolean(KEY_SYNC_HOLD, enabled)

    fun isBenefitPayLocalEnabled(): Boolean = prefs.getBoolean(KEY_BENEFITPAY_LOCAL, false)
    fun setBenefitPayLocalEnabled(enabled: Boolean) = putBoolean(KEY_BENEFITPAY_LOCAL, enabled)

    /** Tender that BenefitPay payments are booked under; null until one is chosen. */
    fun getBenefitPayPaymentType(): String? = prefs.getString(KEY_BENEFITPAY_TYPE, null)?.takeIf { it.isNotBlank() }
    fun setBenefitPayPaymentType(type: String) = putString(KEY_BENEFITPAY_TYPE, type)

    /** The 4-digit PIN that guards the settings screen; null when none is set. */
    fun getSettingsPin(): String? = prefs.getString(KEY_SETTINGS_PIN, null)?.takeIf { it.isNotBlank() }
    fun setSettingsPin(pin: String?) = prefs.edit().apply { if (pin == null) remove(KEY_SETTINGS_PIN) else putString(KEY_SETTINGS_PIN, pin) }.apply()

    /** Copies printed of each receipt, 1 when none is saved. */
    fun getPrintCopyCount(): Int = prefs.getInt(KEY_PRINT_COPIES, 1)
    fun setPrintCopyCount(count: Int) = prefs.edit().putInt(KEY_PRINT_COPIES, count).apply()

    /** Sales screen layout, "items" or "category". */
    fun getPosLayoutMode(): String = prefs.getString(KEY_POS_LAYOUT, null) ?: "items"
    fun setPosLayoutMode(mode: String) = putString(KEY_POS_LAYOUT, mode)

    fun isAutoBackupEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_BACKUP, false)
    fun setAutoBackupEnabled(enabled: Boolean) = putBoolean(KEY_AUTO_BACKUP, enabled)

    /** Restaurant payment moment from the central settings: "before" or "after" the meal. */
    fun setPaymentType(type: String) = putString(KEY_PAYMENT_TYPE, type)

    private fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    private fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    private companion object {
        const val PREFS_FILE = "swpos_app_prefs"
        const val KEY_LANGUAGE = "language"
        const val KEY_BEEP = "beep_enabled"
        const val KEY_SCREEN_ALWAYS_ON = "screen_always_on"
        const val KEY_PAGER = "pager_enabled"
        const val KEY_AUTO_PRINT = "auto_print"
        const val KEY_WHATSAPP_RECEIPT = "whatsapp_receipt"
        const val KEY_CHANGE_USER = "change_user_during_sales"
        const val KEY_SPLIT_PAYMENT = "split_payment"
        const val KEY_ZERO_AMOUNT = "zero_amount_sales"
        const val KEY_HIDE_OUT_OF_STOCK = "hide_out_of_stock"
        const val KEY_PRINT_AFTER_HOLD = "print_after_hold_sales"
        const val KEY_WHATSAPP_ON_HOLD = "send_whatsapp_on_hold"
        const val KEY_SYNC_HOLD = "sync_hold_sales"
        const val KEY_BENEFITPAY_LOCAL = "benefitpay_local"
        const val KEY_BENEFITPAY_TYPE = "benefitpay_payment_type"
        const val KEY_SETTINGS_PIN = "settings_pin"
        const val KEY_PRINT_COPIES = "print_copy_count"
        const val KEY_POS_LAYOUT = "pos_layout_mode"
        const val KEY_AUTO_BACKUP = "auto_backup"
        const val KEY_PAYMENT_TYPE = "payment_type"
    }
}
