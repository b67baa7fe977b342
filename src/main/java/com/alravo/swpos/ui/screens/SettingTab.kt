/*
 * Lists the settings screen tabs, each tied to a string resource for its label; entries returns
 * them in declaration order.
 */
package com.alravo.swpos.ui.screens

import com.alravo.swpos.R

enum class SettingTab(val labelRes: Int) {
    GENERAL(R.string.settings_tab_general),
    USERS(R.string.settings_tab_users),
    PRINTER(R.string.settings_tab_printer),
    CATEGORY_PRINTERS(R.string.settings_tab_category_printers),
    RECEIPT(R.string.settings_tab_receipt),
    BENEFITPAY(R.string.settings_tab_benefitpay),
    SYNC(R.string.settings_tab_sync),
    UPDATE(R.string.settings_tab_update),
    LOGS(R.string.settings_tab_logs),
    BACKUP(R.string.settings_tab_backup),
    RESET(R.string.settings_tab_reset);
}
