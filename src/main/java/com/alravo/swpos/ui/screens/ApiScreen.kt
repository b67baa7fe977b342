/*
 * Lets the user enter the subdomain and API key for the point-of-sale backend, check them against
 * the server and then save them. Both fields start from ApiConfigStore, and a connection test runs
 * through testConnection, which turns the HTTP result into a ConnectionState. Any edit resets that
 * state to Idle, so the Continue button appears only after a successful test of the current
 * values. Continue saves those values and navigates to the Sync screen. The layout works with an
 * in-app virtual keyboard: content is padded by the keyboard's height, and the focused field is
 * scrolled into view once the padding has settled.
 */
package com.alravo.swpos.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.alravo.swpos.R
import com.alravo.swpos.data.ApiConfigStore
import com.alravo.swpos.navigation.Screen
import com.alravo.swpos.network.RetrofitFactory
import com.alravo.swpos.ui.components.AppTextField
import com.alravo.swpos.ui.keyboard.LocalVirtualKeyboard
import com.alravo.swpos.ui.theme.SwposCard
import com.alravo.swpos.ui.theme.SwposUi

import java.io.IOException

import kotlinx.coroutines.launch

@Composable
fun ApiScreen(navController: NavHostController) {
    // The context is used both to build the config store and to resolve error strings inside
    // testConnection.
    val context = LocalContext.current
    // Remembered so the store is built once per composition rather than on every recomposition.
    val apiConfigStore = remember { ApiConfigStore(context) }
    val scope = rememberCoroutineScope()
    val virtualKeyboard = LocalVirtualKeyboard.current
    val scrollState = rememberScrollState()
    // Each text field gets its own requester; the one belonging to the focused field is kept in
    // focusedReveal so the effect below knows what to scroll to.
    val subdomainRevealRequester = remember { BringIntoViewRequester() }
    val apiKeyRevealRequester = remember { BringIntoViewRequester() }
    var focusedReveal by remember { mutableStateOf<BringIntoViewRequester?>(null) }
    // Starts as Subdomain, so the keyboard toggle targets the subdomain field until the API key
    // field gains focus.
    var focusedField by remember { mutableStateOf(ApiField.Subdomain) }
    var apiKeyVisible by remember { mutableStateOf(false) }
    // Stored values that are null become empty strings, which leaves the test button disabled
    // until both fields have non-blank text.
    // The holders themselves go to runConnectionTest, which reads the fields and writes the result.
    val subdomainState = remember { mutableStateOf(apiConfigStore.getSubdomain().orEmpty()) }
    var subdomain by subdomainState
    val apiKeyState = remember { mutableStateOf(apiConfigStore.getApiKey().orEmpty()) }
    var apiKey by apiKeyState
    // Goes Idle, then Loading while a test runs, then Success or Error, and back to Idle whenever
    // either field changes.
    val connectionState = remember { mutableStateOf<ConnectionState>(ConnectionState.Idle) }
    var state by connectionState

    val isLoading = state is ConnectionState.Loading
    // Whitespace-only input cannot be tested because isNotBlank rejects it; the values sent are
    // trimmed anyway.
    val canTest = !isLoading && subdomain.isNotBlank() && apiKey.isNotBlank()
    val isConnected = state is ConnectionState.Success
    val keyboardVisible = virtualKeyboard.isVisible
    val density = LocalDensity.current
    // Bottom navigation bar inset, in dp, used to avoid counting that strip twice, since the outer
    // box already pads for safe drawing.
    val navBarDp = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    // Padding to reserve under the content for the keyboard: zero when it is hidden, otherwise the
    // keyboard's occupied height minus the nav bar inset.
    val keyboardTotalDp = when {
        !keyboardVisible -> 0.dp
        else -> {
            // Example: occupiedHeight 300dp and a 48dp nav bar give 252dp; an occupiedHeight of
            // 40dp gives -8dp, floored to 0dp.
            val computed = (virtualKeyboard.occupiedHeight - navBarDp).coerceAtLeast(0.dp)
            // A zero result means the height is not known yet, so a fixed 320dp is reserved until
            // a real measurement arrives.
            if (computed > 0.dp) computed else 320.dp
        }
    }

    // Restarts whenever visibility, the focused field or the keyboard height changes, so a new
    // focus or a resized keyboard triggers a fresh scroll.
    LaunchedEffect(keyboardVisible, focusedReveal, keyboardTotalDp) {
        // Nothing is scrolled until a field has reported focus, and nothing is scrolled while the
        // keyboard is hidden, because the content is not obscured then.
        val request = focusedReveal ?: return@LaunchedEffect
        if (!keyboardVisible) return@LaunchedEffect
        // Let the keyboard padding settle for two frames before scrolling the field into view.
        withFrameNanos { }
        withFrameNanos { }
        request.bringIntoView()
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(SwposUi.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Gives the inner column a minimum height for vertical centering, because inside
        // verticalScroll the height is unbounded. Example: maxHeight 800dp with the keyboard
        // hidden gives 752dp; with a 252dp keyboard it gives 500dp.
        val minContentHeight = (maxHeight - keyboardTotalDp - 48.dp).coerceAtLeast(0.dp)
        // The bottom padding shrinks the scrollable viewport above the keyboard, so bringIntoView
        // can move a field into the visible part.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = keyboardTotalDp)
                .verticalScroll(scrollState),
        ) {
            // Content is centered when the keyboard is hidden and pinned to the top when it is
            // shown, keeping the fields near the top of the reduced space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = minContentHeight)
                    .padding(24.dp),
                verticalArrangement = if (keyboardVisible) Arrangement.Top else Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Caps the form at 480dp wide on large screens while still filling narrow ones.
                Column(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The logo banner is dropped while the keyboard is open to free vertical room
                    // for the fields.
                    if (!keyboardVisible) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(SwposUi.navy, RoundedCornerShape(12.dp))
                                .padding(vertical = 20.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                painter = painterResource(R.drawable.sw_logo_white_full),
                                contentDescription = stringResource(R.string.app_title),
                                modifier = Modifier.size(100.dp),
                            )
                        }
                        Spacer(Modifier.height(24.dp))
                    }
                    Text(
                        text = stringResource(R.string.api_title),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = SwposUi.text,
                        textAlign = TextAlign.Center,
                    )
                    // The hint text is hidden together with the logo for the same reason.
                    if (!keyboardVisible) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.api_hint),
                            style = MaterialTheme.typography.bodyMedium,
                            color = SwposUi.muted,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                    SwposCard {
                        // Typing clears any previous result, so a success or error message never
                        // describes values other than those shown.
                        AppTextField(
                            value = subdomain,
                            onValueChange = { subdomain = it; state = ConnectionState.Idle },
                            modifier = Modifier
                                .fillMaxWidth()
                                .revealWhenFocused(
                                    subdomainRevealRequester,
                                    onFocusRequest = {
                                        focusedReveal = subdomainRevealRequester
                                        focusedField = ApiField.Subdomain
                                    },
                                ),
                            label = stringResource(R.string.api_subdomain),
                            singleLine = true,
                            enabled = !isLoading,
                        )
                        Spacer(Modifier.height(16.dp))
                        // Editing is disabled while a test runs, so the values sent cannot change
                        // under it.
                        AppTextField(
                            value = apiKey,
                            onValueChange = { apiKey = it; state = ConnectionState.Idle },
                            modifier = Modifier
                                .fillMaxWidth()
                                .revealWhenFocused(
                                    apiKeyRevealRequester,
                                    onFocusRequest = {
                                        focusedReveal = apiKeyRevealRequester
                                        focusedField = ApiField.ApiKey
                                    },
                                ),
                            label = stringResource(R.string.api_key),
                            singleLine = true,
                            enabled = !isLoading,
                            visualTransformation = if (apiKeyVisible) {
                                // When shown, the key is rendered as plain text.
                                VisualTransformation.None
                            } else {
                                // When hidden, the key is masked; the stored value itself is
                                // unchanged.
                                PasswordVisualTransformation()
                            },
                            extraTrailingIcon = {
                                IconButton(
                                    onClick = { apiKeyVisible = !apiKeyVisible },
                                    enabled = !isLoading,
                                ) {
                                    // The icon shows the action the tap will perform, not the
                                    // current state.
                                    Icon(
                                        imageVector = if (apiKeyVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                        contentDescription = stringResource(
                                            if (apiKeyVisible) R.string.cd_hide_api_key else R.string.cd_show_api_key,
                                        ),
                                        tint = Color.Black,
                                    )
                                }
                            },
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Toggles the virtual keyboard. When opening, it binds the keyboard to the
                        // current value of the last focused field, and its change callback updates
                        // that field and resets the result exactly as direct typing does.
                        IconButton(
                            onClick = {
                                if (virtualKeyboard.isVisible) {
                                    virtualKeyboard.hide()
                                } else when (focusedField) {
                                    // Any field other than ApiKey falls through to the subdomain
                                    // branch.
                                    ApiField.ApiKey -> virtualKeyboard.show(
                                        apiKey,
                                        onTextChange = { apiKey = it; state = ConnectionState.Idle },
                                    )
                                    else -> virtualKeyboard.show(
                                        subdomain,
                                        onTextChange = { subdomain = it; state = ConnectionState.Idle },
                                    )
                                }
                            },
                            enabled = !isLoading,
                        ) {
                            Icon(
                                imageVector = if (keyboardVisible) Icons.Filled.KeyboardHide else Icons.Filled.Keyboard,
                                contentDescription = stringResource(
                                    if (keyboardVisible) R.string.cd_close_keyboard else R.string.cd_open_keyboard,
                                ),
                                tint = Color.Black,
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // Idle and Loading show no status row; Success names the company returned by
                    // the server.
                    when (val s = state) {
                        is ConnectionState.Success -> StatusRow(
                            icon = ComposableSingletonsApiScreen.lambda189395209,
                            text = stringResource(R.string.api_connected_to, s.company),
                            color = SwposUi.accent,
                        )
                        is ConnectionState.Error -> StatusRow(
                            icon = ComposableSingletonsApiScreen.lambda1145416786,
                            text = s.message,
                            color = SwposUi.danger,
                        )
                        else -> Unit
                    }
                    // Adds space below the status row only when one is shown.
                    if (state is ConnectionState.Success || state is ConnectionState.Error) {
                        Spacer(Modifier.height(16.dp))
                    }
                    // Continue replaces the test button only after a successful test; any later
                    // edit resets the state and brings the test button back.
                    if (isConnected) {
                        // Saves the same trimmed values that were tested, then moves to the Sync
                        // route.
                        Button(
                            onClick = {
                                apiConfigStore.saveConfig(subdomain.trim(), apiKey.trim())
                                navController.navigate(Screen.Sync.route)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = SwposUi.accent,
                                contentColor = Color.White,
                            ),
                            content = ComposableSingletonsApiScreen.lambda1261049880,
                        )
                    } else {
                        // The test runs in the screen's coroutine scope. runConnectionTest sets
                        // Loading first, which disables the fields and this button, and replaces it
                        // with whatever testConnection returns.
                        Button(
                            onClick = {
                                scope.launch {
                                    runConnectionTest(context, connectionState, subdomainState, apiKeyState)
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            enabled = canTest,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = SwposUi.navy,
                                contentColor = Color.White,
                                disabledContainerColor = SwposUi.border,
                                disabledContentColor = SwposUi.muted,
                            ),
                        ) {
                            // The spinner sits beside the label while the request is in flight.
                            if (isLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp,
                                )
                                Spacer(Modifier.size(8.dp))
                            }
                            Text(stringResource(R.string.api_test_connection))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Registers the requester on the field and reports it to the caller each time the field gains
 * focus. Losing focus reports nothing, so focusedReveal keeps the last focused field.
 */
private fun Modifier.revealWhenFocused(
    requester: BringIntoViewRequester,
    onFocusRequest: (BringIntoViewRequester) -> Unit,
): Modifier = bringIntoViewRequester(requester)
    .onFocusChanged { focusState ->
        if (focusState.isFocused) onFocusRequest(requester)
    }

/**
 * Shows an icon and a colored message on one row. The polite live region makes accessibility
 * services announce a new result without interrupting other speech.
 */
@Composable
private fun StatusRow(
    icon: @Composable () -> Unit,
    text: String,
    color: androidx.compose.ui.graphics.Color,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Text(text = text, style = MaterialTheme.typography.bodyLarge, color = color)
    }
}

/**
 * Calls the settings endpoint with the given subdomain and key and maps the outcome to a
 * ConnectionState. Error messages are resolved through the context so they are ready to display.
 */
internal suspend fun testConnection(
    context: Context,
    subdomain: String,
    apiKey: String,
): ConnectionState =
    try {
        // The client is built for each test from the subdomain, so a changed subdomain always gets
        // a fresh base.
        val api = RetrofitFactory.create(subdomain)
        val resp = api.getSettings(apiKey)
        when {
            resp.isSuccessful -> {
                // A successful response still counts as a failure unless its body carries a
                // non-blank company name. For example, a 200 response with no company yields the
                // HTTP error message with code 200.
                val company = resp.body()?.company
                if (company.isNullOrBlank()) {
                    ConnectionState.Error(context.getString(R.string.api_http_error, resp.code()))
                } else {
                    ConnectionState.Success(company)
                }
            }
            // 401 and 403 are both reported as an invalid key rather than as a generic HTTP error.
            resp.code() == 401 || resp.code() == 403 ->
                ConnectionState.Error(context.getString(R.string.api_invalid_key))
            else ->
                ConnectionState.Error(context.getString(R.string.api_http_error, resp.code()))
        }
    } catch (e: IllegalArgumentException) {
        // An IllegalArgumentException raised while building the client or making the call gets the
        // same unreachable message as a network failure.
        ConnectionState.Error(context.getString(R.string.api_unreachable))
    } catch (e: IOException) {
        // I/O failures such as DNS errors, timeouts or refused connections become the unreachable
        // message.
        ConnectionState.Error(context.getString(R.string.api_unreachable))
    }
