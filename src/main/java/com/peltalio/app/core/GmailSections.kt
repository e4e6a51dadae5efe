/*
 * Sorts mail folders into fixed sidebar section keys and gives the order those sections are shown
 * in. A folder can be sorted two ways: by its special-use attributes, which may find no match, or
 * by its lowercased full path, which always returns a key and uses "label" as the catch-all. The
 * ensureOnServer pairs name three folders whose keys also appear in the order list. Both functions
 * and both lists are fixed and hold no state, so they can be called in any order.
 */
package com.peltalio.app.core

/**
 * Mapping of mailbox paths and attributes to sidebar section keys.
 */
object GmailSections {

    /** Sidebar display order (stable section keys). */
    val order: List<String> = listOf(
        "inbox", "starred", "snoozed", "important", "sent", "scheduled", "drafts", "all",
        "archive", "junk", "trash", "cat_primary", "cat_social", "cat_promotions", "cat_updates",
        "cat_forums", "label",
    )

    /** Sections to ensure exist on the server, as (folder name, section key). */
    val ensureOnServer: List<Pair<String, String>> = listOf(
        "Snoozed" to "snoozed", "Important" to "important", "Scheduled" to "scheduled",
    )

    /** Infer a system role from RFC 6154 special-use attributes; null if none matches. */
    fun roleFromAttributes(attrs: List<String>): String? {
        // Attributes are checked in list order and matched without regard to case, and the first
        // match returns at once. For example, ["\\HasNoChildren", "\\Sent"] skips the unknown flag
        // and returns "sent". "\\Flagged" maps to "starred".
        for (a in attrs) when (a.lowercase()) {
            "\\inbox" -> return "inbox"
            "\\sent" -> return "sent"
            "\\drafts" -> return "drafts"
            "\\trash" -> return "trash"
            "\\junk" -> return "junk"
            "\\archive" -> return "archive"
            "\\important" -> return "important"
            "\\all" -> return "all"
            "\\flagged" -> return "starred"
        }
        // Returns null for an empty list or when no attribute matches.
        return null
    }

    /** Bucket a folder by its full path; unrecognized names fall back to "label". */
    fun roleFromName(fullName: String): String = when (fullName.lowercase()) {
        "inbox" -> "inbox"
        "starred", "[gmail]/starred" -> "starred"
        "snoozed", "[gmail]/snoozed" -> "snoozed"
        "important", "[gmail]/important" -> "important"
        "scheduled", "[gmail]/scheduled" -> "scheduled"
        "sent", "sent mail", "sent items", "[gmail]/sent mail" -> "sent"
        "drafts", "[gmail]/drafts" -> "drafts"
        "[gmail]/all mail", "all mail" -> "all"
        "archive", "archives" -> "archive"
        "junk", "junk e-mail", "spam", "[gmail]/spam" -> "junk"
        "trash", "deleted items", "deleted", "[gmail]/trash" -> "trash"
        "category/primary", "[gmail]/categories/primary" -> "cat_primary"
        "category/social", "[gmail]/categories/social" -> "cat_social"
        "category/promotions", "[gmail]/categories/promotions" -> "cat_promotions"
        "category/updates", "[gmail]/categories/updates" -> "cat_updates"
        "category/forums", "[gmail]/categories/forums" -> "cat_forums"
        else -> "label"
    }
}
