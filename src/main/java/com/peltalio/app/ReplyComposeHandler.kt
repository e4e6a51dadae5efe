/*
 * Turns entered text into a reply draft: it passes View.READ as the compose return view, then a
 * ComposeInit addressed to the header's sender, then View.COMPOSE.
 */
package com.peltalio.app

import androidx.compose.runtime.MutableState

internal class ReplyComposeHandler(private val account: Account, private val hdr: MsgHeader, private val composeReturn: MutableState<View>, private val composeInit: MutableState<ComposeInit?>, private val view: MutableState<View>) : (String) -> Unit {
            override fun invoke(text: String) {
                setComposeReturn(composeReturn, View.READ)
                // The subject gets a "Re: " prefix unless it already starts with "Re:", so "Hello"
                // becomes "Re: Hello" and "Re: Hello" stays unchanged; the check is
                // case-sensitive, so "RE: Hello" becomes "Re: RE: Hello".
                setComposeInit(composeInit, ComposeInit(
                    accountId = account.id, to = hdr.fromEmail,
                    subject = if (hdr.subject.startsWith("Re:")) hdr.subject else "Re: ${hdr.subject}",
                    body = text,
                    identityEmail = account.email
                ))
                setView(view, View.COMPOSE)
            }
        }
