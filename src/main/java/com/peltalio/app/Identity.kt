package com.peltalio.app

/** هویت فرستنده (نام + ایمیل) و امضا */
data class Identity(val name: String, val email: String, val signature: String = "")
