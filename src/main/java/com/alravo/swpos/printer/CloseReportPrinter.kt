/*
 * Turns a close report into one ESC/POS byte stream and sends it to one or more receipt printers.
 * build writes the centred bold title and optional company, then the left-aligned header rows,
 * then each section with a bold title, a rule and its rows, and ends with a footer and a paper
 * cut. Every row is fitted to a fixed column width by padding between label and value. print
 * builds the bytes once and sends the same array to every target.
 */
package com.alravo.swpos.printer

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.alravo.swpos.data.PrinterConfigStore
import com.alravo.swpos.data.PrinterRepository
import com.alravo.swpos.data.RestaurantSettings
import com.alravo.swpos.util.PrinterText
import java.io.ByteArrayOutputStream

object CloseReportPrinter {
    /**
     * Every rule and padded row is sized to this many columns.
     */
    private const val LINE_WIDTH = 48

    private val INIT = byteArrayOf(0x1B, 0x40)
    private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    private val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
    private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
    private val CUT = byteArrayOf(0x1D, 0x56, 0x00)

    /**
     * Sends the close report to every printer that should receive it.
     *
     * • Restaurant: prints to all Customer printers. Any failure makes the result a
     *   failure listing the distinct error messages; otherwise success if at least one
     *   printer accepted the job. Without Customer printers it falls back to the shop printer.
     * • Otherwise: prints to the configured shop printer and returns its result.
     */
    suspend fun print(context: Context, db: SQLiteDatabase, report: CloseReport): Result<Unit> {
        val bytes = build(report)
        if (!RestaurantSettings.isRestaurant(db)) {
            return ReceiptPrinter.sendBytes(context, PrinterConfigStore(context), bytes)
        }
        val printers = PrinterRepository().getCustomerPrinters(db)
        if (printers.isEmpty()) {
            return ReceiptPrinter.sendBytes(context, PrinterConfigStore(context), bytes)
        }
        var anySuccess = false
        val failures = mutableListOf<String>()
        // Every printer is tried in turn, so one failing printer does not stop the others.
        printers.forEach { printer ->
            val result = ReceiptPrinter.sendBytes(context, printer, bytes)
            if (result.isSuccess) {
                anySuccess = true
            }
            // When the exception has no message, its class name is recorded instead.
            result.exceptionOrNull()?.let { e ->
                failures += e.message ?: e.javaClass.simpleName
            }
        }
        return when {
            // Any failure makes the whole result fail, even if other printers succeeded.
            // distinct() merges repeated messages, so two printers that both report "Timeout" give
            // just "Timeout".
            failures.isNotEmpty() -> Result.failure(IllegalStateException(failures.distinct().joinToString("; ")))
            anySuccess -> Result.success(Unit)
            else -> Result.failure(IllegalStateException("No printer configured"))
        }
    }

    private fun build(report: CloseReport): ByteArray {
        val out = ByteArrayOutputStream()
        // The reset is written first so that alignment or bold state left from an earlier job does
        // not affect this report.
        out.write(INIT)
        out.write(ALIGN_CENTER)
        out.write(BOLD_ON)
        writeText(out, report.title)
        out.write(BOLD_OFF)
        if (report.company.isNotBlank()) writeText(out, report.company)
        writeText(out, "")
        out.write(ALIGN_LEFT)

        // Header rows go through writeRow and move to two lines when they are too long. Section
        // rows go straight through splitRow and are cut off instead.
        report.headerRows.forEach { row -> writeRow(out, row.label, row.value) }
        writeText(out, "-".repeat(LINE_WIDTH))

        report.sections.forEach { section ->
            writeText(out, "")
            out.write(BOLD_ON)
            writeText(out, section.title)
            out.write(BOLD_OFF)
            writeText(out, "-".repeat(LINE_WIDTH))
            section.rows.forEach { row ->
                if (row.bold) out.write(BOLD_ON)
                writeRaw(out, splitRow(row.label, row.value))
                if (row.bold) out.write(BOLD_OFF)
            }
        }

        writeText(out, "")
        writeText(out, "")
        out.write(ALIGN_CENTER)
        writeText(out, "Powered by Switcher")
        // Four empty lines move the paper on before CUT.
        repeat(4) { writeText(out, "") }
        out.write(CUT)
        return out.toByteArray()
    }

    private fun writeRow(out: ByteArrayOutputStream, left: String, right: String) {
        val l = PrinterText.visual(left)
        val r = PrinterText.visual(right)
        // Widths are measured on the PrinterText.visual form. A 30-column label and a 17-column
        // value need 48 columns and fit on one line. With an 18-column value they need 49, so
        // label and value print on separate lines.
        if (l.length + 1 + r.length <= LINE_WIDTH) {
            writeRaw(out, splitRow(left, right))
        } else {
            writeText(out, left)
            writeText(out, right)
        }
    }

    private fun splitRow(left: String, right: String): String {
        val l = PrinterText.visual(left)
        val r = PrinterText.visual(right)
        // For "Total" and "12.50", 48 − 5 − 5 gives 38 spaces. For a 40-column label and a
        // 10-column value the count is raised to 1, the text is 51 columns long, and take(48)
        // drops the last three characters of the value.
        val spaces = (LINE_WIDTH - l.length - r.length).coerceAtLeast(1)
        return (l + " ".repeat(spaces) + r).take(LINE_WIDTH)
    }

    private fun writeText(out: ByteArrayOutputStream, text: String) {
        EscPosText.write(out, text, visual = true)
    }

    private fun writeRaw(out: ByteArrayOutputStream, text: String) {
        // Used for text that splitRow has already passed through PrinterText.visual, so visual
        // is false here.
        EscPosText.write(out, text, visual = false)
    }
}
