/*
 * Draws one category chip inside a lazy list, picked by index from an untyped item list. The class
 * holds that list, the selected id, a fallback colour and icon, and a tap callback. `invoke` casts
 * the item to `CategoryChipRow` and emits a tappable Surface. Tapping only passes the row to
 * `onCategorySelected`. Because `selectedCategoryId` is a fixed val, the highlight moves only when
 * the caller builds a new instance with the new id.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alravo.swpos.ui.theme.SwposUi

internal class CategoryChipBarItemsContent(
    private val items: List<*>,
    private val selectedCategoryId: Int,
    private val fallbackColor: Color,
    private val onCategorySelected: (CategoryChipRow) -> Unit,
    private val fallbackIcon: VectorPainter
) {
    // Chip for one category; id -1 stands for the "all categories" entry.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must be within `items`. An element that is not a `CategoryChipRow` makes this
        // cast throw `ClassCastException`.
        val c = items[index] as CategoryChipRow
        val selected = c.id == selectedCategoryId
        val isAll = c.id == -1
        // Only non-"all" rows use this colour, for their initial badge. Each row's colour string
        // goes to `parseCategoryColor`, with `fallbackColor` passed as the alternative.
        val color = if (isAll) SwposUi.navy else parseCategoryColor(c.color, fallbackColor)

        // A fixed 88dp width with a 64dp minimum height keeps chips uniform. The selected chip is
        // filled navy, so only unselected chips get the 1dp border to stand out from the surface.
        Surface(
            onClick = { onCategorySelected(c) },
            modifier = Modifier
                .width(88.dp)
                .heightIn(min = 64.dp),
            shape = RoundedCornerShape(12.dp),
            color = if (selected) SwposUi.navy else SwposUi.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = if (!selected) BorderStroke(1.dp, SwposUi.border) else null
        ) {
            // A category with its own picture shows it through CategoryChipBarIconContent; the
            // others keep the coloured initial badge below.
            if (!isAll && !c.image.isNullOrBlank()) {
                CategoryChipBarIconContent(isAll, selected, c, fallbackIcon, color)()
                return@Surface
            }
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The "all" entry shows `fallbackIcon` tinted to contrast with the background.
                // Every other category gets a coloured badge holding its initial.
                if (isAll) {
                    Icon(
                        painter = fallbackIcon,
                        contentDescription = c.name,
                        modifier = Modifier.width(24.dp).size(24.dp),
                        tint = if (selected) Color.White else SwposUi.onSurface
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .width(30.dp)
                            .height(24.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(color),
                        contentAlignment = Alignment.Center
                    ) {
                        // The badge shows the name's first character in upper case, so "drinks"
                        // becomes "D".
                        Text(
                            text = c.name.take(1).uppercase(),
                            color = Color.White,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                // The label stays on one line, so long category names are cut off rather than
                // making the chip taller.
                Text(
                    text = c.name,
                    color = if (selected) Color.White else SwposUi.onSurface,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
            }
        }
    }
}
