/*
 * Turns a ReceiptData into one ESC/POS byte array for a receipt printer. build locks the object,
 * resets the shared PrintStyle, and calls buildBody. buildBody writes the sections in a fixed
 * order: optional logo, centred company header and invoice title, left-aligned sale details, item
 * table, totals, payment block, then centred barcode, policy and footer text, optional QR code,
 * and closing bytes. Plain lines go through writeLine to EscPosText, and fixed-width rows are
 * built by col and splitRow to fit a 48-character line. Images are scaled and then turned into
 * 1-bit raster data by writeRaster.
 */
package com.alravo.swpos.printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.alravo.swpos.data.ReceiptConfigStore
import com.alravo.swpos.util.CurrencyFormat
import com.alravo.swpos.util.Money
import com.alravo.swpos.util.PrinterText
import com.alravo.swpos.util.QrCodeGenerator

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.text.Charsets

/**
 * Builds ESC/POS receipt bytes.
 */
object EscPosReceiptBuilder {
    private val INIT = byteArrayOf(0x1B, 0x40)
    private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    private val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
    private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
    private val SIZE_NORMAL = byteArrayOf(0x1D, 0x21, 0x00)
    private val SIZE_DOUBLE = byteArrayOf(0x1D, 0x21, 0x11)

    /**
     * Shared by every call because this is an object; the setters record the latest bold, size and
     * alignment here as they emit the matching command.
     */
    private val style = PrintStyle()

    /**
     * The lock serialises builds so two threads cannot interleave changes to style; the reset in
     * finally clears it even when buildBody throws.
     */
    fun build(data: ReceiptData): ByteArray = synchronized(this) {
        style.reset()
        try {
            buildBody(data)
        } finally {
            style.reset()
        }
    }

    private fun buildBody(data: ReceiptData): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(INIT)
        setCenter(out, true)

        if (data.showLogo) {
            // Nothing is printed, not even the blank spacer line, when the path is blank, the file
            // is missing, or it does not decode.
            loadLogoBitmap(data.logoPath)?.let { bmp ->
                try {
                    writeRaster(out, bmp)
                } finally {
                    // loadLogoBitmap hands back a freshly scaled bitmap, so this caller owns it
                    // and frees it once its raster bytes are written.
                    bmp.recycle()
                }
                writeLine(out, "", false)
            }
        }

        setBold(out, true)
        setLarge(out, true)
        writeLine(out, data.companyName)
        setLarge(out, false)
        setBold(out, false)
        writeLineIfPresent(out, data.address)
        writeLineIfPresent(out, data.website)
        if (data.headerText.isNotBlank()) {
            writeLine(out, "")
            data.headerText.trim().lines().forEach { writeWrapped(out, it) }
        }

        writeLine(out, "")
        setBold(out, true)
        val invoiceTitle = if (data.taxEnabled) {
            label("Tax Invoice", "فاتورة ضريبية", data)
        } else {
            label("Invoice", "", data)
        }
        writeLine(out, invoiceTitle)
        setBold(out, false)
        if (data.taxEnabled) {
            data.taxId?.let { taxId ->
                writeLineIfPresent(
                    out,
                    "${label("", "الرقم الضريبي", data)}: $taxId",
                )
            }
        }
        // Everything from the date down to the payment block is left aligned; centring resumes
        // just before the barcode.
        setCenter(out, false)

        writeLine(out, data.formattedDateTime)
        writePair(out, "${label("Sales ID", "رقم البيع", data)}: ${data.saleIdDisplay}",
            "${label("SWPOSID", "SWPOSID", data)}: ${data.swposId.ifBlank { "" }}")
        if (data.showEmployeeName && data.employeeUsername.isNotBlank()) {
            writeLine(out, "${label("Employee", "", data)}: ${data.employeeUsername}")
        }
        // A null or blank table name maps to null, which writeLineIfPresent skips.
        writeLineIfPresent(out, data.tableName?.takeIf { it.isNotBlank() }?.let {
            "${label("Table", "", data)}: $it"
        })
        writeCustomer(out, data)
        writeLine(out, separator())

        writeItemHeader(out, data)
        data.lineItems.forEachIndexed { index, line ->
            if (index > 0) writeLine(out, "")
            // Name and description are joined only when both are non-blank, e.g. "Tea" and ""
            // print as "Tea".
            val nameBits = listOf(line.name.trim(), line.description.trim()).filter { it.isNotBlank() }
            writeWrapped(out, nameBits.joinToString(" - "))
            // distinct drops a repeat, so item number "A12" and product id "A12" print once as
            // "(A12)".
            val numberBits = listOf(line.itemNumber.trim(), line.productId.trim())
                .filter { it.isNotBlank() }
                .distinct()
            if (numberBits.isNotEmpty()) {
                writeLine(out, "(${numberBits.joinToString(" - ")})")
            }
            line.modifierLines.forEach { mod -> writeWrapped(out, mod) }
            writeWrapped(out, line.variationName)
            val price = CurrencyFormat.formatAmount(Money.toCents(line.unitPrice))
            val qty = line.quantity.toString()
            // A zero lineSubtotalCents falls back to unit price in cents times quantity, e.g. 250
            // × 3 = 750 cents.
            val total = CurrencyFormat.formatAmount(
                line.lineSubtotalCents.takeIf { it != 0L }
                    ?: Money.toCents(line.unitPrice) * line.quantity,
            )
            // The description column is left empty here because the name was already wrapped onto
            // its own lines above.
            writeAssembled(out, itemRow("", price, qty, total))
        }
        writeLine(out, separator())

        val itemsLabel = "${label("Total items", "عدد الأصناف", data)}  ${data.itemCount}"
        val subLabel = label("Total amount", "", data)
        // amountDisplay is used when set; otherwise subtotalDisplay fills the right side.
        writePair(out, itemsLabel, "$subLabel  ${data.amountDisplay.ifBlank { data.subtotalDisplay }}")
        writeLine(out, separator())

        if (data.showAdvanceTotal) {
            writePair(
                out,
                label("Total Discount", "إجمالي الخصم", data),
                data.discountDisplay.ifBlank { Money.centsToDisplay(0) },
            )
            writePair(
                out,
                label("Total tax", "إجمالي الضريبة", data),
                data.taxDisplay.ifBlank { Money.centsToDisplay(0) },
            )
        }

        setBold(out, true)
        writePair(out, label("Grand total", "", data), data.totalDisplay)
        setBold(out, false)
        writeLine(out, separator())

        // A blank paid amount shows the grand total instead.
        writePair(out, label("Paid amount", "المبلغ المدفوع", data), data.paidDisplay.ifBlank { data.totalDisplay })
        writePair(out, label("Payment Type", "طريقة الدفع", data), data.paymentTypeDisplay.ifBlank { "" })
        writePair(out, label("Balance", "", data), data.changeDisplay.ifBlank { Money.centsToDisplay(0) })
        writeLine(out, separator())
        writeLine(out, "")

        setCenter(out, true)
        val barcodeValue = data.swposId.ifBlank { data.saleIdDisplay }
        // Only letters and digits go into the barcode, e.g. "S-00-12" becomes "S0012". If
        // filtering leaves nothing, the raw value is used, and the line below always prints it
        // unfiltered.
        val barcodePayload = barcodeValue.filter { it.isLetterOrDigit() }.ifBlank { barcodeValue }
        writeCode128(out, barcodePayload)
        writeLine(out, barcodeValue)
        if (data.returnPolicy.isNotBlank()) {
            writeLine(out, "")
            data.returnPolicy.trim().lines().forEach { writeWrapped(out, it) }
        }
        if (data.footerText.isNotBlank()) {
            writeLine(out, "")
            data.footerText.trim().lines().forEach { writeWrapped(out, it) }
        }
        val receiptUrl = data.receiptUrl?.takeIf { it.isNotBlank() }
        // Both the flag and a non-blank URL are required. The caption and spacing below are
        // written even when writeQrRaster produced no image.
        if (data.showQrReceipt && receiptUrl != null) {
            writeLine(out, "")
            writeQrRaster(out, receiptUrl)
            writeLine(
                out,
                label("Scan for e-Receipt", "امسح للإيصال الإلكتروني", data),
            )
            writeLine(out, "")
            writeLine(out, "")
            writeLine(out, "")
        }

        // These closing bytes are appended to every receipt, whatever options are set.
        out.write(byteArrayOf(0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x42, 0x00))
        try {
            out.write(byteArrayOf(0x10, 0x14, 0x01, 0x00, 0x05))
        } catch (_: Exception) {
        }
        return out.toByteArray()
    }

    /** CODE128 barcode; the payload is cut to fit the one-byte length field. */
    private fun writeCode128(out: ByteArrayOutputStream, payload: String) {
        val bytes = payload.toByteArray(Charsets.US_ASCII)
        if (bytes.isEmpty()) return
        out.write(byteArrayOf(0x1D, 0x77, 0x02))
        out.write(byteArrayOf(0x1D, 0x68, 0x50))
        out.write(byteArrayOf(0x1D, 0x48, 0x02))
        // The +2 counts the two bytes written ahead of the data in the same command. A
        // 300-character payload gives 255, and only its first 253 bytes are sent.
        val length = (bytes.size + 2).coerceAtMost(255)
        out.write(byteArrayOf(0x1D, 0x6B, 0x49, length.toByte(), 0x7B, 0x42))
        out.write(bytes.copyOf(length - 2))
        out.write(0x0A)
    }

    /** Prints [content] as a QR code raster image; nothing is printed if generation fails. */
    private fun writeQrRaster(out: ByteArrayOutputStream, content: String) {
        val bmp = try {
            QrCodeGenerator.generate(content, QR_SIZE_PX)
        } catch (_: Exception) {
            return
        }
        try {
            writeRaster(out, bmp)
        } finally {
            bmp.recycle()
        }
    }

    /**
     * GS v 0 m xL xH yL yH d... — raster bit image.
     * One strip; each row is padded to whole bytes.
     */
    private fun writeRaster(out: ByteArrayOutputStream, bmp: Bitmap) {
        val width = bmp.width
        val height = bmp.height
        if (width <= 0 || height <= 0) return
        // Rows are rounded up to whole bytes, e.g. width 100 gives 13 bytes and width 384 gives
        // 48.
        val bytesPerRow = (width + 7) / 8
        // Width in bytes and height in dots are each sent low byte first, e.g. height 300 becomes
        // 0x2C then 0x01.
        out.write(
            byteArrayOf(
                0x1D, 0x76, 0x30, 0x00,
                (bytesPerRow and 0xFF).toByte(), ((bytesPerRow shr 8) and 0xFF).toByte(),
                (height and 0xFF).toByte(), ((height shr 8) and 0xFF).toByte(),
            ),
        )
        val row = ByteArray(bytesPerRow)
        for (y in 0 until height) {
            row.fill(0)
            for (x in 0 until width) {
                val pixel = bmp.getPixel(x, y)
                // Plain average of RGB with alpha ignored; a dot prints when the average is below
                // 128.
                val gray = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3
                if (gray < 128) {
                    // The most significant bit is the leftmost pixel, e.g. x = 10 sets byte 1 with
                    // mask 0x80 shr 2 = 0x20.
                    row[x / 8] = (row[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
            out.write(row)
        }
        out.write(0x0A)
    }

    private fun loadLogoBitmap(path: String?): Bitmap? {
        if (path.isNullOrBlank()) return null
        val file = File(path)
        if (!file.isFile) return null
        val decoded = BitmapFactory.decodeFile(file.absolutePath) ?: return null
        if (decoded.width <= 0 || decoded.height <= 0) {
            decoded.recycle()
            return null
        }
        // scaleLogo always draws into a new bitmap, so the decoded source is freed here whether
        // scaling returns or throws.
        return try {
            scaleLogo(decoded)
        } finally {
            if (!decoded.isRecycled) decoded.recycle()
        }
    }

    private fun scaleLogo(source: Bitmap): Bitmap {
        // The image is only ever shrunk, never enlarged. For 1000×500, scale = min(0.384, 0.36, 1)
        // = 0.36, giving 360×180.
        val scale = minOf(
            LOGO_MAX_WIDTH.toFloat() / source.width,
            LOGO_MAX_HEIGHT.toFloat() / source.height,
            1f,
        )
        var targetW = (source.width * scale).toInt().coerceAtLeast(8)
        // The width is rounded down to a multiple of 8 so raster rows need no padding bits, e.g.
        // 50 becomes 48.
        targetW -= targetW % 8
        // The height is recomputed from the rounded width to keep the aspect ratio, e.g. 50×50
        // becomes 48×48.
        val targetH = (source.height * (targetW.toFloat() / source.width)).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The white fill makes transparent logo areas average above 128 in writeRaster, so they do
        // not print.
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(source, null, Rect(0, 0, targetW, targetH), paint)
        return out
    }

    private fun setBold(out: ByteArrayOutputStream, on: Boolean) {
        style.bold = on
        out.write(if (on) BOLD_ON else BOLD_OFF)
    }

    private fun setLarge(out: ByteArrayOutputStream, on: Boolean) {
        style.large = on
        out.write(if (on) SIZE_DOUBLE else SIZE_NORMAL)
    }

    private fun setCenter(out: ByteArrayOutputStream, center: Boolean) {
        style.center = center
        out.write(if (center) ALIGN_CENTER else ALIGN_LEFT)
    }

    private fun writeWrapped(out: ByteArrayOutputStream, text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        // Blank or whitespace-only text prints nothing, not even an empty line.
        wrapWords(trimmed, LINE_WIDTH).forEach { line -> writeLine(out, line) }
    }

    private fun writePair(out: ByteArrayOutputStream, left: String, right: String) {
        writeAssembled(out, splitRow(left, right))
    }

    private fun writeItemHeader(out: ByteArrayOutputStream, data: ReceiptData) {
        writeAssembled(out, headerRow(data))
    }

    private fun writeAssembled(out: ByteArrayOutputStream, row: String) {
        // Rows from splitRow and col have already passed through PrinterText.visual, so they are
        // sent with the flag false. Every other writeLine call keeps the default true.
        writeLine(out, row, pretranslatedVisual = false)
    }

    private fun writeLine(
        out: ByteArrayOutputStream,
        text: String,
        pretranslatedVisual: Boolean = true,
    ) {
        EscPosText.write(out, text, pretranslatedVisual)
    }

    private fun writeLineIfPresent(out: ByteArrayOutputStream, text: String?) {
        if (!text.isNullOrBlank()) writeLine(out, text)
    }

    private fun writeCustomer(out: ByteArrayOutputStream, data: ReceiptData) {
        val name = data.customerName?.trim()?.takeIf { it.isNotBlank() }
        val phone = data.customerPhone?.trim()?.takeIf { it.isNotBlank() }
        val balance = data.customerBalanceDisplay?.trim()?.takeIf { it.isNotBlank() }
        val points = data.customerPointsDisplay?.trim()?.takeIf { it.isNotBlank() }
        // The whole block is skipped when all four values are null or blank after trimming.
        if (name == null && phone == null && balance == null && points == null) return
        if (name != null) {
            writeWrapped(out, "${label("Customer", "", data)}: $name")
        }
        if (phone != null) {
            writeWrapped(out, "${label("Phone", "", data)}: $phone")
        }
        if (balance != null) {
            writeWrapped(
                out,
                "${label("Account balance", "رصيد العميل", data)}: $balance",
            )
        }
        if (points != null) {
            writeWrapped(out, "${label("Points", "", data)}: $points")
        }
    }

    private fun separator(): String = "-".repeat(LINE_WIDTH)

    /**
     * Every label goes through ReceiptConfigStore with the receipt's language; several callers
     * pass an empty Arabic text.
     */
    private fun label(english: String, arabic: String, data: ReceiptData): String =
        ReceiptConfigStore.label(english, arabic, data.receiptLanguage)

    /**
     * The four column widths add up to 22 + 10 + 6 + 10 = 48, the full line width.
     */
    private fun headerRow(data: ReceiptData): String =
        col(label("Description", "", data), DESC_W, false) +
            col(label("Price", "", data), PRICE_W, true) +
            col(label("Qty", "", data), QTY_W, true) +
            col(label("Amount", "", data), AMOUNT_W, true)

    private fun itemRow(description: String, price: String, qty: String, amount: String): String =
        col(description, DESC_W, false) +
            col(price, PRICE_W, true) +
            col(qty, QTY_W, true) +
            col(amount, AMOUNT_W, true)

    /**
     * Greedy packing with single spaces. At width 10, "hello big world" gives "hello big" (9
     * characters) and "world". Runs of whitespace collapse into one space.
     */
    private fun wrapWords(text: String, width: Int): List<String> {
        val trimmed = text.trim()
        if (trimmed.isEmpty() || width <= 0) return emptyList()
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        trimmed.split(Regex("\\s+")).forEach { word ->
            when {
                // An overlong word first flushes the current line, then is cut into width-sized
                // pieces. For example, 25 characters at width 10 gives 10, 10 and 5.
                word.length > width -> {
                    if (line.isNotEmpty()) {
                        lines.add(line.toString())
                        line.clear()
                    }
                    word.chunked(width).forEach { lines.add(it) }
                }
                line.isEmpty() -> line.append(word)
                line.length + 1 + word.length <= width -> {
                    line.append(' ')
                    line.append(word)
                }
                else -> {
                    lines.add(line.toString())
                    line.clear()
                    line.append(word)
                }
            }
        }
        if (line.isNotEmpty()) lines.add(line.toString())
        return lines
    }

    private fun splitRow(left: String, right: String): String {
        val l = PrinterText.visual(left)
        val r = PrinterText.visual(right)
        // At least one space always separates the two sides. With 10 and 8 characters there are 30
        // spaces; with 30 and 25 there is 1 space, and the 56-character row is cut to 48, losing
        // the end of the right side.
        val space = (LINE_WIDTH - l.length - r.length).coerceAtLeast(1)
        val row = l + " ".repeat(space) + r
        return if (row.length > LINE_WIDTH) row.take(LINE_WIDTH) else row
    }

    private fun col(value: String, width: Int, rightAlign: Boolean): String {
        var s = value.let(PrinterText::visual)
        // Text longer than the column is cut, and shorter text is padded with spaces. For example,
        // a 12-character price in PRICE_W 10 keeps its first 10 characters.
        if (s.length > width) s = s.substring(0, width)
        return if (rightAlign) s.padStart(width, ' ') else s.padEnd(width, ' ')
    }

    private const val LINE_WIDTH = 48
    private const val DESC_W = 22
    private const val PRICE_W = 10
    private const val QTY_W = 6
    private const val AMOUNT_W = 10
    /**
     * A 384-pixel width yields 48 raster bytes per row.
     */
    private const val LOGO_MAX_WIDTH = 384
    private const val LOGO_MAX_HEIGHT = 180
    /**
     * Passed to QrCodeGenerator.generate as its size argument.
     */
    private const val QR_SIZE_PX = 192

    private class PrintStyle {
        var bold = false
        var large = false
        var center = false

        /**
         * Called before and after each build so no setting carries over between receipts.
         */
        fun reset() {
            bold = false
            large = false
            center = false
        }
    }
}
