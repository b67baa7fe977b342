package com.alravo.swpos.network

/** Resolved device name and whether it should be persisted. */
data class ResolvedDeviceName(val name: String, val persist: Boolean)
