/*
 * The small UI kit every screen draws with: text, buttons, fields, rows, dividers, the avatar and
 * the entry animation. Colours come from LocalPal; no Material library is used.
 */
package com.peltalio.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Text in the palette's colours; size is in sp. */
@Composable
fun Txt(
    text: String,
    size: Int = 15,
    color: Color = LocalPal.current.text,
    weight: FontWeight? = null,
    align: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
    modifier: Modifier = Modifier,
) {
    // Ellipsis only shows when maxLines is given. With the default of Int.MAX_VALUE the text wraps
    // freely and is never cut.
    BasicText(
        text, modifier,
        style = TextStyle(color = color, fontSize = size.sp, fontWeight = weight, textAlign = align),
        overflow = TextOverflow.Ellipsis, maxLines = maxLines,
    )
}

/** A rounded button: filled with the accent when primary, a soft outline otherwise. */
@Composable
fun Btn(label: String, onClick: () -> Unit, primary: Boolean = true, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // The palette is read once per composition, so switching between LightPal and DarkPal
    // recolours the button on the next recomposition.
    val pal = LocalPal.current
    // The disabled case is tested first, so it wins over primary. For example, primary = true with
    // enabled = false gives surface2 with faint text, not the accent.
    val bg = when { !enabled -> pal.surface2; primary -> pal.accent; else -> pal.accentSoft }
    val fg = when { !enabled -> pal.faint; primary -> Color.White; else -> pal.accent }
    // The clip comes before the background so the fill follows the rounded corners. The padding
    // comes after clickable, so the whole padded area takes taps, and when enabled is false taps
    // are ignored.
    Box(
        modifier.clip(RoundedCornerShape(14.dp)).background(bg)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 18.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) { Txt(label, 15, fg, FontWeight.Medium, TextAlign.Center) }
}

/** A one- or multi-line input with its label (or placeholder) shown while it is empty. */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String = "",
    placeholder: String = label,
    keyboard: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    modifier: Modifier = Modifier,
) {
    val pal = LocalPal.current
    Column(modifier.fillMaxWidth()) {
        // The label sits above the box only when it is non-blank. Because placeholder defaults to
        // label, a field with label "Email" shows "Email" above and also faintly inside while it
        // is empty.
        if (label.isNotBlank()) { Txt(label, 12, pal.sub); Spacer(Modifier.height(4.dp)) }
        // When password is true, the Password keyboard and the dot masking are used whatever
        // keyboard was passed. The decoration box draws the placeholder under the live text only
        // while value is empty.
        BasicTextField(
            value, onChange,
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pal.surface2)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            textStyle = TextStyle(color = pal.text, fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboard),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = singleLine, minLines = minLines, cursorBrush = SolidColor(pal.accent),
            decorationBox = { inner -> Box { if (value.isEmpty()) Txt(placeholder, 15, pal.faint); inner() } },
        )
    }
}

@Composable
fun Divider(modifier: Modifier = Modifier) {
    // A full-width line one dp tall in the palette's divider colour.
    Box(modifier.fillMaxWidth().height(1.dp).background(LocalPal.current.divider))
}

/** A round touch target around an icon. */
@Composable
fun IconButton(onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
    // The clip is applied before clickable, so the press ripple stays inside the 44 dp circle.
    Box(
        Modifier.size(44.dp).clip(CircleShape).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** IconButton with a slight press bounce, for the screens' top bars. */
@Composable
fun IconBtn(onClick: () -> Unit, content: @Composable () -> Unit) {
    // Unlike IconButton, this takes no enabled flag. It is always tappable and shows the scale
    // bounce instead of a ripple.
    Box(Modifier.size(44.dp).clip(CircleShape).bounceClickable(onClick), contentAlignment = Alignment.Center) { content() }
}

/** A tappable row: optional leading icon, title, optional subtitle. */
@Composable
fun NavRow(title: String, subtitle: String = "", icon: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    val pal = LocalPal.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) { icon(); Spacer(Modifier.width(14.dp)) }
        // The weight gives the text column all the width the optional icon leaves over.
        Column(Modifier.weight(1f)) {
            Txt(title, 15, pal.text, maxLines = 1)
            // The title is held to one line with an ellipsis. The subtitle gets up to two lines
            // and is skipped entirely when blank.
            if (subtitle.isNotBlank()) Txt(subtitle, 12, pal.sub, maxLines = 2)
        }
    }
}

/** A circle with the name's first letter, its colour picked from the name. */
@Composable
fun AvatarCircle(name: String, size: Int = 40) {
    val hues = listOf(0xFF1A73E8, 0xFF0E9F6E, 0xFFD93025, 0xFF9334E6, 0xFFE37400, 0xFF00897B)
    // Masking with Int.MAX_VALUE clears the sign bit, so the index is never negative. For example,
    // a hashCode of -5 becomes 2147483643, and 2147483643 % 6 = 3, which picks the purple. The
    // same name always gets the same colour.
    val c = Color(hues[(name.hashCode() and Int.MAX_VALUE) % hues.size])
    Box(Modifier.size(size.dp).clip(CircleShape).background(c), contentAlignment = Alignment.Center) {
        // The trimmed name's first character is shown in upper case, or "?" when the name is
        // blank. The text is two fifths of the circle, so a size of 40 gives 16 sp.
        Txt(name.trim().take(1).uppercase().ifBlank { "?" }, size * 2 / 5, Color.White, FontWeight.Bold)
    }
}

/** A title, an optional note and an on/off switch drawn from the palette. */
@Composable
fun SwitchRow(title: String, note: String = "", checked: Boolean, onChange: (Boolean) -> Unit) {
    val pal = LocalPal.current
    // A tap anywhere on the row calls onChange with the opposite value. The checked state itself
    // is owned by the caller.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(Modifier.weight(1f)) {
            Txt(title, 15, pal.text)
            if (note.isNotBlank()) Txt(note, 12, pal.sub)
        }
        Spacer(Modifier.width(12.dp))
        // The track is 26 dp tall with 3 dp of padding, which leaves exactly the 20 dp the thumb
        // needs. CenterEnd follows the layout direction, so in right-to-left the "on" thumb sits
        // at the left.
        Box(
            Modifier.width(44.dp).height(26.dp).clip(CircleShape).background(if (checked) pal.accent else pal.surface2).padding(3.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) { Box(Modifier.size(20.dp).clip(CircleShape).background(Color.White)) }
    }
}

/** Fades and lifts its content in once, when it first enters the composition. */
@Composable
fun EnterAnim(content: @Composable () -> Unit) {
    // Because shown starts false and the effect is keyed on Unit, the fade runs once, from 0 to 1
    // over 220 ms, right after the first composition. Later recompositions do not replay it, but
    // leaving the composition and coming back does.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val t by animateFloatAsState(if (shown) 1f else 0f, tween(220), label = "enter")
    // The lift is 24 pixels, not dp, and it shrinks to 0 as t reaches 1.
    Box(Modifier.graphicsLayer { alpha = t; translationY = (1f - t) * 24f }) { content() }
}

/** clickable that shrinks the element a little while it is pressed. */
fun Modifier.bounceClickable(onClick: () -> Unit): Modifier = composed {
    // Using composed gives each element its own remembered interaction source and animation.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.9f else 1f, label = "bounce")
    // The indication is null, so the 0.9 scale is the only press feedback, with no ripple.
    graphicsLayer { scaleX = scale; scaleY = scale }.clickable(source, null, onClick = onClick)
}

/** Height of the system navigation bar, for bottom padding. */
@Composable
fun navBarBottom(): Dp = with(LocalDensity.current) { WindowInsets.navigationBars.getBottom(this).toDp() }

/** Human-readable size: 512 B, 12.3 KB, 4.5 MB. */
fun formatBytes(n: Long): String = when {
    n < 1024 -> "$n B"
    // Each tier divides by its own power of 1024. For example, 12595 gives 12.3 KB. Locale.US
    // keeps the decimal point and Latin digits whatever the device locale is.
    n < 1024L * 1024 -> String.format(java.util.Locale.US, "%.1f KB", n / 1024.0)
    n < 1024L * 1024 * 1024 -> String.format(java.util.Locale.US, "%.1f MB", n / 1048576.0)
    else -> String.format(java.util.Locale.US, "%.2f GB", n / 1073741824.0)
}

/**
 * The Int overload widens to Long, so both overloads share the same thresholds.
 */
fun formatBytes(n: Int): String = formatBytes(n.toLong())
