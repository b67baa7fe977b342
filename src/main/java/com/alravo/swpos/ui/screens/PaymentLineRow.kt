/*
 * Draws one removable payment line in a lazy list. The row shows the payment type, which takes the
 * spare width, then the tendered amount formatted as money, then a delete button, and ends with a
 * divider. The row passes its index, not the line, back to onRemove, so the caller decides which
 * entry of its own list to drop.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.Money

/**
 * Riga di pagamento:
 * - tipo di pagamento
 * - importo versato
 * - pulsante per rimuovere la riga
 * seguita da un divisore.
 */
internal class PaymentLineRow(
    private val items: List<PaymentLine>,
    private val onRemove: (Int) -> Unit,
) {
    /**
     * Called once per list position; the index must be valid for items, or the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val line = items[i]
        // The row is at least 48dp tall with 4dp vertical padding, and the weighted type text
        // pushes the amount and the button to the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Descrizione
            Text(
                text = line.type,
                modifier = Modifier.weight(1f),
                color = SwposUi.text,
                style = MaterialTheme.typography.titleMedium
            )
            // Importo
            Text(
                text = Money.centsToDisplay(Money.toCents(line.tendered)),
                color = SwposUi.navy,
                style = MaterialTheme.typography.titleMedium
            )

            // Elimina riga
            IconButton(
                onClick = { onRemove(i) },
                content = {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = stringResource(R.string.pos_remove_payment),
                        tint = SwposUi.error
                    )
                }
            )
        }
        // The divider sits below the row rather than inside it, so every line gets its own
        // separator, the last one included.
        HorizontalDivider()
    }
}
