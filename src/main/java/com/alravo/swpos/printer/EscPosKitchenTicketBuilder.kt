/*
 * Turns a KitchenTicketData into a single ESC/POS byte stream for a kitchen printer. It prints a
 * centred header, then left-aligned details, then each item, and ends with a cut. Every text line
 * goes through EscPosText, which picks the code page for that line. Style switches are written as
 * command bytes and mirrored in one shared PrintStyle. For that reason build locks the object and
 * resets the style around each ticket.
 */
package com.alravo.swpos.printer

import java.io.ByteArrayOutputStream

object EscPosKitchenTicketBuilder {

    /**
     * Width of the divider rules, counted in characters.
     */
    private const val LINE_WIDTH = 48

    private val INIT = byteArrayOf(0x1B, 0x40)
    private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    private val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)
    private val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)
    private val SIZE_DOUBLE = byteArrayOf(0x1D, 0x21, 0x11)
    private val SIZE_NORMAL = byteArrayOf(0x1D, 0x21, 0x00)
    private val CUT = byteArrayOf(0x1D, 0x56, 0x00)

    private val style = PrintStyle()

    /**
     * Locked on the object because every call shares one PrintStyle. The finally block clears the
     * style even when building throws.
     */
    fun build(data: KitchenTicketData): ByteArray = synchronized(this) {
        style.reset()
        try {
            buildBody(data)
        } finally {
            style.reset()
        }
    }

    /**
     * Each bold or large switch is turned off again before the next plain line, because the
     * printer keeps a mode until it is told otherwise. INIT is written first so the ticket starts
     * from the printer's initial mode.
     */
    private fun buildBody(data: KitchenTicketData): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(INIT)
        setCenter(out, true)
        setBold(out, true)
        setLarge(out, true)
        // A blank printer name prints the fallback title instead of an empty line.
        writeLine(out, data.printer.name.ifBlank { "Kitchen" })
        setLarge(out, false)
        setBold(out, false)

        if (data.companyName.isNotBlank()) {
            writeLine(out, data.companyName)
        }
        if (data.locationRegisterLine.isNotBlank()) {
            writeLine(out, data.locationRegisterLine)
        }
        writeLine(out, "")

        setBold(out, true)
        setLarge(out, true)
        writeLine(out, "Order #${data.saleIdDisplay}")
        setLarge(out, false)
        setBold(out, false)

        writeLine(out, "")
        setCenter(out, false)
        writeLine(out, data.formattedDateTime)
        if (data.employeeUsername.isNotBlank()) {
            writeLine(out, "Staff: ${data.employeeUsername}")
        }
        if (data.categoryLabel.isNotBlank()) {
            setBold(out, true)
            writeLine(out, data.categoryLabel)
            setBold(out, false)
        }
        writeLine(out, "-".repeat(LINE_WIDTH))

        // Quantity and name print large and bold. Blank variations and blank modifiers are
        // skipped, and an empty line separates items.
        for (line in data.lineItems) {
            setBold(out, true)
            setLarge(out, true)
            writeLine(out, "${line.quantity} x ${line.name}")
            setLarge(out, false)
            setBold(out, false)
            if (line.variationName.isNotBlank()) {
                writeLine(out, "  ${line.variationName}")
            }
            for (mod in line.modifierLines) {
                if (mod.isNotBlank()) {
                    writeLine(out, "  + $mod")
                }
            }
            writeLine(out, "")
        }

        // The two empty lines add paper feed after the closing rule, before CUT is sent.
        writeLine(out, "-".repeat(LINE_WIDTH))
        writeLine(out, "")
        writeLine(out, "")
        out.write(CUT)
        return out.toByteArray()
    }

    private class PrintStyle {
        var bold = false
        var large = false
        var center = false

        fun reset() {
            bold = false
            large = false
            center = false
        }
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

    private fun writeLine(out: ByteArrayOutputStream, text: String) {
        EscPosText.write(out, text)
    }
}
