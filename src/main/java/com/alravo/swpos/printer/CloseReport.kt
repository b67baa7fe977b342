/*
 * Close report content: title, company, header rows and titled sections.
 */
package com.alravo.swpos.printer

data class CloseReport(
    val title: String,
    val company: String,
    val headerRows: List<CloseReportRow>,
    val sections: List<CloseReportSection>
)
