package com.alravo.swpos.ui.screens

/** Filterwert für „Alle Status". */
const val STATUS_ALL = "ALL"
