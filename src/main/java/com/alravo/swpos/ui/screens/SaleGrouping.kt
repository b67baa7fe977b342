package com.alravo.swpos.ui.screens

import kotlin.collections.Grouping

/** Dizeleri kendi değerlerine göre gruplar. */
private class SaleGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Each string is its own key, so eachCount counts occurrences, e.g. [a, b, a] gives {a=2,
     * b=1}.
     */
    override fun keyOf(element: String): String = element
}
