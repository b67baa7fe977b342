/*
 * Two constants that tell the From target apart from the To target.
 */
package com.alravo.swpos.ui.screens

/**
 * Being private, it is visible only within this file.
 */
private enum class SalesExportDateTarget { From, To }
