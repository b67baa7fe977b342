/*
 * Shows the item catalog: it reads the ItemsViewModel's UI state, draws a header, a search field
 * and then a loading spinner, an empty state or a two-column card grid. Each keystroke in the
 * search field goes to the view model, and the field's text comes back through the state. Each
 * card shows a name, a price formatted via Money, and five labelled fields. Blank fields show a
 * shared placeholder string.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.alravo.swpos.R
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.theme.SwposCard
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.util.Money

@Composable
fun ItemsScreen(
    navController: NavHostController,
    viewModel: ItemsViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // whole screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        SwposHeader(
            title = stringResource(R.string.items_title),
            subtitle = if (!state.isLoading) {
                stringResource(R.string.items_count, state.items.size)
            } else {
                null
            },
            onBack = { navController.popBackStack() },
        )
        Spacer(Modifier.height(16.dp))
        // The field shows state.searchQuery rather than local state, so typed text only appears
        // once the view model puts it back into uiState.
        AppTextField(
            value = state.searchQuery,
            onValueChange = viewModel::onSearchQueryChange,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(R.string.items_search),
            singleLine = true,
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            extraTrailingIcon = if (state.searchQuery.isEmpty()) null else {
                {
                    IconButton(onClick = { viewModel.onSearchQueryChange("") }) {
                        Icon(Icons.Filled.Clear, contentDescription = stringResource(R.string.customer_clear_search))
                    }
                }
            },
        )
        Spacer(Modifier.height(16.dp))
        // Loading is checked first, so the spinner wins even if items from an earlier load are
        // still in the state.
        if (state.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = SwposUi.navy)
            }
        } else if (state.items.isEmpty()) {
            SwposEmptyState(
                icon = Icons.Filled.Inventory2,
                title = stringResource(R.string.items_none),
                subtitle = stringResource(
                    if (state.searchQuery.isBlank()) R.string.items_none_hint
                    else R.string.items_no_match_hint,
                ),
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by itemId keeps each card's identity across filtering and reloads. Lazy
                // grids require keys to be unique, so two rows sharing an itemId would throw at
                // layout time.
                items(state.items, key = { it.itemId }) { row ->
                    ItemCatalogRow(row)
                }
            }
        }
    }
}

@Composable
private fun ItemCatalogRow(row: ItemDisplayRow) {
    // The placeholder is resolved once per card and reused by all five field rows below.
    val emptyValue = stringResource(R.string.items_value_empty)
    SwposCard {
        Text(
            text = row.name,
            style = MaterialTheme.typography.titleMedium,
            color = SwposUi.text,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = Money.centsToDisplay(Money.toCents(row.unitPrice)),
            style = MaterialTheme.typography.titleMedium,
            color = SwposUi.navy,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(8.dp))
        // ifBlank swaps empty or whitespace-only values for the placeholder, so a quantity of "  "
        // shows items_value_empty instead of an invisible line.
        ItemMetaRow(stringResource(R.string.items_field_number), row.itemNumber.ifBlank { emptyValue })
        ItemMetaRow(stringResource(R.string.items_field_product_id), row.productId.ifBlank { emptyValue })
        ItemMetaRow(stringResource(R.string.items_field_qty), row.quantity.ifBlank { emptyValue })
        ItemMetaRow(stringResource(R.string.items_field_variations), row.variations.ifBlank { emptyValue })
        ItemMetaRow(stringResource(R.string.items_field_attributes), row.attributes.ifBlank { emptyValue })
    }
}

@Composable
private fun ItemMetaRow(label: String, value: String) {
    Column(
        modifier = Modifier.padding(top = 4.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = SwposUi.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            color = SwposUi.text,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
