package com.alravo.swpos.ui.keyboard

/**
 * Описание символьной кнопки арабской раскладки:
 * [normal] — печатаемое значение; [shifted] — значение для режима shift.
 * По умолчанию совпадает с [normal].
 */
internal data class ArabicKeyDef(
    val normal: String,
    val shifted: String = normal,
)
