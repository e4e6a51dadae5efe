/*
 * Draws the compose screen's top bar from state holders created by the caller and shared with the
 * rest of the screen. The instance is invoked like a composable, and it lays out one row: back,
 * title, attach and send. Back and send hand the same draft state holders to SaveDraftAction and
 * SendAction, so those handlers read and change the live fields rather than copies. The send
 * glyph's animation is driven only by the sending flag.
 */
package com.peltalio.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Top bar of [ComposeScreen]: back, title, attach and send. */
class ComposeTopBar(
    private val palette: Pal,
    private val strings: Strings,
    private val onDone: () -> Unit,
    private val scope: CoroutineScope,
    private val attachments: SnapshotStateList<OutAttachment>,
    private val to: MutableState<String>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
    private val savedOnce: MutableState<Boolean>,
    private val context: Context,
    private val account: Account,
    private val pw: String,
    private val init: ComposeInit,
    private val identity: MutableState<Identity>,
    private val cc: MutableState<String>,
    private val bcc: MutableState<String>,
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val sending: MutableState<Boolean>,
) {

  /**
   * The operator form lets a built instance be called as a composable, as in
   * ComposeTopBar(...)().
   */
  @Composable
  operator fun invoke() {
    // ——— top bar ———
    Row(Modifier.fillMaxWidth().background(palette.bg)
        .statusBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
      // Back
      Box(Modifier.size(42.dp).clip(CircleShape).clickable {
        // The arguments are positional and in a different order than in the send call, so any
        // signature change must be matched here separately.
        SaveDraftAction(onDone, scope, attachments, to, subject, body, savedOnce, context, strings, account, pw, init, identity, cc, bcc)()
      }, contentAlignment = Alignment.Center) {
        IcoBack(palette.text, 24.dp, rtl = LocalRtl.current) // the glyph mirrors in RTL
      }
      // The weight of 1 gives the title all leftover width, which pushes attach and send to the
      // row's end, and one line keeps the bar height fixed.
      Txt(strings.newMessage, 18, palette.text, FontWeight.Medium, maxLines = 1, modifier = Modifier.weight(1f).padding(horizontal = 6.dp))
      // Attach
      IconBtn(PickAttachmentsAction(picker)) { AttachIcon(palette) }
      // Send — the glyph is animated by the flight progress while sending
      val flightProgress = animateFloatAsState(if (sending.value) 1f else 0f, tween(650), label = "sendFly")
      Box(Modifier.size(46.dp).clip(CircleShape).background(palette.accentSoft).bounceClickable {
        // When sending turns true, flightProgress moves from 0 to 1 over 650 ms, and it runs back
        // to 0 when sending turns false.
        SendAction(context, strings, scope, sending, to, init, onDone, attachments, identity, cc, bcc, subject, body, account, pw, savedOnce)()
      }, contentAlignment = Alignment.Center) {
        // flightProgress is read inside the layer block, so each animation frame updates the layer
        // without recomposing the row.
        Box(Modifier.graphicsLayer { FlyLayerBlock(flightProgress)(this) }, contentAlignment = Alignment.TopStart) {
          // Unlike the back glyph, rtl is fixed to false, so this glyph never mirrors.
          IcoSend(palette.accent, 24.dp, rtl = false)
        }
      }
    }
  }
}
