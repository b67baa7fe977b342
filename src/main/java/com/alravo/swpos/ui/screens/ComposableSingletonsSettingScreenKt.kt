/*
 * Holds fixed composable content blocks (button labels, icon glyphs, and empty-state or warning
 * texts) that the settings screen passes into Material 3 slots instead of writing them inline.
 * Each value is a lambda whose receiver is either RowScope, for row-laid-out slots such as button
 * content, or ColumnScope, for column-based containers. It must be handed to a slot of the
 * matching scope. The object creates each lambda once, so every read returns the same instance,
 * and the receiving composable sees an unchanged parameter across recompositions. Texts resolve
 * through stringResource at composition time, so they follow the current locale.
 */
package com.alravo.swpos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.alravo.swpos.R
import com.alravo.swpos.ui.theme.SwposUi

// Shared button and card contents used by the settings screen.
object `ComposableSingletons$SettingScreenKt` {

    /**
     * This cancel label is tinted with SwposUi.text rather than the slot's content color.
     * Identical blocks appear under several other names, each a separate instance, so editing one
     * leaves the others unchanged.
     */
    internal val lambda1323054112: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
            color = SwposUi.text,
        )
    }

    /**
     * No color argument is given, so Text falls back to the enclosing slot's LocalContentColor,
     * which a Material 3 filled button sets to contrast with its container.
     */
    internal val lambda241223063: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_reset_confirm),
        )
    }

    /**
     * SwposUi.danger sets this label apart as a destructive action, and lambda_2033019121 repeats
     * the same red label.
     */
    internal val lambda_425103647: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_pin_remove),
            color = SwposUi.danger,
        )
    }

    internal val lambda1420548508: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
            color = SwposUi.text,
        )
    }

    internal val lambda1699761581: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_test_print),
        )
    }

    internal val lambda_2033019121: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_pin_remove),
            color = SwposUi.danger,
        )
    }

    internal val lambda809892174: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_test_print),
        )
    }

    internal val lambda_1710384763: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_save),
        )
    }

    internal val lambda540533633: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_printer_add),
        )
    }

    /**
     * This placeholder body uses SwposUi.muted with the theme's bodyLarge style, and its
     * ColumnScope receiver means it goes into a column-based container rather than a button row.
     */
    internal val lambda961661170: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_printer_none),
            color = SwposUi.muted,
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    internal val lambda984440994: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_test_print),
        )
    }

    /**
     * The glyph's contentDescription is null, so the icon carries no accessibility label of its
     * own, and any spoken label must come from the control around it.
     */
    internal val lambda734237451: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            tint = SwposUi.navy,
        )
    }

    /**
     * The delete glyph is drawn in danger red and, like the edit glyph, is unlabelled for
     * accessibility.
     */
    internal val lambda314118506: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            tint = SwposUi.danger,
        )
    }

    internal val lambda_2098359688: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
            color = SwposUi.text,
        )
    }

    internal val lambda_1843793425: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_printer_delete),
            color = SwposUi.danger,
        )
    }

    internal val lambda_1618630608: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_test_print),
        )
    }

    internal val lambda254426201: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_save),
        )
    }

    /**
     * Unlike the other cancel labels, this one sets no color, so it inherits the slot's content
     * color.
     */
    internal val lambda1626261763: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
        )
    }

    /**
     * It uses the same muted bodyLarge styling as lambda961661170, for a different empty case in a
     * column-based container.
     */
    internal val lambda_416877050: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_category_printer_empty),
            color = SwposUi.muted,
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    internal val lambda_547619407: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_printer_bluetooth_grant),
        )
    }

    /**
     * This label uses the navy tint that also marks the refresh, OK and edit actions, and
     * lambda1333425000 repeats it as a separate instance.
     */
    internal val lambda_612693691: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_printer_bluetooth_open_settings),
            color = SwposUi.navy,
        )
    }

    internal val lambda_2104945537: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_printer_bluetooth_refresh),
            color = SwposUi.navy,
        )
    }

    internal val lambda1333425000: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_printer_bluetooth_open_settings),
            color = SwposUi.navy,
        )
    }

    /**
     * The close label takes the same SwposUi.text tint as the cancel labels, keeping dismiss
     * actions visually neutral.
     */
    internal val lambda_903975518: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_close),
            color = SwposUi.text,
        )
    }

    internal val lambda_1176334082: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_retry),
        )
    }

    internal val lambda_431125474: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_resync_now),
        )
    }

    internal val lambda_2066327856: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_logs_clear),
        )
    }

    internal val lambda90151608: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
            color = SwposUi.text,
        )
    }

    internal val lambda_1530240765: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
            color = SwposUi.text,
        )
    }

    /**
     * This OK label is navy, matching the refresh and open-settings labels rather than the neutral
     * cancel tint.
     */
    internal val lambda2134650106: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_ok),
            color = SwposUi.navy,
        )
    }

    /**
     * Three children are laid out in the slot's row: a 20 dp icon, an 8 dp spacer, then the label.
     * The text therefore starts 28 dp after the icon's leading edge, and with no icon description,
     * the text is the only spoken label.
     */
    internal val lambda_1252521215: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.FolderOpen,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            stringResource(R.string.settings_sw_browse),
        )
    }

    internal val lambda2062019286: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
            color = SwposUi.text,
        )
    }

    internal val lambda1586521135: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
            color = SwposUi.text,
        )
    }

    internal val lambda1618700518: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_restore_confirm),
        )
    }

    /**
     * The warning body uses SwposUi.text instead of muted, so it reads as primary content rather
     * than as a placeholder like the empty-state texts.
     */
    internal val lambda_1285839988: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_reset_warning),
            color = SwposUi.text,
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    /**
     * With no explicit color, this label takes the enclosing slot's content color, unlike the
     * danger-colored removal and delete labels.
     */
    internal val lambda_813796936: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.settings_factory_reset),
        )
    }
}
