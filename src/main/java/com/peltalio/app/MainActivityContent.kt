/*
 * Picks and draws the mail app's current screen from shared state holders that the activity passes
 * in, then lays optional overlays over it. Screens are tried in a fixed order: a pending grant
 * token first, then the PIN lock, then setup when there are no accounts or setup is requested, and
 * otherwise the screen named by view. Each user action goes to a handler function along with the
 * state holders it needs. Navigation therefore happens by writing those MutableState values, which
 * recomposes this function. The outer Box stacks the screen, the phone-verification prompt, the
 * assistant overlay and the intro overlay in drawing order, with later ones on top.
 */
package com.peltalio.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Each piece of navigation and session state arrives as a MutableState so the handlers can both
 * read and write it. The account is the resolved active account and may be null, in which case
 * only setup screens can be reached.
 */
@Composable
internal fun MainActivityContent(
    pal: Pal,
    account: Account?,
    activity: MainActivity,
    accounts: MutableState<List<Account>>,
    activeId: MutableState<String?>,
    view: MutableState<View>,
    folders: MutableState<List<FolderInfo>>,
    currentFolder: MutableState<FolderInfo?>,
    readHeader: MutableState<MsgHeader?>,
    readFolder: MutableState<FolderInfo?>,
    composeInit: MutableState<ComposeInit?>,
    settings: MutableState<AppSettings>,
    unlocked: MutableState<Boolean>,
    scope: CoroutineScope,
    composeReturn: MutableState<View>,
    readReturn: MutableState<View>,
    settingsPage: MutableState<SettingsPage>,
    introDone: MutableState<Boolean>,
) {
    // The PIN lock holds while the lock is on, a PIN is set and this session isn't unlocked; the
    // overlays below stay off while it holds.
    val locked = settings.value.appLockEnabled && settings.value.appLockPinHash.isNotBlank() && !unlocked.value
    // The outer Box paints the palette background and stacks the overlays declared after the inner
    // Box on top of whichever screen was chosen.
    Box(Modifier.fillMaxSize().background(pal.bg)) {
        // The inner Box holds exactly one screen, and each gate below ends with return@Box so that
        // later checks are never drawn once a screen has been chosen.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // A pending grant request takes precedence over every other screen.
            activity.grantToken?.let { tok ->
                GrantScreen(
                    activeAccount = account,
                    accounts = accounts.value,
                    token = tok,
                    onPickAccount = { a ->
                        SwitchAccountHandler(activity, activeId, view, folders, currentFolder, readHeader, readFolder, composeInit)(a)
                    },
                    onDone = {
                        ReturnToConnectedApps(this@Box, activity)()
                    },
                    onCancel = {
                        ClearGrantAndFinish(activity)()
                    },
                )
                // The label exits only the innermost Box lambda, so the lock and the other screens
                // are skipped, but the overlays declared in the outer Box still compose.
                return@Box
            }

            // App-lock gate: only blocks when the lock is enabled, a PIN has
            // actually been set and this session hasn't been unlocked yet.
            if (locked) {
                // For example, with the lock enabled, a stored hash and unlocked false, only this
                // screen shows; a blank hash skips the gate even when the lock flag is on.
                PinScreen(onUnlock = {
                    MarkUnlocked(unlocked)()
                })
                return@Box
            }

            when {
                // Setup wins whenever the account list is empty, whatever view holds, so removing
                // the last account lands here.
                accounts.value.isEmpty() || view.value == View.SETUP -> {
                    SetupScreen(
                        onSetup = { a ->
                            AccountSelectedHandler(activity, accounts, folders, currentFolder, activeId, view)(a)
                        },
                        // Only offer skipping when there's actually an account
                        // to go back to.
                        onSkip = if (accounts.value.isEmpty()) null else {
                            { ShowListView(view)() }
                        },
                        oauthRedirect = activity.oauthRedirect,
                        onBack = { ClearOauthRedirect(activity)() },
                    )
                }
                // This branch is reached only with a non-null active account. When accounts exist
                // but account is null, it is skipped and the final else shows a setup screen with
                // no skip option that calls AccountSelectedHandler too.
                account != null && view.value != View.SETUP -> when (view.value) {
                    View.LIST -> {
                        val f = currentFolder.value
                        // With no folder selected, nothing is drawn for the list, which leaves
                        // only the background and the overlays.
                        if (f != null) {
                            // The callbacks are positional, so their order must match
                            // MessageListScreen's parameters; f is captured so the open handler
                            // acts on the folder shown at composition time.
                            MessageListScreen(
                                account,
                                f,
                                folders.value,
                                {
                                    OpenHeaderHandler(f, scope, activity, account, composeReturn, composeInit, view, readReturn, readHeader, readFolder)(it)
                                },
                                { ComposeNewHandler(account, composeReturn, composeInit, view)() },
                                { FolderSelectHandler(currentFolder)(it) },
                                { SearchStartHandler(view)() },
                                { a ->
                                    SelectAccountHandler(activity, activeId, view, folders, currentFolder, readHeader, readFolder, composeInit)(a)
                                },
                                { AddAccountHandler(view)() },
                                { OpenSettingsHandler(settingsPage, view)() },
                                accounts.value,
                                { OpenAccountsSettingsHandler(settingsPage, view)() },
                                { a ->
                                    RemoveAccountHandler(activity, activeId, accounts, folders, currentFolder, view, readHeader, readFolder)(a)
                                },
                                { ToggleLanguageHandler(activity, settings)() },
                            )
                        }
                    }
                    // Reading needs both the header and its folder to be set.
                    View.READ -> {
                        val h = readHeader.value
                        val rf = readFolder.value
                        if (h != null && rf != null) {
                            // System back and the on-screen back both call ReadBackHandler with
                            // readReturn, so they share one return path.
                            BackHandler(onBack = {
                                ReadBackHandler(readReturn, view)()
                            })
                            ReadScreen(
                                account,
                                rf,
                                h,
                                folders.value,
                                { ReadBackHandler(readReturn, view)() },
                                { ReadComposeHandler(composeReturn, composeInit, view)(it) },
                                { ReadDoneHandler(view)() },
                            )
                        } else {
                            // This writes state during composition, which schedules another pass
                            // that draws the list instead.
                            view.value = View.LIST
                        }
                    }
                    View.COMPOSE -> {
                        // When compose data is missing, the view falls back to LIST and the inner
                        // Box ends at once; the next composition shows the list.
                        val ci = composeInit.value ?: run { view.value = View.LIST; return@Box }
                        ComposeScreen(ci, account, {
                            ComposeBackHandler(composeReturn, view)()
                        })
                    }
                    View.SETTINGS -> {
                        // Back goes to SettingsBackHandler with settingsPage, the same holder
                        // SettingsScreen reads its current page from.
                        BackHandler(onBack = {
                            SettingsBackHandler(settingsPage, view)()
                        })
                        SettingsScreen(
                            settingsPage.value,
                            account,
                            accounts.value,
                            { SettingsPageHandler(settingsPage)(it) },
                            { ViewListHandler(view)() },
                            { LogoutHandler(view)() },
                            { a ->
                                RemoveAccountHandler(activity, activeId, accounts, folders, currentFolder, view, readHeader, readFolder)(a)
                            },
                            { ReloadAccounts(activity, accounts)() },
                            { ReloadSettings(activity, settings)() },
                            { a ->
                                AccountSwitchHandler(activity, activeId, view, folders, currentFolder, readHeader, readFolder, composeInit)(a)
                            },
                        )
                    }
                    View.SEARCH -> {
                        // Search works inside the current folder, and without one it falls back to
                        // LIST in the same way compose does.
                        val f = currentFolder.value ?: run { view.value = View.LIST; return@Box }
                        BackHandler(onBack = {
                            ShowListView(view)()
                        })
                        // A chosen result goes to OpenMessageHandler together with f and the read
                        // holders, including readReturn.
                        SearchScreen(
                            account,
                            f,
                            { ShowListView(view)() },
                            { OpenMessageHandler(f, readReturn, readHeader, readFolder, view)(it) },
                        )
                    }
                    View.SETUP -> {}
                    else -> {}
                }
                else -> SetupScreen(
                    onSetup = { a ->
                        AccountSelectedHandler(activity, accounts, folders, currentFolder, activeId, view)(a)
                    },
                    oauthRedirect = activity.oauthRedirect,
                    onBack = { ClearOauthRedirect(activity)() },
                )
            }
        }

        // Offer phone verification for this mailbox on the message list.
        if (account != null && !locked && view.value == View.LIST) {
            // The prompt appears only on the list view with an active account and is keyed by that
            // account's email.
            PhoneVerifyPrompt(account.email)
        }

        // Assistant overlay: on the message list always; when reading a
        // message, pass the open message so it can use its content and reply.
        if (account != null && !locked && (view.value == View.LIST || view.value == View.READ)) {
            // openHeader is null outside READ, so messageContext and onReply are both null on the
            // list.
            val openHeader = if (view.value == View.READ) readHeader.value else null
            // The overlay account is the active one if its email ends with the domain suffix
            // checked here, ignoring case; otherwise it is the first matching account in the list,
            // and otherwise null.
            val yoozAcc = account.takeIf { it.email.endsWith("@mail.example", ignoreCase = true) }
                ?: accounts.value.find { it.email.endsWith("@mail.example", ignoreCase = true) }
            val yoozMailbox = yoozAcc?.email
            // The password lookup uses the matched account's id, not necessarily the active
            // account's; with no match, both mailbox fields are null.
            val yoozPassword = yoozAcc?.let { Store.passwordOf(activity, it.id) }
            // messageContext joins the sender name and address, the subject and the preview on
            // separate lines. onReply wraps ReplyComposeHandler with the open header so that a body
            // written in the overlay goes into the compose flow.
            YoozOverlay(
                messageContext = openHeader?.let { h ->
                    "از: ${h.fromName} <${h.fromEmail}>\nموضوع: ${h.subject}\n${h.preview}"
                },
                onReply = openHeader?.let { h ->
                    { body -> ReplyComposeHandler(account, h, composeReturn, composeInit, view)(body) }
                },
                mailboxEmail = yoozMailbox,
                mailboxPassword = yoozPassword,
            )
        }

        // One-time walkthrough shown over every screen until dismissed.
        if (!introDone.value) {
            // This overlay is drawn last so it covers the screen and the other overlays;
            // MarkIntroDone receives introDone, and the overlay stops composing once that value
            // becomes true.
            IntroOverlay(onDone = {
                MarkIntroDone(introDone)()
            })
        }
    }
}
