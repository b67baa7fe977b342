package com.alravo.swpos.ui.screens

/** Whether this terminal is tracking a register and, if so, the session state. */
enum class RegisterHubStatus { LOADING, NOT_TRACKING, OPEN, CLOSED, UNKNOWN }
