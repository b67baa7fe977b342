/*
 * Renders an outlined text field whose text is entered through the app's on-screen keyboard, taken
 * from LocalVirtualKeyboard, instead of the system IME. The system keyboard is kept away in three
 * ways: it is hidden on every click and focus change, showKeyboardOnFocus is false, and
 * AppTextFieldInterceptor swallows the request to start it. The field registers with the
 * controller under a remembered identity key and passes it the current value and callback whenever
 * either changes. The keyboard can open on first display, on a click or first focus, or from the
 * trailing icon, which also closes it.
 */
package com.alravo.swpos.ui.components

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alravo.swpos.R
import com.alravo.swpos.ui.keyboard.LocalVirtualKeyboard
import com.alravo.swpos.ui.keyboard.VirtualKeyboardController

/**
 * Поле ввода, работающее с экранной клавиатурой [VirtualKeyboardController] вместо системной IME.
 * Клавиатура открывается кликом по полю (если включено [openKeyboardOnClick]),
 * иконкой справа или сразу при показе поля ([openKeyboardWhenShown]).
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leadingIcon: (@Composable () -> Unit)? = null,
    extraTrailingIcon: (@Composable () -> Unit)? = null,
    openKeyboardOnClick: Boolean = false,
    showKeyboardIcon: Boolean = true,
    /** Фон поля; `null` — стандартные цвета M3. */
    containerColor: Color? = null,
    /** Цвет текста ввода; `null` — цвет из темы. */
    textColor: Color? = null,
    keyboardIconTint: Color = Color.Black,
    openKeyboardWhenShown: Boolean = false,
    textAlign: TextAlign = TextAlign.Unspecified,
) {
    val controller = LocalVirtualKeyboard.current
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    /** Уникальный ключ поля для [VirtualKeyboardController]. Не меняется при рекомпозиции. */
    val fieldKey = remember { Any() }
    val interactionSource = remember { MutableInteractionSource() }
    // Uptime in milliseconds of the last time focus opened the keyboard, with 0 meaning never. The
    // icon handler reads it so that an icon tap right after focus opened the keyboard does not
    // close it again.
    val lastBlockedInputMillis = remember { mutableLongStateOf(0L) }
    // Holds the focus state from the previous callback, so the keyboard opens only when focus goes
    // from lost to gained, not on every repeated focus event.
    var hadFocusOnScreen by remember { mutableStateOf(false) }
    // Read during composition and used only to choose the trailing icon and its content
    // description.
    val shownForThisField = controller.isShownFor(fieldKey)

    // Restarts whenever the text or the callback changes. This way the controller always holds
    // this field's latest value and its current lambda under fieldKey, and never a stale one
    // captured earlier.
    LaunchedEffect(value, onValueChange) {
        controller.syncFromField(fieldKey, value, onValueChange)
    }

    // Keyed only on the flag, so it runs on first composition and again only when the flag
    // changes. `enabled` is read at that moment, so enabling the field later does not open the
    // keyboard by itself.
    LaunchedEffect(openKeyboardWhenShown) {
        if (openKeyboardWhenShown) {
            if (enabled) {
                softwareKeyboardController?.hide()
                controller.show(value, onValueChange, fieldKey)
            }
        }
    }

    // Builds on the caller's modifier. The click handler shares interactionSource with the text
    // field and draws no ripple. It is active only when both openKeyboardOnClick and enabled are
    // true.
    val keyboardOpenMod = modifier
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = openKeyboardOnClick && enabled,
        ) {
            if (enabled) {
                softwareKeyboardController?.hide()
                controller.show(value, onValueChange, fieldKey)
            }
        }
        .onFocusChanged { state ->
            softwareKeyboardController?.hide()
            // The system keyboard has already been hidden for every focus change, whether focus
            // was gained or lost. The on-screen keyboard opens only on the transition into focus,
            // and only when click-to-open is on.
            if (openKeyboardOnClick && enabled && state.isFocused && !hadFocusOnScreen) {
                // Marks the start of the 350 ms window in which the icon handler always shows the
                // keyboard instead of toggling it off.
                lastBlockedInputMillis.value = SystemClock.uptimeMillis()
                softwareKeyboardController?.hide()
                controller.show(value, onValueChange, fieldKey)
            }
            // Updated after the check, so the check above compared against the state from before
            // this event.
            hadFocusOnScreen = state.isFocused
        }

    /** Открыть/закрыть экранную клавиатуру. */
    val openOsKeyboardFromIcon =
        {
        if (enabled) {
            softwareKeyboardController?.hide()
            // Example: focus opened the keyboard at 10 000 ms and the icon is tapped at 10 200 ms.
            // The difference is 200, which is under 350, so the block is active. At 10 400 ms the
            // difference would be 400 and the block would be off.
            val recentInputBlock = SystemClock.uptimeMillis() - lastBlockedInputMillis.value < 350L
            // Closes only if this very field owns the open keyboard and no focus-open just
            // happened. In every other case it shows the keyboard for this field, including when
            // the keyboard is open for another field.
            if (controller.isShownFor(fieldKey) && !recentInputBlock) {
                controller.hide()
            } else {
                softwareKeyboardController?.hide()
                controller.show(value, onValueChange, fieldKey)
            }
        }
    }

    // Null removes the trailing slot entirely. Otherwise the caller's extra icon comes first and
    // the keyboard toggle comes after it.
    val trailing: (@Composable () -> Unit)? =
        if (!showKeyboardIcon && extraTrailingIcon == null) {
            null
        } else {
            {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    extraTrailingIcon?.invoke()
                    if (showKeyboardIcon) {
                        IconButton(
                            onClick = { openOsKeyboardFromIcon() },
                            enabled = enabled,
                        ) {
                            // The icon and its accessibility text both follow shownForThisField: a
                            // hide icon while the keyboard is open for this field, a keyboard icon
                            // otherwise.
                            Icon(
                                imageVector =
                                    if (shownForThisField) {
                                        Icons.Filled.KeyboardHide
                                    } else {
                                        Icons.Filled.Keyboard
                                    },
                                contentDescription =
                                    stringResource(
                                        if (shownForThisField) {
                                            R.string.cd_close_keyboard
                                        } else {
                                            R.string.cd_open_keyboard
                                        },
                                    ),
                                modifier = Modifier.size(24.dp),
                                tint = keyboardIconTint,
                            )
                        }
                    }
                }
            }
        }

    // Keeps the theme text style and overrides only the alignment.
    val mergedTextStyle = LocalTextStyle.current.copy(textAlign = textAlign)

    /** Системная IME не показывается при получении фокуса. */
    val keyboardOptions =
        KeyboardOptions(
            showKeyboardOnFocus = false,
        )

    // With neither override set, plain M3 defaults are used. If only one is set, the other falls
    // back: the container becomes Transparent or the text becomes Unspecified. Example:
    // containerColor = White and textColor = null gives White for the focused, unfocused and
    // disabled container, with the text colour left Unspecified.
    val colors: TextFieldColors =
        if (containerColor == null && textColor == null) {
            OutlinedTextFieldDefaults.colors()
        } else {
            val container = containerColor ?: Color.Transparent
            val text = textColor ?: Color.Unspecified
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = text,
                unfocusedTextColor = text,
                focusedContainerColor = container,
                unfocusedContainerColor = container,
                disabledContainerColor = container,
                cursorColor = textColor ?: MaterialTheme.colorScheme.primary,
                focusedPlaceholderColor = text.copy(alpha = 0.6f),
                unfocusedPlaceholderColor = text.copy(alpha = 0.6f),
            )
        }

    // Any platform input session started inside this block goes to the interceptor, so the system
    // IME is never started for this field. Text changes arrive only through onValueChange.
    InterceptPlatformTextInput(interceptor = AppTextFieldInterceptor) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = keyboardOpenMod,
            enabled = enabled,
            readOnly = false,
            textStyle = mergedTextStyle,
            label = label?.let { { Text(it) } },
            placeholder = placeholder?.let { { Text(it) } },
            leadingIcon = leadingIcon,
            trailingIcon = trailing,
            isError = isError,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            singleLine = singleLine,
            interactionSource = interactionSource,
            colors = colors,
        )
    }
}
