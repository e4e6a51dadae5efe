/*
 * Shows a consent screen that lets the user grant the given token access to a mail account whose
 * address ends in the required domain. The screen picks which account to use from the accounts
 * passed in. Other eligible accounts are listed so the user can switch by calling onPickAccount.
 * The caller must supply a new activeAccount for the switch to show. Tapping the grant button
 * sends the token, address and stored password through GrantApi.confirm on the IO dispatcher, then
 * reports success through onDone or shows the returned error.
 */
package com.peltalio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Asks the user to grant access with the given token to one of their @didamail.ir accounts;
// other didamail accounts can be picked instead, and the grant call runs off the main thread.
@Composable
fun GrantScreen(
    activeAccount: Account?,
    accounts: List<Account>,
    onPickAccount: (Account) -> Unit,
    token: String,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val pal = LocalPal.current
    val context = LocalContext.current
    val didamailAccounts = accounts.filter { it.email.endsWith("@didamail.ir", ignoreCase = true) }
    val activeAccountMatchesDidamail = activeAccount != null && activeAccount.email.endsWith("@didamail.ir", ignoreCase = true)
    // The active account is used if it is eligible. Otherwise the first eligible account in list
    // order is used, and the result is null when none match. This runs on every recomposition, so
    // a new activeAccount from the caller changes the account shown and used.
    val account = if (activeAccountMatchesDidamail) {
        activeAccount
    } else {
        didamailAccounts.firstOrNull()
    }
    val scope = rememberCoroutineScope()
    // These flags survive recomposition but are not keyed to the token or the account. A grant or
    // error from one account stays on screen if the caller switches to another.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var granted by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(pal.bg).statusBarsPadding().navigationBarsPadding().padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DmailLogo(72.dp)
        Spacer(Modifier.height(20.dp))
        Txt("دادن دسترسی به دیدارا", size = 22, color = pal.text, weight = FontWeight.Bold, align = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Txt("دیدارا می‌خواد به صندوق دیدامیلت وصل بشه تا یوز بتونه ایمیل‌های نخونده‌ات رو برات چک کنه. هر وقت خواستی از تنظیمات دیدارا قطعش کن.", size = 15, color = pal.sub, align = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(pal.surface2).padding(horizontal = 18.dp, vertical = 14.dp)) {
            Txt("دیدارا به این‌ها دسترسی پیدا می‌کنه:", size = 14, color = pal.text, weight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The permission lines are fixed text, and each is drawn with a green check. They do
            // not depend on the account or the token.
            listOf(
                "خواندن و چک کردن ایمیل‌ها",
                "ارسال ایمیل از طرف تو",
                "ترجمه ایمیل‌های خارجی‌ای که میاد",
                "جواب دادن به ایمیل‌های خارجی به زبان خودشون",
            ).forEach { scopeLine ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Txt("✓", size = 14, color = Color(0xFF0E9F6E), weight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Txt(scopeLine, size = 14, color = pal.sub)
                }
                Spacer(Modifier.height(4.dp))
            }
        }
        Spacer(Modifier.height(20.dp))
        // With no eligible account, the screen shows only a hint and an OK button that calls
        // onCancel. return@Column skips the account card, the picker and the grant button.
        if (account == null) {
            Txt("اول وارد حساب دیدامیلت شو، بعد از دیدارا دوباره دکمه «اتصال» رو بزن.", size = 15, color = pal.sub, align = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            Btn("باشه", onCancel, modifier = Modifier.fillMaxWidth())
            return@Column
        }
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(pal.surface2).padding(horizontal = 18.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AvatarCircle(name = account.displayName.ifBlank { account.email }, size = 52)
            Spacer(Modifier.height(8.dp))
            Txt(account.displayName.ifBlank { account.email }, size = 16, color = pal.text, weight = FontWeight.Bold, maxLines = 1)
            Txt(account.email, size = 14, color = pal.sub, maxLines = 1)
        }
        // Other eligible accounts are found by excluding the current account's id. With one
        // eligible account this list is empty and no picker rows are drawn.
        val otherDidamailAccounts = didamailAccounts.filter { it.id != account.id }
        otherDidamailAccounts.forEach { otherAccount ->
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable { onPickAccount(otherAccount) }.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AvatarCircle(name = otherAccount.displayName.ifBlank { otherAccount.email }, size = 36)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Txt(otherAccount.displayName.ifBlank { otherAccount.email }, size = 14, color = pal.text, maxLines = 1)
                    Txt(otherAccount.email, size = 12, color = pal.sub, maxLines = 1)
                }
                Txt("این حساب", size = 13, color = pal.accent, weight = FontWeight.Medium)
            }
        }
        // The error text appears only while error is non-null. Each new attempt clears it before
        // the call starts.
        error?.let { Spacer(Modifier.height(16.dp)); Txt(it, size = 14, color = pal.danger, align = TextAlign.Center) }
        if (granted) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(26.dp).clip(CircleShape).background(Color(0xFF0E9F6E)), contentAlignment = Alignment.Center) { Txt("✓", size = 15, color = Color.White, weight = FontWeight.Bold) }
                Spacer(Modifier.width(8.dp))
                Txt("متصل شد؛ داری برمی‌گردی به دیدارا…", size = 15, color = pal.text, weight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.height(28.dp))
        Btn(
            if (busy) "…" else "دادن دسترسی",
            {
                // This guard stops a second request even if a tap lands before recomposition has
                // disabled the button.
                if (busy || granted) return@Btn
                busy = true; error = null
                scope.launch {
                    // The password is read and the network call is made inside the IO block, off
                    // the main thread. A null result is treated as success, and any other value is
                    // shown to the user as the error message.
                    val err = withContext(Dispatchers.IO) { GrantApi.confirm(token, account.email, Store.passwordOf(context, account.id)) }
                    // busy is cleared on both outcomes, so after a failure the button can be
                    // tapped again. After success, granted keeps it disabled.
                    busy = false
                    // onDone runs right after granted is set. The success row only stays visible
                    // if the caller keeps this screen composed.
                    if (err == null) { granted = true; onDone() } else error = err
                }
            },
            enabled = !busy && !granted, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        // Cancel is blocked only while a request is in flight. It is enabled again once the call
        // finishes, whether it succeeded or failed.
        Btn("انصراف", onCancel, false, enabled = !busy, modifier = Modifier.fillMaxWidth())
    }
}
