/*
 * Answers common assistant questions offline by matching normalized keywords against a fixed set
 * of canned replies, in Persian or English. answer first normalizes the question with norm and
 * pulls the open email's body out of the optional context through contextBody. It then walks an
 * ordered chain of keyword branches, each tested with has, and returns from the first branch that
 * matches, so earlier branches win over later ones. The summary and key-point branches cut the
 * body into pieces with sentences, while the drafting branches either wrap the body or return
 * fixed templates. Every reply goes through pick to choose the language, and null means no branch
 * matched.
 */
package com.peltalio.app.core

/**
 * پاسخ‌های آماده و آفلاین یوز:
 * سؤال‌های رایج از روی کلیدواژه‌ها و بدون فراخوانی مدل پاسخ می‌گیرند.
 */
object YoozOfflineQa {

    /** سؤال‌های پیشنهادی ثابت به فارسی. */
    val topicsFa: List<String> =
        listOf(
            "چی کار می‌تونی بکنی؟",
            "چطور دیدارا رو به دیدامیل وصل کنم؟",
            "چطور حساب دیدامیل بسازم؟",
            "چطور جیمیل رو وصل کنم؟",
            "ایمیلم رفت توی اسپم، چی کار کنم؟",
            "ترجمه ایمیل چطور کار می‌کنه؟",
            "امنیت حسابم چطوره؟",
            "وب‌میل دیدامیل کجاست؟",
        )

    private fun norm(s: String): String = s.lowercase()
        .replace('ي', 'ی').replace('ك', 'ک')
        .replace('ة', 'ه').replace('ؤ', 'و')
        .replace('إ', 'ا').replace('أ', 'ا')
        .replace('\u200C', ' ')  // نیم‌فاصله
        .replace(Regex("[^\\p{L}\\p{N} ]"), " ")
        .replace(Regex("\\s+"), " ").trim()

    /**
     * Runs a plain substring test of each normalized keyword against the already normalized
     * question, so a keyword may be written with or without the non-joiner or Arabic variants. A
     * keyword matches anywhere inside the question, not only as a whole word, and false is
     * returned when no keys are given.
     */
    private fun has(q: String, vararg keys: String): Boolean =
        keys.any { q.contains(norm(it)) }

    /**
     * استخراج بدنهٔ خالص ایمیل از زمینه (فقط متن پس از
     * «متن فعلی ایمیل:»، بدون سطرهای از/گیرنده/موضوع).
     */
    private fun contextBody(context: String?): String {
        // A null context becomes an empty string, so a missing context and a blank one behave the
        // same.
        val c = context?.trim().orEmpty()
        if (c.isBlank()) return ""
        val marker = "متن فعلی ایمیل:"
        // Only the first occurrence of the marker counts, and everything after it is kept; without
        // the marker, the whole trimmed context is treated as the body.
        val body = c.indexOf(marker).let {
            if (it >= 0) c.substring(it + marker.length) else c
        }
        // Lines whose trimmed text starts with the from, to or subject labels are dropped wherever
        // they appear, and the rest is rejoined with newlines and trimmed. A body made only of
        // header lines therefore yields an empty string.
        return body.lines().filter {
            val t = it.trim()
            !t.startsWith("از:") && !t.startsWith("گیرنده:") && !t.startsWith("موضوع:")
        }.joinToString("\n").trim()
    }

    /** تکه‌های محتوایی جمله‌دار (بلندتر از ۱۲ کاراکتر). */
    private fun sentences(text: String): List<String> =
        text.replace(Regex("\\s+"), " ")
            .split(Regex("(?<=[.!؟?])\\s+"))
            .map { it.trim() }
            .filter { it.length > 12 }

    /**
     * نتیجه: پاسخ رفیقانه یا null اگر سؤال در محدودهٔ پاسخ‌های آماده نیست.
     */
    fun answer(question: String, context: String?, fa: Boolean): String? {
        // The question is normalized once here, and every keyword check below runs against this
        // form, so spelling variants of a keyword need not be listed separately.
        val q = norm(question)
        // A question that is empty or only punctuation normalizes to blank and gets null, the same
        // result as an unmatched question.
        if (q.isBlank()) return null
        // The body is extracted for every question, although only the summary, key-point, formal
        // and improve branches use it.
        val body = contextBody(context)

        // خلاصه/نکته‌های مهم/جواب مودبانه — روی ایمیل بازِ زمینه
        if (has(q, "خلاصه", "summarize", "summary")) {
            // Summary needs an open email, so with no body the user is asked to open one instead
            // of getting an empty gist.
            if (body.isBlank()) return pick(fa,
                "رفیق، اول یه ایمیل رو باز کن، بعد بگو خلاصه‌ش کنم؛ همون‌جا برات جمع‌وجورش می‌کنم 💙",
                "Friend, open an email first, then ask me to summarize it 💙")
            // sentences collapses all whitespace, splits after . ! ؟ or ? when whitespace follows,
            // and keeps only pieces longer than 12 characters; the first three pieces form the
            // gist. For "Hi. Thanks for the update on the report. Ok." only "Thanks for the update
            // on the report." survives.
            val s = sentences(body).take(3)
            val gist = if (s.isNotEmpty()) s.joinToString(" ")
            else body.replace(Regex("\\s+"), " ").take(320)
            return pick(fa, "خلاصه‌ش اینه رفیق:\n$gist",
                "Here's the gist, friend:\n$gist")
        }
        // This branch is checked after summary, so a question that mentions both a summary and key
        // points gets the summary.
        if (has(q, "نکته های مهم", "نکته مهم", "key points", "important points")) {
            if (body.isBlank()) return pick(fa,
                "یه ایمیل باز کن رفیق، نکته‌های مهمش رو برات درمیارم 💙",
                "Open an email, friend, and I'll pull out its key points 💙")
            // Up to five pieces become bullet lines. If none qualify, the first 240 characters of
            // the body form a single bullet, and unlike the summary fallback their whitespace is
            // not collapsed.
            val s = sentences(body).take(5)
            val lines = if (s.isNotEmpty()) s else listOf(body.take(240))
            // Both language variants build the list the same way, prefixing each line with a
            // bullet and a space and joining the lines with newlines.
            return pick(fa, "نکته‌های مهمش رفیق:\n" + lines.joinToString("\n") { "• $it" },
                "Key points, friend:\n" + lines.joinToString("\n") { "• $it" })
        }
        // Returns a fixed template whether or not an email is open; the body is not quoted.
        if (has(q, "پاسخ مودبانه", "جواب مودبانه", "polite reply", "draft a reply")) {
            return pick(fa,
                "سلام و وقت بخیر،\n\nاز پیام‌تان سپاسگزارم. موضوع را بررسی کردم و در اسرع وقت نتیجه را خدمت‌تان اعلام می‌کنم.\n\nبا احترام",
                "Hello,\n\nThank you for your message. I have reviewed it and will get back to you with the outcome as soon as possible.\n\nBest regards")
        }
        if (has(q, "ایمیل رسمی", "متن رسمی", "رسمی ترش کن", "رسمی‌ترش کن", "formal email", "more formal")) {
            // The body is wrapped only when it is non-blank and does not contain the recipient
            // label text. contextBody already drops lines that start with that label, so this
            // check catches the label appearing elsewhere in a line, and such a body gets the
            // generic template instead.
            val core = body.takeIf { it.isNotBlank() && !it.contains("گیرنده") }
            // Only the generic template carries a subject line; when a body is wrapped, just a
            // formal greeting and a closing are added around it.
            return if (core == null) pick(fa,
                "موضوع: درخواست بررسی\n\nبا سلام و احترام،\n\nبدین‌وسیله درخواست خود را به استحضار می‌رسانم و خواهشمندم در صورت امکان، راهنمایی لازم را مبذول فرمایید.\n\nپیشاپیش از توجه و همکاری شما سپاسگزارم.\n\nبا احترام",
                "Subject: Request for review\n\nDear Sir/Madam,\n\nI am writing to kindly request your guidance on the matter above.\n\nThank you in advance for your time and support.\n\nBest regards")
            else pick(fa,
                "با سلام و احترام،\n\n$core\n\nپیشاپیش از توجه و همکاری شما سپاسگزارم.\n\nبا احترام",
                "Dear Sir/Madam,\n\n$core\n\nThank you in advance for your time and support.\n\nBest regards")
        }

        // بهتر کردن متن فعلی
        if (has(q, "بهتر کن", "بهترش کن", "improve my", "improve the")) {
            if (body.isBlank()) return pick(fa,
                "متنت رو توی صفحه نوشتن بنویس رفیق، بعد صدام کن؛ تمیز و مرتبش می‌کنم 💙",
                "Write your text in compose, friend, then call me and I'll polish it 💙")
            // Tidying only collapses runs of spaces and tabs into one space and reduces three or
            // more newlines in a row to a single blank line; the wording stays unchanged. For
            // example, "a  \t b\n\n\n\nc" becomes "a b\n\nc".
            val tidy = body.replace(Regex("[ \\t]+"), " ").replace(Regex("\\n{3,}"), "\n\n").trim()
            return pick(fa,
                "سلام رفیق،\n\n$tidy\n\nممنون از توجه‌ت 💙",
                "Hi friend,\n\n$tidy\n\nThanks for your attention 💙")
        }

        // نوشتن ایمیل تازه
        if (has(q, "متن ایمیلم رو بنویس", "ایمیل بنویس", "write my email", "write an email")) {
            // Returns a fixed follow-up template, and the context is ignored.
            return pick(fa,
                "سلام رفیق،\n\nخواستم درباره‌ی موضوعی که صحبتش بود پیگیری کنم. هر وقت فرصت داشتی خبرم کن تا ادامه‌ش بدیم.\n\nممنونم 💙",
                "Hi friend,\n\nI wanted to follow up on what we discussed. Let me know when you have a moment so we can continue.\n\nThanks 💙")
        }

        // راهنما و معرفی یوز
        if (has(q, "چی کار میتونی", "چی کار می تونی", "چه کارهایی", "what can you do",
                "کمکم کن", "راهنما", "help")) {
            // Because branches are tested in order, this help listing is reached only when none of
            // the summarizing or drafting keywords above matched.
            return pick(fa,
                "من یوزم رفیق، دستیار ایمیلت توی دیدامیل 💙\n" +
                    "• ایمیل باز رو خلاصه می‌کنم و نکته‌هاش رو می‌گم\n" +
                    "• پاسخ مودبانه و متن رسمی می‌نویسم\n" +
                    "• توی صفحه نوشتن، متن رو بهتر و مرتب می‌کنم\n" +
                    "• درباره‌ی دیدامیل راهنماییت می‌کنم: ساخت حساب، وصل کردن جیمیل و دیدارا، اسپم، ترجمه و امنیت\n" +
                    "با دکمه میکروفون هم می‌تونی باهام حرف بزنی 🎙",
                "I'm Yooz, your email assistant in Dmail 💙\n" +
                    "• I summarize the open email and pull out key points\n" +
                    "• I draft polite replies and formal texts\n" +
                    "• In compose, I polish your writing\n" +
                    "• I guide you around Didamail: signup, connecting Gmail and Didara, spam, translation and security\n" +
                    "You can also talk to me with the mic button 🎙")
        }

        // جیمیل
        if (has(q, "جیمیل", "gmail", "گوگل وصل", "ایمیل موجود")) {
            return pick(fa,
                "جیمیل رو هم می‌تونی همین‌جا داشته باشی رفیق 💙\n" +
                    "از «ورود به حساب موجود» یا افزودن حساب، جیمیل رو انتخاب کن؛ صفحه انتخاب حساب گوگل داخل خود برنامه باز می‌شه و بعدش صندوقت همین‌جا میاد. اگه گوگل هشدار «برنامه تأیید نشده» نشون داد، از «پیشرفته» ادامه بده؛ تأیید رسمی گوگل در دست انجامه.",
                "You can keep Gmail right here too, friend 💙\n" +
                    "From Sign in to existing account / add account, pick Gmail; Google's account chooser opens inside the app and your inbox lands here. If Google shows an unverified-app warning, continue via Advanced; formal Google verification is in progress.")
        }

        // وصل کردن دیدارا = فعال‌سازی یوز
        if (has(q, "وصل کنم", "اتصال دیدارا", "فعال شدن", "فعالت کنم",
                "connect didara", "activate you", "برنامه های متصل")) {
            return pick(fa,
                "برای فعال شدنم رفیق، دیدارا رو به دیدامیل وصل کن 💙\n" +
                    "۱. توی دیدارا برو تنظیمات ← برنامه‌های متصل\n" +
                    "۲. دیدامیل رو بزن و صندوق دیدامیلت رو انتخاب کن\n" +
                    "۳. «دادن دسترسی» رو بزن\n" +
                    "بعد برگرد اینجا؛ من همون یوز دیدارای خودتم، با همون اسم و حافظه‌ت، فقط اینجا تخصصم ایمیله.",
                "To activate me, connect Didara to Didamail 💙\n" +
                    "1. In Didara: Settings, Connected apps\n" +
                    "2. Tap Didamail and pick your Didamail mailbox\n" +
                    "3. Tap Grant access\n" +
                    "Then come back — I'm your own Didara Yooz, same name and memory, specialized in email here.")
        }

        // ساخت حساب
        if (has(q, "حساب بسازم", "ساخت حساب", "ثبت نام", "sign up", "create account",
                "حساب دیدامیل", "create a didamail account", "how do i create")) {
            // Any one of these signup phrases appearing anywhere in the normalized question is
            // enough to select this answer.
            return pick(fa,
                "ساخت حساب دیدامیل راحته رفیق 💙\n" +
                    "از صفحه اول «ساخت حساب» رو بزن، اسم کاربری دلخواهت رو انتخاب کن (مثلاً اسمت@mail.example)، رمز بذار و تمومه. فعلاً بدون پیامک هم می‌تونی وارد بشی؛ وقتی پیامک فعال بشه ازت می‌خوایم شماره‌ت رو تأیید کنی.",
                "Creating a Didamail account is easy, friend 💙\n" +
                    "Tap Create account, pick your username (you@mail.example), set a password, done. For now you can sign in without SMS; once SMS is on, we'll ask you to confirm your number.")
        }

        // اسپم
        if (has(q, "اسپم", "spam", "هرزنامه", "جانک")) {
            // English keywords here and below are written in lowercase, which matches because norm
            // lowercases the question, so the user's capitalization never matters.
            return pick(fa,
                "اگه ایمیلی رفت توی اسپم رفیق، بازش کن و «اسپم نیست» رو بزن تا فرستنده‌اش شناخته بشه. ایمیل‌های دیدامیل با امضای امن (SPF/DKIM/DMARC) فرستاده می‌شن؛ اعتبار دامنه تازه‌ست و هر روز بهتر می‌شه، پس اوایل ممکنه بعضی صندوق‌ها سخت‌گیرتر باشن.",
                "If a mail landed in spam, open it and tap Not spam so the sender is trusted. Didamail mail is signed (SPF/DKIM/DMARC); the domain reputation is new and improving daily, so some inboxes may be stricter at first.")
        }

        // ترجمه
        if (has(q, "ترجمه", "translate", "translation", "زبان ایمیل")) {
            return pick(fa,
                "توی هر ایمیل دکمه «ترجمه» هست رفیق 💙 بزنش تا متن به زبان دلخواهت برگرده؛ رایگانه و توی پس‌زمینه انجام می‌شه. خود برنامه هم ۵۵ زبان داره و از تنظیمات می‌تونی عوضش کنی.",
                "Every email has a Translate button, friend 💙 Tap it to read the mail in your language; it's free and runs in the background. The app itself speaks 55 languages, switchable in settings.")
        }

        // امنیت
        if (has(q, "امنیت", "رمز", "دومرحله", "دو مرحله", "security", "password",
                "تأیید هویت", "تایید هویت")) {
            // Short keywords match as substrings, so any question containing them, even inside a
            // longer word, gets this security answer.
            return pick(fa,
                "امنیتت پیش ما جدیه رفیق 💙\n" +
                    "• ورود دومرحله‌ای با کد ایمیل و برنامه تأیید هویت\n" +
                    "• کدهای پشتیبان و پرسش «خودت بودی؟» برای ورودهای تازه\n" +
                    "• نشست‌های فعال رو می‌تونی ببینی و قطع کنی\n" +
                    "رمزت رو با هیچ‌کس شریک نشو؛ ما هیچ‌وقت رمزت رو توی چت نمی‌خوایم.",
                "Your security matters here, friend 💙\n" +
                    "• Two-step sign-in with email code and authenticator app\n" +
                    "• Backup codes and was-it-you prompts for new sign-ins\n" +
                    "• See and revoke active sessions\n" +
                    "Never share your password; we never ask for it in chat.")
        }

        // وبمیل
        if (has(q, "وب میل", "وبمیل", "webmail", "مرورگر", "سایت دیدامیل")) {
            return pick(fa,
                "وب‌میل دیدامیل روی mail.example/webmail هست رفیق 💙 با همون حساب دیدامیلت وارد شو؛ صندوق، ارسال، پیش‌نویس و بقیه بخش‌ها اونجا هم هستن.",
                "Didamail webmail lives at mail.example/webmail, friend 💙 Sign in with the same Didamail account; inbox, sent, drafts and the rest are there too.")
        }

        // بخش‌های جیمیل
        if (has(q, "بخش ها", "بخشها", "پوشه", "folder", "آرشیو", "archive",
                "ستاره دار", "برچسب", "label")) {
            // Folder, archive and label questions are matched by several singular and plural
            // spellings, because norm leaves the words themselves unchanged apart from letter
            // variants and spacing.
            return pick(fa,
                "همه بخش‌های جیمیل اینجان رفیق: صندوق ورودی، ستاره‌دار، به‌تعویق‌افتاده، مهم، ارسال‌شده، زمان‌بندی‌شده، پیش‌نویس، همه ایمیل‌ها، آرشیو، اسپم، سطل زباله، دسته‌ها و برچسب‌ها. از منوی کشویی کنار صفحه انتخابشون کن. سوایپ محکم روی ایمیل هم آرشیوش می‌کنه.",
                "All Gmail sections are here, friend: inbox, starred, snoozed, important, sent, scheduled, drafts, all mail, archive, spam, trash, categories and labels. Pick them from the drawer. A hard swipe on a mail archives it.")
        }

        // پیوست
        if (has(q, "پیوست", "attachment", "فایل بفرستم", "عکس بفرستم")) {
            return pick(fa,
                "توی صفحه نوشتن، دکمه پیوست رو بزن و فایل یا عکس رو انتخاب کن رفیق؛ کنار متن ایمیل فرستاده می‌شه. دکمه ارسال هم بالای صفحه‌ست.",
                "In compose, tap the attach button and pick your file or photo, friend; it sends with the email. The send button is at the top.")
        }

        // جستجو
        if (has(q, "جستجو", "search", "پیدا کنم ایمیل")) {
            return pick(fa,
                "از نوار جستجوی بالای صندوق ورودی، اسم فرستنده یا یه تیکه از موضوع رو بنویس رفیق؛ ایمیل‌های همون حساب رو برات پیدا می‌کنه.",
                "Use the search bar above the inbox, friend — sender name or part of the subject finds the mail in that account.")
        }

        // اعلان
        if (has(q, "اعلان", "نوتیف", "notification", "خبرم کن")) {
            return pick(fa,
                "ایمیل تازه که بیاد، اعلانش میاد رفیق 💙 اون کارت ثابت «در حال گوش دادن» رو هم پنهان کردیم که بالای صفحه شلوغ نشه؛ اعلان واقعی ایمیل سر جاشه.",
                "New mail brings a real notification, friend 💙 The constant listening card is hidden so your shade stays clean; real mail alerts still arrive.")
        }

        // خوانده شده
        if (has(q, "خوانده شده", "سین", "read mark", "علامت خوانده")) {
            return pick(fa,
                "ایمیل رو که باز کنی، خودش خوانده‌شده می‌خوره رفیق؛ لازم نیست کاری بکنی.",
                "Opening a mail marks it read automatically, friend; nothing for you to do.")
        }

        // رایگان بودن
        if (has(q, "رایگان", "پولی", "هزینه", "free", "price")) {
            // Cost questions are matched by both Persian and English words; the reply text is the
            // same fixed paragraph in either case.
            return pick(fa,
                "دیدامیل و من رایگانیم رفیق 💙 برای فعال شدنم فقط دیدارا رو به دیدامیل وصل کن؛ سؤال‌های آماده‌م آفلاین و بدون هزینه جواب داده می‌شن و بقیه رو همون یوز دیدارای خودت جواب می‌ده، با سقف روزانه که مصرفت اندازه داشته باشه.",
                "Didamail and I are free, friend 💙 Just connect Didara to Didamail to activate me; my prepared answers are offline and cost nothing, and the rest is answered by your own Didara Yooz with a daily cap so usage stays measured.")
        }

        // معرفی هویت
        if (has(q, "تو کی هستی", "یوز کیه", "who are you", "اسمت چیه")) {
            // Identity questions are tested after all the feature branches, so a question that
            // also names a feature is answered by that feature's branch.
            return pick(fa,
                "من یوزم رفیق 💙 همون یوز دیدارای خودت، اینجا با لباس سبز دیدامیل و تخصص ایمیل. اسمت و حافظه‌ت هم مال خودته و با هیچ‌کس قاطی نمی‌شه.",
                "I'm Yooz, friend 💙 Your own Didara Yooz, here in Didamail green with email as my specialty. Your name and memory are yours alone, never mixed with anyone else's.")
        }

        // سلام
        if (has(q, "سلام", "درود", "hello") || q == "hi" || q.startsWith("hi ")) {
            // Greetings are tested last, so a greeting followed by a real question is answered by
            // the specific branch above. The English "hi" matches only as the whole question or
            // its first word, because a substring test would fire inside words such as "this" or
            // "which".
            return pick(fa,
                "سلام رفیق! 💙 ایمیلت رو بسپر به من؛ خلاصه، پاسخ، نوشتن یا راهنمایی دیدامیل — هر چی خواستی بگو.",
                "Hey friend! 💙 Leave your email to me — summary, reply, writing, or Didamail guidance, whatever you need.")
        }
        // No branch matched, and null tells the caller that this question is outside the prepared
        // answers.
        return null
    }

    /**
     * Returns the Persian text when fa is true and the English text otherwise; every reply in
     * answer goes through here, so each branch always supplies both languages together.
     */
    private fun pick(fa: Boolean, faText: String, enText: String): String = if (fa) faText else enText

    /** متن جایگزین وقتی یوز دیدارا برای پاسخ در دسترس نیست. */
    fun fallback(fa: Boolean): String = if (fa)
        "رفیق، الان به یوز دیدارات وصل نیستم که این یکی رو جواب بدم 💙 ولی سؤال‌های آماده‌م آفلاین کار می‌کنن؛ مثلاً بپرس: «چطور دیدارا رو وصل کنم؟»، «ایمیلم رفت اسپم»، «ترجمه چطوره؟» یا یه ایمیل باز کن بگو خلاصه‌ش کنم."
    else
        "Friend, I can't reach your Didara Yooz for that one right now 💙 My prepared answers still work offline — ask how to connect Didara, about spam or translation, or open an email and ask for a summary."
}
