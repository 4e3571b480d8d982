/*
 * Compact input fields and buttons shared by the forms. The outlined text input keeps its own
 * TextFieldValue so it can hold caret and selection state, while the caller owns only the String.
 * A short window after focus turns the caret placement of a mouse click into a select-all. The
 * suggestion field keeps the open flag and the highlighted index locally and intercepts arrow,
 * Enter and Escape before the text field sees them. The buttons share a compact 12dp by 6dp
 * padding, and the icon button takes its image from either of two parameters.
 */
package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

/**
 * Single-line outlined field for a String. The text comes from [text] when given, else [value].
 * With [selectAllOnFocus] the whole text is selected when the field gains focus, also when the
 * focus came from a mouse click (whose caret placement right after focusing is overridden).
 */
@Composable
fun CommonCompactOutlinedInput(
    value: String = "",
    onValueChange: (String) -> Unit,
    label: String = "",
    modifier: Modifier = Modifier,
    text: String? = null,
    placeholder: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    readOnly: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textAlign: TextAlign = TextAlign.Start,
    selectAllOnFocus: Boolean = false
) {
    // text wins whenever it is non-null, even when it is empty.
    val current = text ?: value
    // Remembered once and not keyed on the caller's text. The sync with that text happens through
    // shown.
    var fieldState by remember { mutableStateOf(TextFieldValue(current)) }
    // A value of 0 means no focus event is being tracked.
    var focusedAt by remember { mutableLongStateOf(0L) }
    // When the caller changed the text (or rewrote what was typed) the caret goes to the end.
    val shown = if (fieldState.text == current) fieldState
    else TextFieldValue(current, TextRange(current.length))

    // An edit counts as a click after focus when select-all is on, the text is unchanged, the
    // selection is collapsed and less than 500ms has passed since focus; that selection is then
    // widened to all. Example: focus at t=1000 and a caret event at t=1040 (40 < 500) gives
    // select-all. Any other edit ends the window. The caller hears only about text changes, not
    // caret moves.
    OutlinedTextField(
        value = shown,
        onValueChange = { newValue ->
            val clickAfterFocus = selectAllOnFocus && newValue.text == shown.text && newValue.selection.collapsed &&
                System.currentTimeMillis() - focusedAt < 500
            fieldState = if (clickAfterFocus) newValue.copy(selection = TextRange(0, newValue.text.length)) else newValue
            if (!clickAfterFocus) focusedAt = 0L
            if (newValue.text != shown.text) onValueChange(newValue.text)
        },
        modifier = modifier.onFocusChanged { state ->
            if (state.isFocused && selectAllOnFocus) {
                // Starts the 500ms window in which a collapsed caret is treated as the click that
                // gave focus.
                focusedAt = System.currentTimeMillis()
                // Selects the whole of the displayed text, which may be newer than fieldState.
                fieldState = shown.copy(selection = TextRange(0, shown.text.length))
            }
        },
        label = if (label.isNotEmpty()) ({ Text(label) }) else null,
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        readOnly = readOnly,
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(textAlign = textAlign),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation
    )
}

/**
 * Outlined field with suggestions: while typing, the [items] containing the text show in a menu
 * (Up/Down move, Enter picks, Escape closes). Picking one puts it into the field with the caret
 * at the end, then calls [onSuggestionClick].
 */
@Composable
fun CommonSuggestAppendDropdown(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    items: List<String>,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onSuggestionClick: () -> Unit = {},
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default
) {
    // Set when the text changes and cleared by a pick, by Escape or by dismissing the menu.
    var expanded by remember { mutableStateOf(false) }
    // -1 means no suggestion is highlighted, so Enter falls through to the field.
    var highlighted by remember { mutableIntStateOf(-1) }
    val query = value.text.trim()
    // Keeps items that are non-blank, contain the query ignoring case, and are not exactly the
    // query; duplicates are dropped and the first 8 kept. Example: query "ab" with ["Abc", "ab",
    // "xab", "Abc"] gives ["Abc", "xab"].
    val suggestions = remember(query, items) {
        if (query.isEmpty()) emptyList()
        else items.filter { it.isNotBlank() && it.contains(query, ignoreCase = true) && !it.equals(query, ignoreCase = true) }
            .distinct().take(8)
    }
    // The menu shows only when it was opened and something matches.
    val open = expanded && suggestions.isNotEmpty()
    // Puts the item in the field with the caret at the end, closes the menu and clears the
    // highlight before notifying the caller.
    val pick: (String) -> Unit = { item ->
        onValueChange(TextFieldValue(item, TextRange(item.length)))
        expanded = false
        highlighted = -1
        onSuggestionClick()
    }

    Box(modifier) {
        OutlinedTextField(
            value = value,
            onValueChange = { newValue ->
                if (newValue.text != value.text) {
                    expanded = true
                    highlighted = -1
                }
                onValueChange(newValue)
            },
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = keyboardOptions,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                .onPreviewKeyEvent { event ->
                    if (!open || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Keys are handled only while the menu is open and only on key-down. Down
                    // stops at the last item and Up stops at the first. Enter with nothing
                    // highlighted returns false, so the field's own keyboard actions still run.
                    when (event.key) {
                        Key.DirectionDown -> { highlighted = (highlighted + 1).coerceAtMost(suggestions.lastIndex); true }
                        Key.DirectionUp -> { highlighted = (highlighted - 1).coerceAtLeast(0); true }
                        Key.Enter, Key.NumPadEnter -> {
                            if (highlighted in suggestions.indices) { pick(suggestions[highlighted]); true } else false
                        }
                        Key.Escape -> { expanded = false; true }
                        else -> false
                    }
                }
        )
        // A non-focusable popup leaves focus in the text field, so typing continues while the menu
        // is open.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { expanded = false },
            properties = PopupProperties(focusable = false)
        ) {
            // The keyboard-highlighted entry gets a primary tint at 12% alpha.
            suggestions.forEachIndexed { index, item ->
                DropdownMenuItem(
                    text = { Text(item) },
                    onClick = { pick(item) },
                    modifier = if (index == highlighted) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)) else Modifier
                )
            }
        }
    }
}

/**
 * The content colour defaults to the theme's matching colour for the container. Only enabled
 * controls whether it can be clicked.
 */
@Composable
fun CommonCompactButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = contentColorFor(containerColor)
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // While loading, a spinner in the current content colour takes the icon's place; the text
        // stays visible.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
            Spacer(Modifier.width(6.dp))
        } else if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

@Composable
fun CommonCompactOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Uses the same compact padding as CommonCompactButton, without an icon or loading state.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/** A label and a small switch; clicking the label toggles too. */
@Composable
fun CommonCompactSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String) {
    // Clicking the row flips the value. The switch also reports its own changes straight to
    // onCheckedChange.
    Row(
        modifier = Modifier.clickable { onCheckedChange(!checked) }.padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // The 0.75 scale is a drawing transform and leaves the switch's layout size unchanged.
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.scale(0.75f))
    }
}

/** Icon button of [size] with the icon inset by [padding]; the icon comes from [icon] or [uiIcons]. */
@Composable
fun CommonIconButton(
    icon: ImageVector? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    padding: Dp = 8.dp,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current,
    uiIcons: ImageVector? = null
) {
    // icon is preferred over uiIcons. When both are null, composition throws
    // IllegalArgumentException.
    val image = requireNotNull(icon ?: uiIcons) { "CommonIconButton needs icon or uiIcons" }
    IconButton(onClick = onClick, modifier = modifier.size(size)) {
        // The icon fills the button minus the padding on each side. Example: 40dp with 8dp padding
        // gives a 24dp icon.
        Icon(image, contentDescription = contentDescription, tint = tint, modifier = Modifier.fillMaxSize().padding(padding))
    }
}
