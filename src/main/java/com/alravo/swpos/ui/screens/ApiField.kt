/*
 * Names the two API connection inputs, subdomain and API key.
 */
package com.alravo.swpos.ui.screens

internal enum class ApiField { Subdomain, ApiKey }
