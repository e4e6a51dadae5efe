package com.peltalio.app

// ---------- Domain ----------

enum class SecType { SSL, STARTTLS, NONE }
