/*
 * Robolectric tests of the util rules: which tax rate TaxCalculator picks and how it splits
 * inclusive and exclusive prices, using rows written into the app's own database, plus Money
 * rounding, CurrencyFormat output and PhoneDigits building WhatsApp numbers.
 */
package com.alravo.swpos.util

import android.app.Application
import android.content.ContentValues
import androidx.test.core.app.ApplicationProvider
import com.alravo.swpos.data.SwposDbHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UtilRulesTest {
    @Test
    fun taxInclusiveExclusiveAndRatePriority() {
        val db = SwposDbHelper.getInstance(ApplicationProvider.getApplicationContext()).writableDatabase
        // This runs before any settings row is inserted; moving it below the inserts would give it
        // tax.
        assertEquals(0L, TaxCalculator.calculateLine(db, 1, 10.0, 1).taxCents) // no tax id: tax is off
        db.insert("settings", null, ContentValues().apply { put("id", 1); put("tax_id", "TRN-1"); put("default_tax_1_rate", 5.0) })
        db.insert("tax_classes", null, ContentValues().apply { put("tax_class_id", 7); put("percent", 10.0) })
        db.insert("items", null, ContentValues().apply { put("item_id", 1); put("tax_included", 0) })
        // Amounts are in thousandths: 11.0 becomes 11000, and 11000 / 1.10 leaves 10000 net and
        // 1000 tax at class 7's 10%.
        db.insert("items", null, ContentValues().apply { put("item_id", 2); put("tax_included", 1); put("tax_class_id", 7); put("override_default_tax", 1) })
        db.insert("locations", null, ContentValues().apply { put("location_id", 3); put("default_tax_1_rate", 8.0) })
        // exclusive, settings rate 5%: 10.000 + 0.500
        assertEquals(LineTaxResult(10000, 500, 10500, 5.0), TaxCalculator.calculateLine(db, 1, 10.0, 1))
        // the location's default rate comes before the settings rate
        assertEquals(800L, TaxCalculator.calculateLine(db, 1, 10.0, 1, locationId = 3).taxCents)
        // the item's own class (override) comes first; inclusive takes the tax out of 11.000
        assertEquals(LineTaxResult(10000, 1000, 11000, 10.0), TaxCalculator.calculateLine(db, 2, 11.0, 1, locationId = 3))
    }

    @Test
    fun moneyAndCurrencyFormatting() {
        // 12.3456 × 1000 = 12345.6, which rounds to 12346.
        assertEquals(12346L, Money.toCents(12.3456))
        assertEquals(1.235, Money.roundForApi(1.2345), 1e-9)
        // symbol and decimals are shared settings, so they stay set for later code in the process.
        CurrencyFormat.symbol = "BD"
        CurrencyFormat.decimals = 2
        assertEquals("BD 12.345", Money.centsToDisplay(12345)) // never fewer than three decimals
        CurrencyFormat.decimals = 4
        assertEquals("BD 1.5000", CurrencyFormat.format(1500))
        // A blank symbol drops both the prefix and its separating space.
        CurrencyFormat.symbol = " "
        assertEquals("1.5000", CurrencyFormat.format(1500))
    }

    @Test
    fun whatsAppMobileDigits() {
        // The local number's leading zero, spaces and dash are removed before the country code is
        // put in front.
        assertEquals("97336123456", PhoneDigits.toWhatsAppMobile("973", "036 123-456"))
        // A plus on the code and a 00-plus-code prefix on the number don't double the code.
        assertEquals("97336123456", PhoneDigits.toWhatsAppMobile("+973", "00973 36123456"))
        assertEquals("97336123456", PhoneDigits.toWhatsAppMobile(null, "36123456"))
        // With no digits in the number the result is empty, not the bare code.
        assertEquals("", PhoneDigits.toWhatsAppMobile("966", " - "))
    }
}
