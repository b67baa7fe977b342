/*
 * Renders a sales report screen from the state that ReportViewModel exposes. A segmented row picks
 * one ReportRange, and cards show the overall totals, the totals per payment type and the totals
 * per employee. Data only flows from the view model's state into the UI. The one input sent back
 * is the selected range, through onRangeSelected. While that state reports loading, a spinner
 * replaces every card below the range selector.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposUi
import com.alravo.swpos.ui.theme.SwposCard
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposHeader
import com.alravo.swpos.util.Money

/**
 * The default argument gets the view model from viewModel(), which scopes it to the nearest
 * ViewModelStoreOwner. A caller can still pass its own instance.
 */
@Composable
fun ReportScreen(
    navController: NavHostController,
    viewModel: ReportViewModel = viewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Each new
    // state it emits recomposes the whole screen through the delegated property.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The safe-drawing insets are applied before the 16/8 dp padding, so the screen margins sit
    // inside the system bars and cutouts rather than overlapping them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Back only pops the navigation stack and does not notify the view model.
        SwposHeader(stringResource(R.string.report_title), onBack = { navController.popBackStack() })

        Spacer(Modifier.height(16.dp))

        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // Buttons follow the declaration order of ReportRange.entries. Passing each index and
            // the entry count to itemShape rounds only the outer corners: with three entries,
            // index 0 is rounded on the left and index 2 on the right. A new enum entry gets a
            // button automatically but also needs a branch in rangeLabelRes.
            ReportRange.entries.forEachIndexed { index, range ->
                SegmentedButton(
                    selected = state.selectedRange == range,
                    onClick = { viewModel.onRangeSelected(range) },
                    shape = SegmentedButtonDefaults.itemShape(index, ReportRange.entries.size),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = SwposUi.navy,
                        activeContentColor = Color.White,
                        inactiveContainerColor = SwposUi.surface,
                        inactiveContentColor = SwposUi.text
                    )
                ) {
                    Text(stringResource(rangeLabelRes(range)))
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // During loading the previous figures are hidden instead of being shown under the new
        // range.
        if (state.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = SwposUi.navy)
            }
        } else {
            // The column fills the height left below the selector and scrolls on its own, so the
            // header and range buttons stay fixed on screen.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                SwposCard {
                    Text(
                        stringResource(R.string.report_totals),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = SwposUi.text
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.report_sales_count, state.totalSalesCount),
                        style = MaterialTheme.typography.bodyLarge,
                        color = SwposUi.muted
                    )
                    Spacer(Modifier.height(4.dp))
                    // The amount stays in integer cents until Money.centsToDisplay formats it into
                    // the report_total string resource.
                    Text(
                        stringResource(R.string.report_total, Money.centsToDisplay(state.totalSalesCents)),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = SwposUi.navy
                    )
                }

                SwposCard {
                    Text(
                        stringResource(R.string.report_by_payment),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = SwposUi.text
                    )
                    Spacer(Modifier.height(12.dp))
                    // Each breakdown card checks for emptiness on its own and shows the same
                    // no-sales texts, so one card can be empty while the other lists rows.
                    if (state.byPaymentType.isEmpty()) {
                        SwposEmptyState(
                            Icons.Filled.Assessment,
                            stringResource(R.string.report_no_sales),
                            stringResource(R.string.report_no_sales_hint)
                        )
                    } else {
                        // Each entry is destructured into a label and a cents amount. The rows
                        // appear in the order the collection provides.
                        state.byPaymentType.forEach { (paymentType, totalCents) ->
                            ReportRow(
                                label = paymentType,
                                value = Money.centsToDisplay(totalCents)
                            )
                        }
                    }
                }

                SwposCard {
                    Text(
                        stringResource(R.string.report_by_employee),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = SwposUi.text
                    )
                    Spacer(Modifier.height(12.dp))
                    if (state.byEmployee.isEmpty()) {
                        SwposEmptyState(
                            Icons.Filled.Assessment,
                            stringResource(R.string.report_no_sales),
                            stringResource(R.string.report_no_sales_hint)
                        )
                    } else {
                        // The first component is ignored and only the name is shown. Two employees
                        // with the same name therefore produce two rows with identical labels.
                        state.byEmployee.forEach { (_, name, totalCents) ->
                            ReportRow(
                                label = name,
                                value = Money.centsToDisplay(totalCents)
                            )
                        }
                    }
                }

                // This trailing space keeps the last card clear of the bottom edge when the list
                // is scrolled to its end.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Lays out one breakdown line. SpaceBetween places the label at the start and the value at the
 * end, so value columns align across rows.
 */
@Composable
private fun ReportRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge,
            color = SwposUi.text
        )
        Text(
            value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = SwposUi.navy
        )
    }
}

/**
 * The when is exhaustive over ReportRange and has no else branch. Adding an enum entry without a
 * label mapping therefore fails to compile instead of showing a wrong label.
 */
private fun rangeLabelRes(range: ReportRange): Int = when (range) {
    ReportRange.TODAY -> R.string.report_today
    ReportRange.THIS_WEEK -> R.string.report_this_week
    ReportRange.THIS_MONTH -> R.string.report_this_month
}
