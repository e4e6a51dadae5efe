package com.peltalio.app

/** یک پیام گفت‌وگوی /yooz؛ mine یعنی پیام از کاربر است. */
internal data class YoozMsg(val mine: Boolean, val text: String)
