/*
 * Building blocks the screens share: the header row, the card, the primary button and the empty
 * state, all drawn in SwposUi colours.
 */
package com.alravo.swpos.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alravo.swpos.R

/** A back arrow (when [onBack] is set), the title with an optional subtitle, a count badge and a register chip. */
@Composable
fun SwposHeader(
    title: String,
    subtitle: String? = null,
    countLabel: String? = null,
    registerLabel: String? = null,
    onBack: (() -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                // The arrow's spoken label comes from the action_back string resource, and its
                // navy tint matches the text of the badge chips.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back), tint = SwposUi.navy)
            }
            // This gap exists only when the arrow is drawn, so a header without onBack starts its
            // title at the row's left edge.
            Spacer(Modifier.width(4.dp))
        }
        // Weight 1f gives the title column all the width the arrow and chips leave, which pushes
        // the chips to the right end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = SwposUi.text)
            // A subtitle that is null, empty or only whitespace draws nothing, leaving the title
            // alone in the column.
            if (!subtitle.isNullOrBlank()) Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = SwposUi.muted)
        }
        // listOfNotNull drops absent labels and keeps their order: with only registerLabel set,
        // one chip appears, and with both set, the count chip comes first.
        for (label in listOfNotNull(countLabel, registerLabel)) {
            // Every chip gets its own 8 dp spacer, so the title and each chip are 8 dp apart.
            Spacer(Modifier.width(8.dp))
            // RoundedCornerShape(50) is a percentage of the chip's size, so the ends are fully
            // rounded into a pill whatever the label length.
            Text(
                label,
                Modifier.background(SwposUi.chip, RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 4.dp),
                color = SwposUi.navy,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Puts any column content inside a rounded, bordered surface with 16 dp of inner padding.
 */
@Composable
fun SwposCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is chained after the caller's modifier, so the card always asks for the full
    // width that modifier leaves it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = SwposUi.surface,
        border = BorderStroke(1.dp, SwposUi.border),
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/**
 * Draws a full-width button at least 48 dp tall, with white text on a fill that defaults to navy.
 */
@Composable
fun SwposPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = SwposUi.navy,
) {
    // Only the enabled container and content colours are overridden, so a disabled button uses
    // ButtonDefaults' own disabled colours rather than the color argument.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Centres an icon, a title and an optional subtitle, for screens with nothing to show.
 */
@Composable
fun SwposEmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null content description marks the icon as decorative, leaving the title text to carry
        // the meaning.
        Icon(icon, null, Modifier.size(48.dp), tint = SwposUi.muted)
        Spacer(Modifier.heightIn(min = 12.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, color = SwposUi.text, textAlign = TextAlign.Center)
        // This uses the same blank check as the header subtitle, so an empty string adds no line
        // and no gap.
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = SwposUi.muted, textAlign = TextAlign.Center)
        }
    }
}
