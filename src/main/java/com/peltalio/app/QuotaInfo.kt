package com.peltalio.app

/** Account storage usage, in KB: used vs. limit. */
data class QuotaInfo(val usedKb: Long, val limitKb: Long)
