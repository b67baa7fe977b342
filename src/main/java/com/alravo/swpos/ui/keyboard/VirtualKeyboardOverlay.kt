/*
 * Draws an on-screen keyboard driven by the VirtualKeyboardController taken from
 * LocalVirtualKeyboard, and helps other screens keep clear of it. VirtualKeyboardOverlay slides
 * the keyboard in and out and reports its measured height back to the controller.
 * virtualKeyboardReserve reads that height so callers can pad their content.
 * KeyboardAwareDialogHost instead estimates the keyboard's height from the screen size to limit a
 * dialog card. Every key is built through TextKey or IconKey, then KeySurface, which adds the
 * press state, tone colours and click handling, so the look and touch behaviour live in one place.
 */
package com.alravo.swpos.ui.keyboard

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposUi

/** Height the visible keyboard occupies above the navigation bar, or 0.dp while hidden. */
@Composable
fun virtualKeyboardReserve(): Dp {
    // Returns zero as soon as the keyboard is hidden, so callers reserve no space during the exit
    // slide.
    val controller = LocalVirtualKeyboard.current
    if (!controller.isVisible) return 0.dp
    val density = LocalDensity.current
    // The overlay's reported height includes its navigation-bar padding, so the bar's inset is
    // subtracted to get only the keys' height.
    val navBottom = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // Example: 380dp reported with a 48dp bar gives 332dp. Before the first layout pass the
    // reported height can be 0dp, and 0 - 48 is clamped to 0dp.
    val fromLayout = (controller.occupiedHeight - navBottom).coerceAtLeast(0.dp)
    // A zero result means no usable measurement yet, so the fixed fallback stands in until the
    // overlay has been laid out.
    return if (fromLayout > 0.dp) fromLayout else KeyboardFallbackHeight
}

/**
 * On-screen keyboard shown while the controller is visible, always laid out LTR.
 * Narrow screens stack a number row above the letters; wide screens add a numpad beside them.
 */
@Composable
fun VirtualKeyboardOverlay(modifier: Modifier = Modifier) {
    val controller = LocalVirtualKeyboard.current

    // The slide offset lambdas return the full content height, so the keyboard enters from just
    // below the screen in 200ms and leaves the same way in 150ms.
    AnimatedVisibility(
        visible = controller.isVisible,
        modifier = modifier.fillMaxWidth(),
        enter = slideInVertically(animationSpec = tween(200)) { it },
        exit = slideOutVertically(animationSpec = tween(150)) { it },
    ) {
        val density = LocalDensity.current
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    with(density) {
                        // Runs after every layout of the Surface, so the controller's occupied
                        // height follows changes such as the symbol strip opening or a rotation.
                        controller.reportOccupiedHeight(coordinates.size.height.toDp())
                    }
                },
            color = SwposUi.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, SwposUi.border),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Handle pill at the top of the keyboard.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .width(40.dp)
                        .height(4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Fills the 40x4dp box to draw the grab-handle bar. It has no click handler.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        shape = RoundedCornerShape(2.dp),
                        color = SwposUi.border,
                    ) {}
                }
                // Forcing LTR keeps the key order and the auto-mirrored backspace icon fixed, even
                // when the app runs right-to-left or Arabic input is selected.
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Ltr,
                ) {
                    // The symbol strip is stacked above the key block only while the controller
                    // reports it open. It is opened by toggleSymbols or by long-pressing the dot
                    // key.
                    if (controller.symbolsOpen) {
                        SymbolStrip(onPick = controller::onSymbolPick)
                    }
                    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        // The choice follows this box's own width (at least 600dp), not the screen
                        // size.
                        val wide = maxWidth >= WideKeyboardMinWidth
                        if (wide) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // With weights 3.4 to 1 and a 16dp gap, a 1000dp width gives about
                                // 760dp of letters and 224dp of numpad. The letters then use their
                                // non-compact sizing.
                                LetterBlock(
                                    controller = controller,
                                    modifier = Modifier.weight(3.4f),
                                    backspaceInLetters = true,
                                )
                                // Shares the same controller, so digits typed here go through the
                                // same onKeyPress as the letter keys.
                                NumpadBlock(
                                    controller = controller,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        } else {
                            // Narrow layout: the digits get their own row above the letters and
                            // take the backspace with them. That is why LetterBlock is told not to
                            // add one.
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                KeyRow {
                                    for (ch in '1'..'9') CharKey(ch, controller)
                                    CharKey('0', controller)
                                    BackspaceKey(controller, weight = 1.4f)
                                }
                                LetterBlock(
                                    controller = controller,
                                    modifier = Modifier.fillMaxWidth(),
                                    backspaceInLetters = false,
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
 * Lays out three letter rows and a control row. Key weights and the control-row font size scale
 * with the block's own width, so the same code serves the narrow layout and the wide one beside
 * the numpad.
 */
@Composable
private fun LetterBlock(
    controller: VirtualKeyboardController,
    backspaceInLetters: Boolean,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        // Example: a 400dp block is compact, which gives symbols weight 1.9, space weight 2.5 and
        // 12sp text. Below 340dp the text drops to 11sp.
        val compact = maxWidth < 520.dp
        val chromeSymWeight = if (compact) 1.9f else 1.5f
        val spaceWeight = if (compact) 2.5f else 3.5f
        val chromeTextSize = when {
            maxWidth < 340.dp -> 11.sp
            compact -> 12.sp
            else -> 16.sp
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Read once per composition, so all four rows switch between the two letter sets
            // together when onLanguageToggle changes it.
            val arabic = controller.isArabic
            KeyRow {
                if (arabic) {
                    for (key in ArabicRow1) ArabicKey(key, controller)
                } else {
                    for (ch in "QWERTYUIOP") LetterKey(ch, controller)
                }
            }
            KeyRow {
                if (arabic) {
                    for (key in ArabicRow2) ArabicKey(key, controller)
                } else {
                    for (ch in "ASDFGHJKL") LetterKey(ch, controller)
                }
                // Only the wide layout puts backspace here, at the end of the middle row. The
                // narrow layout already has one in its number row.
                if (backspaceInLetters) BackspaceKey(controller, weight = 1.4f)
            }
            KeyRow {
                // The shift key is filled in the highlighted tone while shift is on, so the state
                // stays visible in both letter sets.
                IconKey(
                    icon = Icons.Filled.KeyboardArrowUp,
                    contentDescription = stringResource(R.string.cd_shift),
                    weight = 1.3f,
                    tone = if (controller.isShiftOn) KeyTone.ShiftOn else KeyTone.Action,
                    onClick = controller::onShiftToggle,
                )
                if (arabic) {
                    for (key in ArabicRow3) ArabicKey(key, controller)
                } else {
                    for (ch in "ZXCVBNM") LetterKey(ch, controller)
                }
            }
            // Chrome row: [⌨v] [🌐] [!#1] [ . ] [ space ] [ @ ] [ Done ]
            KeyRow {
                IconKey(
                    icon = Icons.Filled.KeyboardHide,
                    contentDescription = stringResource(R.string.cd_close_keyboard),
                    weight = 1.1f,
                    tone = KeyTone.Action,
                    onClick = controller::hide,
                )
                // Highlighted while Arabic input is active, which is the only sign of the current
                // language besides the key labels.
                IconKey(
                    icon = Icons.Filled.Language,
                    contentDescription = stringResource(R.string.cd_switch_language),
                    weight = 1.1f,
                    tone = if (arabic) KeyTone.ShiftOn else KeyTone.Action,
                    onClick = controller::onLanguageToggle,
                )
                // The symbols key takes the width-dependent weight and font size. Its 2dp padding
                // leaves room for the label inside small keys.
                TextKey(
                    label = stringResource(R.string.keyboard_symbols),
                    weight = chromeSymWeight,
                    tone = if (controller.symbolsOpen) KeyTone.ShiftOn else KeyTone.Action,
                    fontSize = chromeTextSize,
                    horizontalPadding = 2.dp,
                    onClick = controller::toggleSymbols,
                )
                // The same DotKey as in the numpad. A long press on it opens the symbol strip.
                DotKey(controller = controller)
                TextKey(
                    label = stringResource(R.string.keyboard_space),
                    weight = spaceWeight,
                    onClick = controller::onSpace,
                )
                TextKey(
                    label = "@",
                    weight = 1f,
                    onClick = { controller.onKeyPress('@') },
                )
                // Done is the only key with the Confirm tone. Tapping it calls controller.done.
                TextKey(
                    label = stringResource(R.string.keyboard_done),
                    weight = 1.4f,
                    tone = KeyTone.Confirm,
                    onClick = controller::onDone,
                )
            }
        }
    }
}

/**
 * Phone-style digit grid of rows 7-9, 4-6 and 1-3, ending with a wide 0 and a dot key.
 */
@Composable
private fun NumpadBlock(controller: VirtualKeyboardController, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (row in listOf("789", "456", "123")) {
            KeyRow {
                for (ch in row) CharKey(ch, controller)
            }
        }
        KeyRow {
            // Weight 2 against the dot key's 1 gives 0 two-thirds of the row's width after its
            // single 8dp gap.
            TextKey(label = "0", weight = 2f, onClick = { controller.onKeyPress('0') })
            DotKey(controller = controller)
        }
    }
}

/**
 * Backspace is defined once here so the narrow number row and the wide letter row share the same
 * icon and handler. Each caller passes its own weight.
 */
@Composable
private fun RowScope.BackspaceKey(controller: VirtualKeyboardController, weight: Float) {
    IconKey(
        icon = Icons.AutoMirrored.Filled.Backspace,
        contentDescription = stringResource(R.string.cd_backspace),
        weight = weight,
        tone = KeyTone.Action,
        onClick = controller::onBackspace,
    )
}

@Composable
private fun KeyRow(
    content: @Composable RowScope.() -> Unit,
) {
    // Spreads the keys across the full width with 8dp gaps. Keys divide the rest of the width by
    // their weights.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
private fun RowScope.CharKey(char: Char, controller: VirtualKeyboardController) {
    // Passes the character exactly as shown, with the default weight of 1 and the Letter tone.
    TextKey(
        label = char.toString(),
        onClick = { controller.onKeyPress(char) },
    )
}

@Composable
private fun RowScope.LetterKey(upper: Char, controller: VirtualKeyboardController) {
    // Only the label follows shift. The click always passes the uppercase character from the row
    // string, so any casing of the typed text is up to onKeyPress.
    val label = if (controller.isShiftOn) upper.uppercaseChar().toString() else upper.lowercaseChar().toString()
    TextKey(label = label, onClick = { controller.onKeyPress(upper) })
}

@Composable
private fun RowScope.ArabicKey(key: ArabicKeyDef, controller: VirtualKeyboardController) {
    // Unlike LetterKey, this sends exactly the text on the key. Some entries are more than one
    // character long, which is why onTextPress takes a String.
    val text = if (controller.isShiftOn) key.shifted else key.normal
    TextKey(label = text, onClick = { controller.onTextPress(text) })
}

/**
 * Two rows of fixed punctuation keys. Each tap passes its character to onPick, which the overlay
 * wires to the controller's onSymbolPick, so the strip stays open for the next symbol.
 */
@Composable
private fun SymbolStrip(onPick: (Char) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        KeyRow {
            for (ch in SymbolRowTop) {
                TextKey(label = ch.toString(), onClick = { onPick(ch) })
            }
        }
        KeyRow {
            for (ch in SymbolRowBottom) {
                TextKey(label = ch.toString(), onClick = { onPick(ch) })
            }
        }
    }
}

/**
 * The weight parameter is always left at its default of 1 by the callers here.
 */
@Composable
private fun RowScope.DotKey(
    controller: VirtualKeyboardController,
    weight: Float = 1f,
) {
    // The only key with a long-press action, so it is the one that goes through the
    // combinedClickable branch of KeySurface.
    TextKey(
        label = ".",
        weight = weight,
        onLongClick = controller::showSymbols,
        onClick = { controller.onKeyPress('.') },
    )
}

/**
 * Shared text-key builder. Defaults give a weight-1, Letter-tone, 16sp key with 4dp side padding.
 */
@Composable
private fun RowScope.TextKey(
    label: String,
    weight: Float = 1f,
    tone: KeyTone = KeyTone.Letter,
    fontSize: TextUnit = 16.sp,
    horizontalPadding: Dp = 4.dp,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // softWrap off and maxLines 1 keep each label on one line, so a narrow key cuts its label off
    // rather than growing taller.
    KeySurface(
        weight = weight,
        tone = tone,
        onClick = onClick,
        onLongClick = onLongClick,
        horizontalPadding = horizontalPadding,
    ) { fg ->
        Text(
            text = label,
            color = fg,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Icon keys have no long-press action and default to the Action tone. The caller's
 * contentDescription is the icon's only accessible label.
 */
@Composable
private fun RowScope.IconKey(
    icon: ImageVector,
    contentDescription: String,
    weight: Float = 1f,
    tone: KeyTone = KeyTone.Action,
    onClick: () -> Unit,
) {
    KeySurface(
        weight = weight,
        tone = tone,
        onClick = onClick,
    ) { fg ->
        Icon(imageVector = icon, contentDescription = contentDescription, tint = fg)
    }
}

/**
 * Common key body. It tracks press state to pick colours, applies the weight and a 48dp minimum
 * height, and routes taps through one of two clickable paths.
 */
@Composable
private fun RowScope.KeySurface(
    weight: Float,
    tone: KeyTone,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    horizontalPadding: Dp = 4.dp,
    content: @Composable (Color) -> Unit,
) {
    // Remembered so the same source is kept across recompositions. It is handed to the clickable,
    // so pressed follows real touches and the colours change while a key is held.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val palette = keyColors(tone, pressed)

    // Only the neutral tones get an outline. The ShiftOn and Confirm keys are drawn filled, with
    // no border.
    val border = if (tone == KeyTone.Letter || tone == KeyTone.Action) {
        BorderStroke(1.dp, SwposUi.border)
    } else {
        null
    }

    val keyModifier = Modifier
        .weight(weight)
        .heightIn(min = 48.dp)

    // The Material3 Surface with onClick has no long-press callback, so keys that need one use a
    // plain Surface with combinedClickable. Clipping comes before the clickable so the ripple
    // stays inside the rounded shape.
    if (onLongClick != null) {
        val haptic = LocalHapticFeedback.current
        Surface(
            modifier = keyModifier
                .clip(KeyShape)
                .combinedClickable(
                    interactionSource = interactionSource,
                    onClick = onClick,
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLongClick()
                    },
                ),
            shape = KeyShape,
            color = palette.container,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = border,
        ) {
            KeyLabel(horizontalPadding, palette.content, content)
        }
    } else {
        // Keys without a long press use Surface's own onClick with the shared interaction source,
        // which gives the same pressed colouring.
        Surface(
            onClick = onClick,
            modifier = keyModifier,
            shape = KeyShape,
            color = palette.container,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = border,
            interactionSource = interactionSource,
        ) {
            KeyLabel(horizontalPadding, palette.content, content)
        }
    }
}

/**
 * Centres the label or icon with 10dp of vertical padding and passes the tone's content colour to
 * it.
 */
@Composable
private fun KeyLabel(
    horizontalPadding: Dp,
    contentColor: Color,
    content: @Composable (Color) -> Unit,
) {
    Box(
        Modifier.padding(horizontal = horizontalPadding, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        content(contentColor)
    }
}

/**
 * Maps each tone to its container and content colours. Each tone swaps its container to a
 * different colour while pressed.
 */
private fun keyColors(tone: KeyTone, pressed: Boolean): KeyColors = when (tone) {
    KeyTone.Letter -> KeyColors(
        container = if (pressed) SwposUi.border else SwposUi.chip,
        content = SwposUi.text,
    )
    KeyTone.Action -> KeyColors(
        container = if (pressed) SwposUi.border else SwposUi.chip,
        content = SwposUi.navy,
    )
    KeyTone.ShiftOn -> KeyColors(
        container = if (pressed) SwposUi.avatar else SwposUi.navy,
        content = Color.White,
    )
    KeyTone.Confirm -> KeyColors(
        container = if (pressed) Color(0xFF047857) else SwposUi.accent,
        content = Color.White,
    )
}

/**
 * Dialog host with a dimmed backdrop that dismisses on tap. The card is top-aligned and
 * height-limited while the keyboard is up (or in landscape) so it stays clear of the keyboard.
 */
@Composable
fun KeyboardAwareDialogHost(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    zIndex: Float = 4f,
    dialogMaxWidth: Dp = 480.dp,
    content: @Composable () -> Unit,
) {
    // Unlike virtualKeyboardReserve, this host does not use the keyboard's measured height. It
    // estimates the height from the screen shape.
    val controller = LocalVirtualKeyboard.current
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .zIndex(zIndex),
    ) {
        // Portrait or square screens count as compact.
        val compactWidth = maxWidth <= maxHeight
        val keyboardUp = controller.isVisible
        val symbolsExtra = if (controller.symbolsOpen) 120.dp else 0.dp
        // Example: a landscape screen 800dp tall with the keyboard up and no symbols reserves
        // 416dp. A portrait screen with symbols open reserves 300 + 120 = 420dp.
        val englishHeight = when {
            !keyboardUp -> 0.dp
            compactWidth -> 300.dp + symbolsExtra
            else -> maxHeight * 0.52f + symbolsExtra
        }
        // Continuing the example: 800 - 416 - 16 = 368dp for the card. The 140dp floor still
        // applies when the estimate leaves less room than that.
        val maxDialogHeight = (maxHeight - englishHeight - 16.dp).coerceAtLeast(140.dp)

        // Drawn before the card, so it sits underneath it and only taps outside the card reach
        // onDismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(onClick = onDismiss),
        )
        // The card's clickable has an empty handler and no indication. Its job is to catch taps on
        // the card so they never fall through to the dismissing backdrop.
        val cardInteraction = remember { MutableInteractionSource() }
        Surface(
            modifier = Modifier
                .align(
                    if (keyboardUp || !compactWidth) Alignment.TopCenter else Alignment.Center,
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .widthIn(max = dialogMaxWidth)
                .fillMaxWidth()
                .heightIn(max = maxDialogHeight)
                .clickable(
                    interactionSource = cardInteraction,
                    indication = null,
                    onClick = {},
                ),
            shape = RoundedCornerShape(12.dp),
            color = SwposUi.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, SwposUi.border),
        ) { content() }
    }
}

/**
 * Shared by the clip and the Surface shape, so ripples and outlines follow the same 10dp corners.
 */
private val KeyShape = RoundedCornerShape(10.dp)

/**
 * Used by virtualKeyboardReserve until the overlay has reported a height greater than the
 * navigation bar's inset.
 */
private val KeyboardFallbackHeight = 320.dp

/**
 * Also the point where the narrow number row is swapped for the side numpad.
 */
private val WideKeyboardMinWidth = 600.dp

/**
 * Each ArabicKeyDef pairs the text typed normally with the text typed while shift is on, and
 * ArabicKey chooses between them. Entries built with one argument rely on ArabicKeyDef's own
 * handling of the missing second value.
 */
private val ArabicRow1 = listOf(
    ArabicKeyDef("\u0636", "\u064e"),
    ArabicKeyDef("\u0635", "\u064b"),
    ArabicKeyDef("\u062b", "\u064f"),
    ArabicKeyDef("\u0642", "\u064c"),
    ArabicKeyDef("\u0641", "\u0644\u0625"),
    ArabicKeyDef("\u063a", "\u0625"),
    ArabicKeyDef("\u0639", "\u2018"),
    ArabicKeyDef("\u0647", "\u00f7"),
    ArabicKeyDef("\u062e", "\u00d7"),
    ArabicKeyDef("\u062d", "\u061b"),
    ArabicKeyDef("\u062c"),
    ArabicKeyDef("\u062f"),
)

/**
 * Second letter row. In the wide layout the backspace key is added after these keys.
 */
private val ArabicRow2 = listOf(
    ArabicKeyDef("\u0634", "\u0650"),
    ArabicKeyDef("\u0633", "\u064d"),
    ArabicKeyDef("\u064a", "]"),
    ArabicKeyDef("\u0628", "["),
    ArabicKeyDef("\u0644", "\u0644\u0623"),
    ArabicKeyDef("\u0627", "\u0623"),
    ArabicKeyDef("\u062a", "\u0640"),
    ArabicKeyDef("\u0646", "\u060c"),
    ArabicKeyDef("\u0645", "/"),
    ArabicKeyDef("\u0643"),
    ArabicKeyDef("\u0637"),
)

/**
 * Third letter row, placed after the shift key. Some values here are two characters long and are
 * sent whole through onTextPress.
 */
private val ArabicRow3 = listOf(
    ArabicKeyDef("\u0626", "~"),
    ArabicKeyDef("\u0621", "\u0652"),
    ArabicKeyDef("\u0624", "}"),
    ArabicKeyDef("\u0631", "{"),
    ArabicKeyDef("\u0644\u0627", "\u0644\u0622"),
    ArabicKeyDef("\u0649", "\u0622"),
    ArabicKeyDef("\u0629", "\u2019"),
    ArabicKeyDef("\u0648"),
    ArabicKeyDef("\u0632"),
    ArabicKeyDef("\u0638"),
)

/**
 * Top row of the symbol strip. Its seven weight-1 keys make each key a little narrower than those
 * in the six-key bottom row.
 */
private val SymbolRowTop = listOf('.', ',', '-', '+', '@', '!', '$')

/**
 * Bottom row of the symbol strip. Like the top row, these characters go through onSymbolPick one at
 * a time.
 */
private val SymbolRowBottom = listOf('%', '&', '=', '(', ')', '~')
