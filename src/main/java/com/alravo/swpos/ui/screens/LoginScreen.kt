/*
 * Drives a staged staff login screen entirely from the view model's uiState, rendering one step at
 * a time and routing every tap back to the view model. LoginScreen picks a step composable from
 * state.step, and each step only receives plain values and callbacks, so none of them holds login
 * state itself. Location and register choices share one generic grid that works on id/name pairs,
 * and selection maps the id back to the full object. When the state reports completion, the screen
 * navigates away and clears the back stack. Tiles and the PIN header share a circular avatar that
 * shows an image when one is given and an initial letter otherwise.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.alravo.swpos.R
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.ui.theme.SwposEmptyState
import com.alravo.swpos.ui.theme.SwposUi

/**
 * Profile-style login: pick employee → PIN → location → register.
 */
@Composable
fun LoginScreen(
    navController: NavHostController,
    viewModel: LoginViewModel = viewModel()
) {
    // Collects the view model's state so the screen recomposes on every emission; collection
    // pauses while the lifecycle is below STARTED, so updates made in the background show up on
    // return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on the completion flag, so the effect restarts only when that flag changes; the inner
    // check keeps the first run, and any later run with false, from navigating.
    LaunchedEffect(state.loginComplete) {
        if (state.loginComplete) {
            navController.navigate(Screen.RegisterOpen.nextRoute("main")) {
                // popUpTo(0) with inclusive removes every entry, including this login screen, so
                // pressing back after login cannot return here.
                popUpTo(0) { inclusive = true }
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The first step has no earlier step, so the back button and its spacing appear only on
        // later steps; the tap just calls goBack and leaves the step change to the view model.
        if (state.step != LoginStep.EMPLOYEE_SELECT) {
            IconButton(
                onClick = { viewModel.goBack() },
                modifier = Modifier.size(48.dp)
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = SwposUi.text)
            }
            Spacer(Modifier.height(8.dp))
        }

        when (state.step) {
            LoginStep.EMPLOYEE_SELECT -> EmployeeSelectStep(
                employees = state.employees,
                onSelect = viewModel::selectEmployee
            )
            // With no selected employee the name falls back to an empty string, which PinEntryStep
            // turns into a "?" avatar letter.
            LoginStep.PIN_ENTRY -> PinEntryStep(
                username = state.selectedEmployee?.username ?: "",
                image = state.selectedEmployee?.image,
                pinInput = state.pinInput,
                expectedLength = state.expectedPinLength,
                pinError = state.pinError,
                onDigit = viewModel::onPinDigit,
                onClear = viewModel::onPinClear,
                onBackspace = viewModel::onPinBackspace
            )
            // Locations are reduced to id/name pairs for the shared grid; the tapped id is looked
            // up again in the current list, and if it is no longer there the tap does nothing.
            LoginStep.LOCATION_SELECT -> ChoiceListStep(
                title = stringResource(R.string.login_select_location),
                names = state.locations.map { it.locationId to it.name },
                icon = Icons.Filled.Store,
                onSelect = { id ->
                    state.locations.find { it.locationId == id }?.let { viewModel.selectLocation(it) }
                }
            )
            // Same id round-trip as the location step, applied to registers.
            LoginStep.REGISTER_SELECT -> ChoiceListStep(
                title = stringResource(R.string.login_select_register),
                names = state.registers.map { it.registerId to it.name },
                icon = Icons.Filled.PointOfSale,
                onSelect = { id ->
                    state.registers.find { it.registerId == id }?.let { viewModel.selectRegister(it) }
                }
            )
        }
    }
}

@Composable
private fun EmployeeSelectStep(
    employees: List<EmployeeRow>,
    onSelect: (EmployeeRow) -> Unit
) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(R.string.login_who),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = SwposUi.text,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))

        // An empty employee list shows a placeholder instead of an empty grid, so the step is
        // never blank.
        if (employees.isEmpty()) {
            SwposEmptyState(
                icon = Icons.Filled.Person,
                title = stringResource(R.string.login_no_employees),
                subtitle = stringResource(R.string.login_no_employees_hint),
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Adaptive cells fit as many columns as can be at least 168dp wide. For example, 600dp
            // of grid width minus 8dp of content padding leaves 592dp, and (592 + 12) / (168 + 12)
            // gives 3 columns.
            val tile = remember(employees, onSelect) { EmployeeListItem(employees, onSelect) }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(168.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by employee id keeps each tile tied to its employee when the list
                // changes; the lazy grid throws if two employees share an id.
                items(
                    count = employees.size,
                    key = EmployeeListKeyAt({ it.id }, employees),
                    contentType = EmployeeListContentTypeAt(EmployeeListNoKey, employees),
                ) { index -> tile(this, index) }
            }
        }
    }
}

/**
 * Stateless PIN screen: the caller supplies the typed digits, expected length and error, and each
 * key press is forwarded through the three callbacks.
 */
@Composable
private fun PinEntryStep(
    username: String,
    image: String?,
    pinInput: String,
    expectedLength: Int,
    pinError: String?,
    onDigit: (Char) -> Unit,
    onClear: () -> Unit,
    onBackspace: () -> Unit
) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 400dp cap keeps the keypad compact on wide screens. At full width, each key is (400
        // − 2 × 8) / 3 = 128dp wide.
        Column(
            Modifier.widthIn(max = 400.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LoginAvatar(
                letter = username.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                image = image,
                size = 64.dp,
                enabled = true
            )
            Spacer(Modifier.height(12.dp))
            Text(
                username,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = SwposUi.text
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.login_enter_pin),
                style = MaterialTheme.typography.bodyLarge,
                color = SwposUi.muted
            )
            Spacer(Modifier.height(24.dp))

            // Only the length of the input reaches the dots, so the digits themselves are never
            // drawn.
            PinDots(entered = pinInput.length, expected = expectedLength)

            Spacer(Modifier.height(8.dp))
            // An empty string is shown when there is no error, and minLines keeps one line
            // reserved, so the keypad does not shift when an error appears or clears.
            Text(
                text = pinError ?: "",
                style = MaterialTheme.typography.bodyLarge,
                color = SwposUi.danger,
                minLines = 1
            )

            Spacer(Modifier.height(16.dp))
            PinKeypad(onDigit = onDigit, onClear = onClear, onBackspace = onBackspace)
        }
    }
}

@Composable
private fun PinDots(entered: Int, expected: Int) {
    // At least one dot is always drawn, even when the expected length is zero or negative. Dots
    // are filled from the left: expected 4 with 2 entered gives two navy and two border-coloured
    // dots, and input longer than expected just fills every dot.
    val count = maxOf(expected, 1)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        repeat(count) { index ->
            val filled = index < entered
            Box(
                Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(if (filled) SwposUi.navy else SwposUi.border)
            )
        }
    }
}

@Composable
private fun PinKeypad(onDigit: (Char) -> Unit, onClear: () -> Unit, onBackspace: () -> Unit) {
    // Each label is either a control key ("C", "⌫") or a single-digit string; the click handler
    // depends on that split.
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("C", "0", "⌫")
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { key ->
                    val clearOrBack = key == "C" || key == "⌫"
                    Surface(
                        onClick = {
                            when (key) {
                                "C" -> onClear()
                                "⌫" -> onBackspace()
                                else -> onDigit(key.first())
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = if (clearOrBack) SwposUi.surface else SwposUi.navy,
                        border = if (clearOrBack) BorderStroke(1.dp, SwposUi.border) else null
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // Backspace is drawn as an icon with a content description, while "C"
                            // and the digits are drawn as text.
                            if (key == "⌫") {
                                Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = stringResource(R.string.cd_backspace), tint = SwposUi.text)
                            } else {
                                Text(
                                    text = key,
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.SemiBold,
                                    color = if (clearOrBack) SwposUi.text else Color.White
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Generic picker over (id, name) pairs, so the location and register steps share one layout and
 * report only the chosen id.
 */
@Composable
private fun ChoiceListStep(
    title: String,
    names: List<Pair<Int, String>>,
    icon: ImageVector,
    onSelect: (Int) -> Unit
) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = SwposUi.text,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))

        // Shows a shared "nothing available" placeholder with the caller's icon when there is
        // nothing to pick.
        if (names.isEmpty()) {
            SwposEmptyState(
                icon = icon,
                title = stringResource(R.string.login_nothing_available),
                subtitle = stringResource(R.string.login_nothing_available_hint),
                modifier = Modifier.fillMaxSize()
            )
        } else {
            val tile = remember(names, onSelect) { ChoiceListItem(names, onSelect) }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(180.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keys each item by its id; duplicate ids throw in the lazy grid, so ids must be
                // unique within one list.
                items(
                    count = names.size,
                    key = ChoiceListKeyAt({ it.first }, names),
                    contentType = ChoiceListContentTypeAt(ChoiceListNoKey, names),
                ) { index -> tile(this, index) }
            }
        }
    }
}

/**
 * Public tile shared beyond this screen; when disabled it ignores clicks and switches to the chip
 * background and muted text and avatar colours.
 */
@Composable
fun LoginChoiceTile(
    title: String,
    iconLetter: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    subtitle: String? = null,
    image: String? = null
) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = if (enabled) SwposUi.surface else SwposUi.chip,
        border = BorderStroke(1.dp, SwposUi.border)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            LoginAvatar(letter = iconLetter, image = image, size = 40.dp, enabled = enabled)
            Spacer(Modifier.height(8.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Medium,
                color = if (enabled) SwposUi.text else SwposUi.muted,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // isNullOrBlank also smart-casts subtitle to non-null, so the Text below can use it
            // directly, and blank subtitles add no space.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = SwposUi.muted,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Circular avatar whose clip also applies to a loaded image, so photos and letters share the same
 * round shape.
 */
@Composable
private fun LoginAvatar(letter: String, image: String?, size: Dp, enabled: Boolean) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (enabled) SwposUi.navy else SwposUi.muted),
        contentAlignment = Alignment.Center
    ) {
        // A blank image string counts as no image, so the letter is shown instead of starting a
        // Coil load.
        if (!image.isNullOrBlank()) {
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = letter,
                style = if (size >= 56.dp) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = Color.White
            )
        }
    }
}
