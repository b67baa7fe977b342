package com.alravo.swpos.ui.screens

import com.alravo.swpos.util.DialCountry

/** Default dial country used for a new sale. */
internal fun PosViewModel.defaultSaleCountry(): DialCountry = loadDefaultCountry()
