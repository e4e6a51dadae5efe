package com.peltalio.app

/** زبان رابط کاربری — فارسی یا انگلیسی. */
enum class Lang { FA, EN }
