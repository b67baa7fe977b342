/*
 * Two constants that tell the From target apart from the To target.
 */
package com.alravo.swpos.ui.screens

/**
 * Which end of the sales export date range the calendar is editing.
 */
internal enum class SalesExportDateTarget { From, To }
