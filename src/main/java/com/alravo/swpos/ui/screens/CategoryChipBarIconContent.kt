/*
 * Draws the body of one category chip: a 22 dp icon above a one-line label, centred in a
 * full-width column. The icon is chosen in a fixed order. The "all" chip gets the Apps icon, a
 * category with a non-blank image gets that image loaded asynchronously, and any other category
 * gets the generic Category icon. When isSelected is true, the vector icons and the label turn
 * white and the label becomes semi-bold. Unselected, the colours come from SwposUi and chipColor.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.alravo.swpos.ui.theme.SwposUi

internal class CategoryChipBarIconContent(
    private val isAll: Boolean,
    private val isSelected: Boolean,
    private val category: CategoryChipRow,
    private val fallbackIcon: VectorPainter,
    private val chipColor: Color,
) {
    @Composable
    operator fun invoke() {
        // Padding is 4 dp left and right and 8 dp top and bottom.
        Column(
            modifier = Modifier.fillMaxWidth().padding(4.dp, 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // isAll is checked first, so the "all" chip never shows category.image even when the
            // image is set.
            if (isAll) {
                // When unselected, this icon uses SwposUi.navy rather than chipColor, unlike the
                // generic icon below.
                Icon(Icons.Filled.Apps, null, modifier = Modifier.size(22.dp), tint = if (isSelected) Color.White else SwposUi.navy)
            } else if (!category.image.isNullOrBlank()) {
                // fallbackIcon is shown while the image loads and again if loading fails, so the
                // chip never ends up without an icon. No tint is applied, so selection does not
                // recolour the image.
                AsyncImage(
                    model = category.image,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    placeholder = fallbackIcon,
                    error = fallbackIcon,
                    contentScale = ContentScale.Fit,
                )
            } else {
                // This branch is reached when image is null, empty or only whitespace. When
                // unselected, it is tinted with chipColor.
                Icon(
                    Icons.Filled.Category,
                    null,
                    modifier = Modifier.size(22.dp),
                    tint = if (isSelected) Color.White else chipColor,
                )
            }
            Spacer(Modifier.height(4.dp))
            // Long names are cut to one line with an ellipsis, so every chip keeps the same label
            // height.
            Text(
                text = category.name,
                style = MaterialTheme.typography.labelSmall,
                color = if (isSelected) Color.White else SwposUi.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
