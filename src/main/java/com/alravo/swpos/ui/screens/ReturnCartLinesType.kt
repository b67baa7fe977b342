package com.alravo.swpos.ui.screens

import com.google.gson.reflect.TypeToken
import com.alravo.swpos.network.SaleCartItemDto

/** Gson type for the cart lines loaded for a return. */
class ReturnCartLinesType internal constructor() : TypeToken<List<SaleCartItemDto>>()
