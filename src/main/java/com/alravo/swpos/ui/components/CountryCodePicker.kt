/*
 * Shows a read-only field with the selected country's flag and dial code, and a scrollable list of
 * countries below it that opens on tap. The caller owns the selection: it passes `selectedIso` in
 * and gets the chosen `DialCountry` through `onCountrySelected`. Only the open or closed state is
 * held here. A tap on the transparent overlay box toggles that state, and picking a row reports
 * the country and then closes the list.
 */
package com.alravo.swpos.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.DialCountry
import com.alravo.swpos.util.PhoneDigits

@Composable
fun CountryCodePicker(
    selectedIso: String,
    onCountrySelected: (DialCountry) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
) {
    // Held with `remember`, so it is not kept across configuration changes and the list always
    // starts closed.
    var expanded by remember { mutableStateOf(false) }
    val country = PhoneDigits.countryForIso(selectedIso)
    // Raising the z-index while the list is open draws this box, and the list inside it, above its
    // siblings in the same parent.
    Box(modifier.zIndex(if (expanded) 2f else 0f)) {
        // The field is display-only: never start an input method, so no soft keyboard
        // appears. Taps are handled by the overlay box below.
        InterceptPlatformTextInput(remember { CountryCodePickerInterceptor }) {
            // A `dialCode` of 971 renders as the flag, two spaces, then "+971". `onValueChange` is
            // a no-op because the text only ever comes from `selectedIso`.
            OutlinedTextField(
                value = "${country.flag}  +${country.dialCode}",
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                label = label?.let { { Text(it) } },
                singleLine = true,
            )
        }
        // Declared after the field, so it sits on top of it and takes the taps. `matchParentSize`
        // sizes it to the Box without affecting how the Box is measured. A disabled picker ignores
        // taps and never opens.
        Box(
            Modifier
                .matchParentSize()
                .clickable(enabled = enabled) { expanded = !expanded }
        )
        if (expanded) {
            // The 56dp top padding places the list below the field. The 240dp cap makes longer
            // lists scroll inside the `LazyColumn` instead of growing further.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 56.dp)
                    .fillMaxWidth()
                    .heightIn(max = 240.dp),
                shape = RoundedCornerShape(12.dp),
                color = SwposUi.surface,
                border = BorderStroke(1.dp, SwposUi.border),
            ) {
                LazyColumn {
                    // Keys must be unique in a `LazyColumn`, so each `iso` in `COUNTRIES` may
                    // appear only once.
                    items(PhoneDigits.COUNTRIES, key = { it.iso }) { item ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The picker does not store the choice itself. The field
                                    // updates only when the caller passes the new `selectedIso`
                                    // back in.
                                    onCountrySelected(item)
                                    expanded = false
                                }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(item.flag, fontSize = 20.sp)
                            Text(
                                text = stringResource(countryNameRes(item.iso)),
                                modifier = Modifier.weight(1f),
                                color = SwposUi.text,
                            )
                            Text("+${item.dialCode}", color = SwposUi.muted)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps an ISO code to its display-name string resource. Codes outside the eight listed get the
 * same resource as "BH".
 */
private fun countryNameRes(iso: String): Int = when (iso) {
    "AE" -> R.string.country_uae
    "SA" -> R.string.country_saudi
    "EG" -> R.string.country_egypt
    "KW" -> R.string.country_kuwait
    "QA" -> R.string.country_qatar
    "BH" -> R.string.country_bahrain
    "OM" -> R.string.country_oman
    "IQ" -> R.string.country_iraq
    else -> R.string.country_bahrain
}
