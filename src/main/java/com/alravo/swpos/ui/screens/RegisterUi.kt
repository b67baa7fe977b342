/*
 * Renders a modal card for adding money to or removing it from a register drawer, and builds the
 * per-payment-type field list the card and its caller work with. The overlay holds no state of its
 * own: the selected type, amount text, note, submitting flag and error all come from the caller,
 * and every edit goes back through a callback, so a field changes on screen only once the caller
 * passes the new value back in. registerAmountFieldsFromStatus merges several maps keyed by
 * payment type into one RegisterAmountField per entry of types, in the same order.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alravo.swpos.R
import com.alravo.swpos.data.RegisterTracking
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.theme.SwposPrimaryButton
import com.alravo.swpos.ui.theme.SwposUi

/**
 * isAdd only swaps the title and button wording; submitting, dismissing and field handling behave
 * the same for both directions.
 */
@Composable
fun RegisterDrawerOverlay(
    isAdd: Boolean, paymentTypes: List<RegisterAmountField>, selectedType: String, amount: String, note: String,
    submitting: Boolean, errorMessage: String?,
    onSelectType: (String) -> Unit, onAmountChange: (String) -> Unit, onNoteChange: (String) -> Unit,
    onSubmit: () -> Unit, onDismiss: () -> Unit
) {
    Box(Modifier.fillMaxSize()) {
        // Declared before the Surface so it lies underneath the card and catches taps anywhere
        // outside it; indication = null means the dismissing tap shows no ripple.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                )
        )
        Surface(
            Modifier
                .align(Alignment.Center)
                .padding(24.dp)
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                // Swallows taps so they don't reach the dismissing scrim behind.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {}
                ),
            shape = RoundedCornerShape(16.dp),
            color = SwposUi.surface
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(
                    if (isAdd) stringResource(R.string.register_drawer_add_title) else stringResource(R.string.register_drawer_remove_title),
                    style = MaterialTheme.typography.titleLarge,
                    color = SwposUi.text
                )
                Spacer(Modifier.height(12.dp))
                // The chooser row appears only for two or more types; with zero or one entry,
                // onSelectType is never called from here and the selection rests entirely on the
                // selectedType the caller passes.
                if (paymentTypes.size > 1) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each chip gets weight(1f), so all chips share the row width equally and
                        // narrow as types are added rather than scrolling. A chip is highlighted
                        // only when its paymentType exactly equals selectedType, so an unmatched
                        // selectedType leaves every chip unhighlighted.
                        paymentTypes.forEach { entry ->
                            val selected = entry.paymentType == selectedType
                            Surface(
                                onClick = { onSelectType(entry.paymentType) },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(8.dp),
                                color = if (selected) SwposUi.navy else SwposUi.chip
                            ) {
                                Text(
                                    entry.label,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                                    style = MaterialTheme.typography.labelLarge,
                                    color = if (selected) Color.White else SwposUi.text
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
                AppTextField(
                    amount,
                    onAmountChange,
                    Modifier.fillMaxWidth(),
                    stringResource(R.string.register_drawer_amount)
                )
                Spacer(Modifier.height(12.dp))
                AppTextField(
                    note,
                    onNoteChange,
                    Modifier.fillMaxWidth(),
                    stringResource(R.string.register_notes),
                    singleLine = false
                )
                // The spacer sits inside the null check so no gap is left when there is no error.
                if (errorMessage != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(errorMessage, style = MaterialTheme.typography.bodyMedium, color = SwposUi.danger)
                }
                Spacer(Modifier.height(16.dp))
                // While submitting, the button is disabled and shows the saving text instead of
                // the add or remove action, so onSubmit cannot fire again until the caller clears
                // the flag.
                val actionTextRes = if (isAdd) R.string.register_drawer_add_action else R.string.register_drawer_remove_action
                SwposPrimaryButton(
                    if (submitting) stringResource(R.string.register_drawer_saving) else stringResource(actionTextRes),
                    onSubmit,
                    Modifier.fillMaxWidth(),
                    !submitting
                )
            }
        }
    }
}

/**
 * Missing keys and null maps both yield 0.0, while previous must be non-null. For example, types
 * ["cash", "card"], expected {cash=50.0} and keepInput {card="12"} give cash an input of
 * formatRegisterAmount(50.0) with expected 50.0, and card an input of "12" with expected 0.0.
 */
internal fun registerAmountFieldsFromStatus(
    types: List<String>,
    previous: Map<String, Double>,
    openAmounts: Map<String, Double>?,
    sales: Map<String, Double>?,
    additions: Map<String, Double>?,
    subtractions: Map<String, Double>?,
    expected: Map<String, Double>?,
    keepInput: Map<String, String> = emptyMap(),
): List<RegisterAmountField> = types.map { type ->
    val expectedAmount = expected?.get(type) ?: 0.0
    // keepInput takes precedence over the formatted expected amount, so text the user has already
    // typed survives a rebuild from fresh status data, while expectedAmount still reflects the
    // status.
    RegisterAmountField(
        paymentType = type,
        label = RegisterTracking.displayName(type),
        input = keepInput[type] ?: formatRegisterAmount(expectedAmount),
        previous = previous[type] ?: 0.0,
        openAmount = openAmounts?.get(type) ?: 0.0,
        sales = sales?.get(type) ?: 0.0,
        additions = additions?.get(type) ?: 0.0,
        subtractions = subtractions?.get(type) ?: 0.0,
        expected = expectedAmount
    )
}
