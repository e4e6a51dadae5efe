/*
 * The assistant overlay (Yooz): an orb in the bottom corner opens a bottom sheet where the user asks
 * the assistant. Suggested topics and other common questions are answered offline by
 * YoozOfflineQa; the rest goes to the server through yoozReply, and its error codes show their
 * texts. An answer can be handed on through onReply (in the reader it starts a reply, in the
 * composer it goes into the body) and spoken aloud while the voice is on. The face animation plays
 * from YoozFaceFrames. The sheet is dragged down to close.
 */
package com.peltalio.app

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peltalio.app.core.YoozOfflineQa
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The overlay's own text, Persian or English by the UI language. */
@Composable
internal fun yoozStr(fa: String, en: String): String = if (LocalStrings.current.lang == Lang.FA) fa else en

/**
 * messageContext is the open message (reader) or the draft (composer) the assistant works on;
 * onReply takes an answer the user picks, and is null where there is nothing to hand it to. The
 * mailbox of the provider signs the server calls; without one only offline answers come back.
 */
@Composable
fun YoozOverlay(
    messageContext: String?,
    onReply: ((String) -> Unit)?,
    mailboxEmail: String?,
    mailboxPassword: String?,
    active: Boolean = true,
) {
    if (!active) return
    val pal = LocalPal.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val yoozFa = LocalStrings.current.lang == Lang.FA
    val open = remember { mutableStateOf(false) }
    val dragY = remember { Animatable(0f) }
    val msgs = remember { mutableStateListOf<YoozMsg>() }
    val input = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val voiceOn = remember { mutableStateOf(false) }
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    val frames = remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    val framePos = remember { mutableStateOf(0f) }
    val poster = remember { YoozFaceFrames.poster(ctx) }
    val closeThresholdPx = with(LocalDensity.current) { 140.dp.toPx() }
    val emailContext = messageContext.orEmpty()
    val limitMsg = yoozStr("سقف پیام‌های امروزت پر شده رفیق؛ فردا دوباره بپرس 💙", "You've reached today's limit, friend; ask again tomorrow 💙")
    val busyMsg = yoozStr("الان سرم شلوغه رفیق؛ چند لحظه دیگه دوباره بپرس 💙", "I'm busy right now, friend; ask again in a moment 💙")
    val blockedMsg = yoozStr("دسترسی این حساب به یوز بسته شده.", "Yooz is blocked for this account.")
    val notConnectedMsg = yoozStr("رفیق، اول باید حسابت به یوز وصل بشه؛ بپرس «چطور وصل کنم؟» تا راهش رو بگم 💙",
        "Friend, your account has to be connected to Yooz first; ask me how to connect 💙")
    val openAction = YoozOverlayOpenSheet(scope, dragY, open)
    val closeAction = YoozOverlayCloseSheet(scope, open, dragY)
    val send = { text: String ->
        yoozOverlaySend(msgs, emailContext, yoozFa, scope, busy, input, voiceOn, tts, ctx,
            mailboxEmail.orEmpty(), mailboxPassword.orEmpty(), limitMsg, busyMsg, blockedMsg, notConnectedMsg, text)
    }

    // The speech engine lives while the voice is on and is shut down with it.
    DisposableEffect(voiceOn.value) {
        if (!voiceOn.value) return@DisposableEffect onDispose { }
        val engine = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) tts.value?.setLanguage(Locale.forLanguageTag(if (yoozFa) "fa" else "en"))
        }
        tts.value = engine
        YoozOverlayDisposable(engine)
    }
    LaunchedEffect(open.value) {
        if (open.value && frames.value.isEmpty()) frames.value = withContext(Dispatchers.IO) { YoozFaceFramesLoader(ctx)(this) }
    }
    // The face plays once through when the sheet opens or an answer comes, and loops while busy.
    LaunchedEffect(open.value, busy.value, frames.value) {
        if (!open.value || frames.value.isEmpty()) return@LaunchedEffect
        val cb = YoozFaceFrameCallback(frames, framePos)
        var last = -1f
        do {
            withFrameMillis(cb)
            val wrapped = framePos.value < last
            last = framePos.value
        } while (busy.value || !wrapped)
        framePos.value = 0f
    }
    BackHandler(enabled = open.value) { closeAction() }

    // The orb slides in the first time it shows in this process; later it is simply there.
    val orbState = remember { MutableTransitionState(YoozOrbShown.shown) }
    LaunchedEffect(open.value) {
        orbState.targetState = !open.value
        YoozOrbShown.shown = true
    }
    val face: @Composable (Int) -> Unit = { size ->
        val img = frames.value.getOrNull(framePos.value.toInt()) ?: poster
        Box(Modifier.size(size.dp).clip(CircleShape).background(pal.accentSoft), contentAlignment = Alignment.Center) {
            if (img != null) Image(img, null, Modifier.size(size.dp), contentScale = ContentScale.Crop)
            else Txt(yoozStr("یوز", "Yooz"), size / 4, pal.accent, FontWeight.Bold)
        }
    }

    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(orbState, Modifier.align(Alignment.BottomStart),
            enter = slideInVertically(initialOffsetY = YoozOrbSlideOffset) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = YoozOrbSlideOffset) + fadeOut()) {
            val name = yoozStr("یوز", "Yooz")
            Box(Modifier.padding(start = 18.dp, bottom = 24.dp + navBarBottom()).semantics { contentDescription = name }
                .bounceClickable(openAction)) { face(58) }
        }
        // Dim behind the sheet; a tap on it closes the sheet.
        AnimatedVisibility(open.value, enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).clickable(onClick = closeAction))
        }
        AnimatedVisibility(open.value, Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(initialOffsetY = YoozSheetSlideOffset) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = YoozSheetSlideOffset) + fadeOut()) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.85f).dp).offset(YoozOverlayDragOffset(dragY))
                    .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(pal.surface)
                    .clickable(remember { MutableInteractionSource() }, null) {}
                    .padding(start = 16.dp, end = 16.dp, bottom = 12.dp + navBarBottom()),
            ) {
                // Handle and header: dragging them down closes the sheet.
                Column(Modifier.fillMaxWidth().pointerInput(Unit) { YoozOverlayDragGestures(dragY, closeThresholdPx, scope, open)(this) }) {
                    Box(Modifier.padding(top = 8.dp, bottom = 6.dp).width(40.dp).height(4.dp).clip(CircleShape)
                        .background(pal.divider).align(Alignment.CenterHorizontally))
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        face(44)
                        Spacer(Modifier.width(10.dp))
                        Txt(yoozStr("یوز", "Yooz"), 17, pal.text, FontWeight.Bold, modifier = Modifier.weight(1f))
                        Txt(if (voiceOn.value) yoozStr("صدا: روشن", "Voice: on") else yoozStr("صدا: خاموش", "Voice: off"),
                            13, if (voiceOn.value) pal.accent else pal.sub,
                            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(pal.surface2)
                                .clickable { voiceOn.value = !voiceOn.value }.padding(horizontal = 10.dp, vertical = 6.dp))
                        IconBtn(closeAction) { IcoClose(pal.sub, 20.dp) }
                    }
                }
                Column(Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState(), reverseScrolling = true)) {
                    // Before the first question, the suggested topics; each is asked with a tap.
                    if (msgs.isEmpty()) YoozOfflineQa.topicsFa.forEach { t ->
                        Txt(t, 14, pal.accent, modifier = Modifier.padding(vertical = 3.dp).clip(RoundedCornerShape(14.dp))
                            .background(pal.accentSoft).clickable { send(t) }.padding(horizontal = 12.dp, vertical = 8.dp))
                    }
                    msgs.forEach { m ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
                            Box(Modifier.clip(RoundedCornerShape(16.dp)).background(if (m.mine) pal.accentSoft else pal.surface2)
                                .padding(horizontal = 12.dp, vertical = 9.dp)) { Txt(m.text, 14, pal.text) }
                            if (!m.mine && onReply != null) Txt(yoozStr("استفاده در ایمیل", "Use in email"), 13, pal.accent, FontWeight.Medium,
                                modifier = Modifier.clickable { onReply(m.text); closeAction() }.padding(6.dp))
                        }
                    }
                    if (busy.value) Txt(yoozStr("یوز داره فکر می‌کنه…", "Yooz is thinking…"), 13, pal.sub, modifier = Modifier.padding(vertical = 6.dp))
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val placeholder = PlaceholderWrapper(pal, input)
                    BasicTextField(input.value, InputChangeHandler(input),
                        Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(pal.surface2).padding(horizontal = 14.dp, vertical = 11.dp),
                        textStyle = TextStyle(color = pal.text, fontSize = 15.sp), maxLines = 4, cursorBrush = SolidColor(pal.accent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = KeyboardSendAction(input, msgs, emailContext, yoozFa, scope, busy, voiceOn, tts, ctx,
                            mailboxEmail.orEmpty(), mailboxPassword.orEmpty(), limitMsg, busyMsg, blockedMsg, notConnectedMsg)),
                        decorationBox = { inner -> placeholder(inner) })
                    IconBtn({ send(input.value) }) { IcoSend(pal.accent, 22.dp, rtl = LocalRtl.current) }
                }
            }
        }
    }
}

/** Brings the sheet up from rest: the drag offset goes back to zero before it slides in. */
internal fun openSheet(scope: CoroutineScope, dragY: Animatable<Float, AnimationVector1D>, openState: MutableState<Boolean>) {
    scope.launch {
        dragY.snapTo(0f)
        openState.value = true
    }
}

/** Slides the sheet away from where the finger left it; a running settle is stopped. */
internal fun closeSheet(scope: CoroutineScope, openState: MutableState<Boolean>, dragY: Animatable<Float, AnimationVector1D>) {
    openState.value = false
    scope.launch { dragY.stop() }
}

/** After a drag: closes the sheet when pulled past the threshold or flung down, else springs it back. */
internal fun settleDrag(dragY: Animatable<Float, AnimationVector1D>, closeThresholdPx: Float, scope: CoroutineScope,
    openState: MutableState<Boolean>, velocity: Float) {
    if (dragY.value > closeThresholdPx || velocity > 1500f) closeSheet(scope, openState, dragY)
    else scope.launch { dragY.animateTo(0f, initialVelocity = velocity) }
}

/**
 * Sends one question: appends it, answers it offline when YoozOfflineQa knows it or else from the
 * server, appends the answer (an error code becomes its text, anything else the offline fallback)
 * and speaks it when the voice is on.
 */
internal fun yoozOverlaySend(
    msgs: SnapshotStateList<YoozMsg>, emailContext: String, yoozFa: Boolean, scope: CoroutineScope,
    busyState: MutableState<Boolean>, inputState: MutableState<String>, voiceOnState: MutableState<Boolean>,
    ttsState: MutableState<TextToSpeech?>, ctx: Context, mailbox: String, mailboxPassword: String,
    limitMsg: String, busyMsg: String, blockedMsg: String, notConnectedMsg: String, text: String,
) {
    val q = text.trim()
    if (q.isEmpty() || busyState.value) return
    msgs.add(YoozMsg(true, q))
    inputState.value = ""
    busyState.value = true
    scope.launch {
        val reply = YoozOfflineQa.answer(q, emailContext, yoozFa)
            ?: withContext(Dispatchers.IO) { yoozReply(ctx, q, emailContext, mailbox, mailboxPassword) }.getOrElse {
                when (it.message) {
                    "not_connected" -> notConnectedMsg
                    "daily_limit" -> limitMsg
                    "busy" -> busyMsg
                    "yooz_blocked" -> blockedMsg
                    else -> YoozOfflineQa.fallback(yoozFa)
                }
            }
        msgs.add(YoozMsg(false, reply))
        busyState.value = false
        if (voiceOnState.value) ttsState.value?.speak(reply, TextToSpeech.QUEUE_FLUSH, null, "yooz")
    }
}
