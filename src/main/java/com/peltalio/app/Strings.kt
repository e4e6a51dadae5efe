/*
 * Turns every piece of user-facing text into a string for one fixed language choice, made when a
 * Strings instance is built from lang and an optional code. Each label is a custom getter with no
 * backing field, so nothing is cached and every read runs localized again. localized switches on
 * code and returns the Persian literal, the English literal, or what UiTr gives back for the
 * English text. Because lookups repeat on each read, a third-language label can change between
 * reads while the instance itself never does. Only emailsCount takes input, and only wordmark
 * skips localized.
 */
package com.peltalio.app

/**
 * All visible app copy, in the active language.
 */
class Strings(val lang: Lang, val code: String = if (lang == Lang.FA) "fa" else "en") {

    // Persian and English are built in; any other language reads its labels from UiTr at runtime.
    // Until a translation is there, the English text shows and is registered as the source once.
    private fun localized(fa: String, en: String): String = when (code) {
        "fa" -> fa
        "en" -> en
        else -> UiTr.get(code, en) ?: run { UiTr.register(code, en); en }
    }

    /**
     * A constant returned as-is for every code, so UiTr never receives it. Every other label goes
     * through localized, even ones spelled the same in both languages.
     */
    val wordmark get() = "Dmail"
    /**
     * The domain is typed into both literals here. The same holds in createDmail,
     * existingLoginHint, signupIntro, chooseAddress and aboutText, with no shared constant, so
     * changing it means editing each of those texts in both languages.
     */
    val tagline get() = localized("ایمیل رسمی شما، روی دامین postino.example", "Your official email, on postino.example")
    val slogan get() = localized("نامه‌ای که همیشه به مقصد می‌رسد", "Every letter finds its way home")

    // Common
    val settings get() = localized("تنظیمات", "Settings")
    /**
     * Arguments are positional, Persian first. Swapping them type-checks fine, since both are
     * plain strings, and simply shows each language the other's text.
     */
    val back get() = localized("بازگشت", "Back")
    val cancel get() = localized("لغو", "Cancel")
    val save get() = localized("ذخیره", "Save")
    val done get() = localized("تمام", "Done")
    val delete get() = localized("حذف", "Delete")
    val close get() = localized("بستن", "Close")
    val retry get() = localized("تلاش دوباره", "Retry")
    val search get() = localized("جستجو", "Search")
    val filterAll get() = localized("همه", "All")
    /**
     * Identical in both languages to unread further down. UiTr only ever receives code and the
     * English text, so the two labels reach it with the same arguments and cannot be told apart
     * there.
     */
    val filterUnread get() = localized("خوانده‌نشده", "Unread")
    val filterAttach get() = localized("دارای پیوست", "With attachment")
    val attachChip get() = localized("پیوست", "Attachment")
    /**
     * Both templates are arguments, so both are built before localized picks one, and faDigits
     * runs even when English is shown. The Persian text passes n through faDigits with lang, while
     * the English one interpolates n directly. For a third language the English text with the
     * number already in it is what UiTr receives: n = 3 and n = 4 arrive as "3 emails" and "4
     * emails", two separate inputs.
     */
    fun emailsCount(n: Int): String =
        localized("${faDigits(n, lang)} ایمیل", "$n emails")
    /**
     * Uses the single ellipsis character rather than three dots, as translating, connecting,
     * sending and checkingAddress do, in both languages.
     */
    val loading get() = localized("در حال بارگذاری…", "Loading…")

    // Mailboxes
    val inbox get() = localized("صندوق ورودی", "Inbox")
    val starred get() = localized("ستاره‌دار", "Starred")
    val sent get() = localized("ارسال‌شده", "Sent")
    val drafts get() = localized("پیش‌نویس‌ها", "Drafts")
    val spam get() = localized("هرزنامه", "Spam")
    val trash get() = localized("سطل زباله", "Trash")
    val archive get() = localized("بایگانی", "Archive")
    val allMail get() = localized("همهٔ ایمیل‌ها", "All mail")
    val labels get() = localized("برچسب‌ها", "Labels")
    val snoozed get() = localized("به‌تعویق‌افتاده", "Snoozed")
    val important get() = localized("مهم", "Important")
    val scheduled get() = localized("زمان‌بندی‌شده", "Scheduled")
    val categories get() = localized("دسته‌بندی‌ها", "Categories")
    /**
     * The five category labels are independent getters with no list joining them. A new category
     * needs its own getter with both texts.
     */
    val catPrimary get() = localized("اصلی", "Primary")
    val catSocial get() = localized("اجتماعی", "Social")
    val catPromotions get() = localized("تبلیغاتی", "Promotions")
    val catUpdates get() = localized("به‌روزرسانی‌ها", "Updates")
    val catForums get() = localized("انجمن‌ها", "Forums")
    // Translation
    val translate get() = localized("ترجمه", "Translate")
    val translating get() = localized("در حال ترجمه…", "Translating…")
    val showOriginal get() = localized("متن اصلی", "Original")

    /**
     * Stands apart from the mailbox labels above and, like them, holds no state; each read returns
     * fresh text for the instance's code.
     */
    val folders get() = localized("پوشه‌ها", "Folders")

    // Sign-in / setup
    val welcome get() = localized("به Dmail خوش آمدید", "Welcome to Dmail")
    /**
     * A long text still goes through localized whole. For a third language the entire English
     * paragraph is the single input to UiTr, not sentence by sentence.
     */
    val setupIntro get() = localized(
        "نشانی ایمیل و رمزتان را وارد کنید؛ تنظیمات سرور به‌صورت خودکار پیدا می‌شود. برای جیمیل، یاهو و اوت‌لوک از «رمز برنامه» (App Password) استفاده کنید.",
        "Enter your email address and password; server settings are found automatically. For Gmail, Yahoo and Outlook use an App Password."
    )
    val emailAddress get() = localized("نشانی ایمیل", "Email address")
    val password get() = localized("رمز عبور", "Password")
    // Signup
    val confirmPassword get() = localized("تکرار رمز عبور", "Confirm password")
    /**
     * The validation messages here and below only carry wording. The checks that decide when to
     * show them live outside this class.
     */
    val passwordMismatch get() = localized("رمز عبور و تکرارش یکی نیستند.", "Passwords do not match.")
    val invalidPhone get() = localized("شماره موبایل را کامل و درست وارد کنید.", "Enter a valid mobile number.")
    val invalidRecovery get() = localized("نشانی ایمیل بازیابی درست نیست.", "Recovery email address is not valid.")
    val yourName get() = localized("نام شما", "Your name")
    val signIn get() = localized("ورود", "Sign in")
    val connecting get() = localized("در حال اتصال…", "Connecting…")
    val manualSetup get() = localized("تنظیم دستی سرور", "Manual server settings")
    val imapServer get() = localized("سرور دریافت (IMAP)", "Incoming server (IMAP)")
    val smtpServer get() = localized("سرور ارسال (SMTP)", "Outgoing server (SMTP)")
    val host get() = localized("نام سرور", "Host")
    val port get() = localized("پورت", "Port")
    val security get() = localized("امنیت", "Security")
    /**
     * secSsl and secStarttls have the same text in both built-in languages, yet still pass through
     * localized. For any other code, UiTr can still supply its own wording for them.
     */
    val secSsl get() = localized("SSL/TLS", "SSL/TLS")
    val secStarttls get() = localized("STARTTLS", "STARTTLS")
    val secNone get() = localized("بدون رمزنگاری", "None")
    val username get() = localized("نام کاربری", "Username")
    val testAndSave get() = localized("آزمایش اتصال و ذخیره", "Test connection & save")
    val setupFailed get() = localized(
        "اتصال برقرار نشد. نشانی، رمز و تنظیمات سرور را بررسی کنید.",
        "Could not connect. Check the address, password and server settings."
    )
    // Provider-specific hints for a rejected password.
    val setupAuthGmail get() = localized(
        "جیمیل رمز را قبول نکرد. رمز معمولی حساب گوگل برای ورود ایمیل کار نمی‌کند؛ باید «رمز برنامه» ۱۶ حرفی بسازید: در حساب گوگل «تأیید دو مرحله‌ای» را روشن کنید، بعد از «رمزهای برنامه» یک رمز بسازید و همان را اینجا بزنید. همچنین در تنظیمات جیمیل، بخش «بازارسال و POP/IMAP»، گزینهٔ IMAP باید فعال باشد.",
        "Gmail rejected the password. Your normal Google account password does not work for mail sign-in; create a 16-character App Password: turn on 2-Step Verification in your Google account, then create one under App Passwords and enter it here. IMAP must also be enabled in Gmail Settings → Forwarding and POP/IMAP."
    )
    /**
     * This is the generic rejected-password text. Unlike the Gmail variant above, it gives no
     * step-by-step instructions and only names the providers that need an App Password.
     */
    val setupAuth get() = localized(
        "سرور رمز را قبول نکرد. نشانی و رمز را بررسی کنید؛ برای جیمیل، یاهو و اوت‌لوک «رمز برنامه» لازم است، نه رمز معمولی حساب.",
        "The server rejected the password. Check the address and password; Gmail, Yahoo and Outlook need an App Password, not the normal account password."
    )
    /**
     * Unlike setupAuth and the Gmail variant, this text says no App Password is needed. It sends
     * the user back to account creation with the same address, since a new account may still await
     * SMS verification.
     */
    val setupAuthDidamail get() = localized(
        "ورود به حساب پستینو انجام نشد. اگر تازه حساب ساخته‌اید، ممکن است هنوز فعال نشده باشد (تأیید پیامکی لازم است)؛ در آن صورت از «ساخت حساب» همان نشانی را ادامه دهید. اگر حسابتان فعال است، رمز پستینو را بررسی کنید — رمز برنامه لازم نیست.",
        "Postino sign-in failed. If you just created the account it may not be active yet (SMS verification required) — continue from Create account with the same address. If the account is active, check your Postino password; no App Password is needed."
    )
    /**
     * setupNetwork and setupTls cover failures that are not about the password. One asks the user
     * to check connectivity and notes VPN makes no difference. The other asks for automatic date
     * and time, since a wrong clock can make certificate checks fail.
     */
    val setupNetwork get() = localized(
        "به سرور ایمیل نرسیدیم. اینترنت را بررسی کنید و دوباره تلاش کنید؛ Dmail با VPN روشن و خاموش هر دو کار می‌کند.",
        "Could not reach the mail server. Check your internet and try again; Dmail works with VPN on and off."
    )
    val setupTls get() = localized(
        "اتصال امن با سرور برقرار نشد. ساعت و تاریخ گوشی را روی حالت خودکار بگذارید و دوباره تلاش کنید.",
        "The secure connection to the server failed. Set the phone date/time to automatic and try again."
    )
    /**
     * The trailing arrow is part of the literal in both languages, not added by layout code.
     */
    val openAppPasswords get() = localized("ساخت رمز برنامهٔ گوگل ↗", "Create a Google App Password ↗")
    // Google sign-in
    val googleSignIn get() = localized("اتصال از طریق گوگل", "Connect with Google")
    val googleSignInHint get() = localized(
        "برای جیمیل، ساده‌ترین راه همین است: یک ضربه، بدون رمز برنامه. فعلاً در دورهٔ آزمایشی گوگل است و فقط حساب‌های تأییدشده وصل می‌شوند؛ بقیه با «رمز برنامه» وارد شوند.",
        "For Gmail this is the easy way: one tap, no App Password."
    )
    val orDivider get() = localized("یا با نشانی و رمز", "or with address & password")
    /**
     * googleNotConfigured and googleFailed both fall back to advice in plain text. The first
     * points to App Passwords, the second to retrying and checking the network.
     */
    val googleNotConfigured get() = localized(
        "اتصال گوگل هنوز فعال نشده است؛ فعلاً با «رمز برنامه» وارد شوید.",
        "Google connect is not activated yet; sign in with an App Password for now."
    )
    val googleFailed get() = localized(
        "اتصال از طریق گوگل کامل نشد. دوباره تلاش کنید؛ اگر باز نشد، اینترنت یا VPN را بررسی کنید.",
        "Google connect did not complete. Try again; if it still fails, check your internet or VPN."
    )
    // Google account picker
    val googleChooseTitle get() = localized("انتخاب حساب گوگل", "Choose a Google account")
    val googleChooseHint get() = localized("ایمیل‌های روی گوشی شما:", "Email accounts on your phone:")
    /**
     * The text offers two ways forward, matching the googleAddExisting and googleAddNew labels
     * defined right after it.
     */
    val googleNoPhoneAccounts get() = localized(
        "ایمیل گوگلی روی گوشی پیدا نشد؛ از پایین یک ایمیل موجود اضافه کنید یا ایمیل جدید بسازید.",
        "No Google account found on this phone; add an existing email below or create a new one."
    )
    val googleAddExisting get() = localized("افزودن ایمیل موجود", "Add an existing email")
    val googleAddNew get() = localized("افزودن ایمیل جدید", "Add a new email")
    /**
     * This is a sentence only. The class has no knowledge of which accounts store a password.
     */
    val googleConnectedAccount get() = localized(
        "این حساب از طریق گوگل متصل است؛ رمزی در برنامه ذخیره نشده.",
        "This account is connected through Google; no password is stored in the app."
    )
    val createDmail get() = localized("حساب postino.example می‌خواهید؟ همین‌جا بسازید.", "Want a postino.example account? Create it here.")
    val createAccountBtn get() = localized("ساخت حساب", "Create account")
    val existingLogin get() = localized("ورود به حساب موجود", "Sign in to an existing account")
    val existingLoginHint get() = localized(
        "اگر قبلاً حساب postino.example ساخته‌اید، همان نشانی و رمزی که هنگام ساخت گذاشتید را اینجا بزنید.",
        "If you already created a postino.example account, enter that address and the password you set at signup."
    )
    val haveAccountLogin get() = localized("حساب دارید؟ ورود به حساب موجود", "Already have an account? Sign in")
    /**
     * takenLogin and haveAccountLogin both lead toward existing sign-in. takenLogin is worded to
     * follow addressTaken, when a chosen name turns out to exist already.
     */
    val takenLogin get() = localized("این حساب مال شماست؟ ورود به حساب موجود", "Is this your account? Sign in to it")
    val signupTitle get() = localized("ساخت حساب Dmail", "Create your Dmail account")
    val signupIntro get() = localized(
        "نشانی دلخواهتان روی postino.example را انتخاب کنید؛ کد تأیید به شماره موبایلتان پیامک می‌شود.",
        "Pick your address on postino.example; a verification code is texted to your mobile number."
    )
    val chooseAddress get() = localized("نام ایمیل (پیش از @postino.example)", "Email name (before @postino.example)")
    val phoneNumber get() = localized("شماره موبایل", "Mobile number")
    val recoveryEmail get() = localized("ایمیل بازیابی (اختیاری)", "Recovery email (optional)")
    val twofaToggle get() = localized("تأیید دو مرحله‌ای", "Two-step verification")
    /**
     * The note says the second-step code goes to the recovery email, which recoveryEmail marks as
     * optional. Nothing here links the toggle to that field being filled in.
     */
    val twofaNote get() = localized("هنگام ورود، علاوه بر رمز، کد به ایمیل بازیابی فرستاده می‌شود.", "At sign-in, a code is also sent to your recovery email.")
    val sendCode get() = localized("ارسال کد پیامکی", "Text me the code")
    val smsCode get() = localized("کد پیامکی", "SMS code")
    val emailCode get() = localized("کد ایمیل بازیابی", "Recovery-email code")
    val verify get() = localized("تأیید", "Verify")
    val signupDone get() = localized("حساب شما ساخته شد؛ با همین نشانی و رمز وارد شوید.", "Your account is ready; sign in with this address and password.")
    // Phone verification prompt
    val phoneVerifyTitle get() = localized("شماره موبایلتان را تأیید کنید", "Verify your mobile number")
    /**
     * Worded for an account created before SMS verification was switched on. It asks for the
     * number given at signup rather than a new one.
     */
    val phoneVerifyBody get() = localized(
        "تأیید پیامکی فعال شده است. شماره‌ای که هنگام ساخت حساب دادید را وارد کنید تا کد تأیید پیامک شود.",
        "SMS verification is now active. Enter the number you gave at signup and we will text you a code."
    )
    val later get() = localized("بعداً", "Later")
    val backToSignIn get() = localized("بازگشت به ورود", "Back to sign in")
    // Address availability
    val addressTaken get() = localized("این نشانی گرفته شده است", "This address is taken")
    val addressFree get() = localized("این نشانی آزاد است", "This address is available")
    val checkAddress get() = localized("بررسی آزاد بودن نشانی", "Check availability")
    val checkingAddress get() = localized("در حال بررسی آزاد بودن نشانی…", "Checking availability…")
    /**
     * The minimum of three characters appears as a digit inside each literal, not from a constant.
     * A different minimum elsewhere would need both texts edited.
     */
    val addressTooShort get() = localized("نام ایمیل دست‌کم ۳ حرف باشد.", "The email name needs at least 3 characters.")
    val appPasswordHint get() = localized("راهنمای رمز برنامه", "App password help")
    /**
     * Steps for three providers are packed into one string per language, not split into separate
     * getters. A third language therefore gets them as one UiTr input.
     */
    val appPasswordHelp get() = localized(
        "جیمیل: در حساب گوگل، «تأیید دو مرحله‌ای» را فعال کنید، بعد از بخش «رمزهای برنامه» یک رمز بسازید و اینجا وارد کنید. یاهو: از «امنیت حساب» گزینهٔ «ساخت رمز برنامه». اوت‌لوک: از «گزینه‌های امنیتی پیشرفته» مایکروسافت، «رمز برنامه» بسازید.",
        "Gmail: turn on 2-Step Verification, then create an App Password in your Google account and enter it here. Yahoo: Account Security → Generate app password. Outlook: Microsoft advanced security options → create an app password."
    )

    // List
    val compose get() = localized("نوشتن", "Compose")
    val noMail get() = localized("این پوشه خالی است", "This folder is empty")
    /**
     * Tells the user to pull down to refresh. The gesture itself is not set up here.
     */
    val noMailHint get() = localized("برای به‌روزرسانی، فهرست را پایین بکشید.", "Pull down to refresh.")
    val loadMore get() = localized("بارگذاری قدیمی‌ترها", "Load older")
    val unread get() = localized("خوانده‌نشده", "Unread")

    // Actions
    val markRead get() = localized("علامت خوانده‌شده", "Mark as read")
    val markUnread get() = localized("علامت خوانده‌نشده", "Mark as unread")
    val star get() = localized("ستاره", "Star")
    val unstar get() = localized("برداشتن ستاره", "Remove star")
    val moveTo get() = localized("انتقال به…", "Move to…")
    val markSpam get() = localized("گزارش هرزنامه", "Report spam")
    /**
     * Read together with blockedNote: the settings text tells the user that blocked senders' mail
     * is moved to Spam during sync.
     */
    val blockSender get() = localized("مسدود کردن فرستنده", "Block sender")
    val reply get() = localized("پاسخ", "Reply")
    val replyAll get() = localized("پاسخ به همه", "Reply all")
    val forward get() = localized("بازارسال", "Forward")

    // Detail
    val from get() = localized("از", "From")
    val to get() = localized("به", "To")
    val cc get() = localized("رونوشت", "Cc")
    val bcc get() = localized("رونوشت مخفی", "Bcc")
    val subject get() = localized("موضوع", "Subject")
    /**
     * The parentheses are inside both literals, so they show wherever this label is used.
     */
    val noSubject get() = localized("(بدون موضوع)", "(no subject)")
    val attachments get() = localized("پیوست‌ها", "Attachments")
    val open get() = localized("باز کردن", "Open")
    val saveAs get() = localized("ذخیره در…", "Save to…")
    val downloading get() = localized("در حال دریافت پیوست…", "Downloading attachment…")

    // Search
    val searchInFolder get() = localized("جستجو در این پوشه", "Search in this folder")
    val searchHint get() = localized("فرستنده، موضوع یا متن ایمیل", "Sender, subject or body")
    val noResults get() = localized("نتیجه‌ای یافت نشد", "No results found")
    /**
     * Only these two relative day words are defined in this class.
     */
    val today get() = localized("امروز", "Today")
    val yesterday get() = localized("دیروز", "Yesterday")

    // Compose
    val newMessage get() = localized("پیام تازه", "New message")
    val send get() = localized("ارسال", "Send")
    val sending get() = localized("در حال ارسال…", "Sending…")
    val sentOk get() = localized("ایمیل ارسال شد", "Message sent")
    /**
     * The text tells the user the message went to Drafts. draftSaved is the shorter text for an
     * explicit save.
     */
    val sendFailed get() = localized("ارسال ناموفق بود؛ در پیش‌نویس‌ها ذخیره شد.", "Sending failed; saved to Drafts.")
    val draftSaved get() = localized("در پیش‌نویس‌ها ذخیره شد", "Saved to Drafts")
    val addAttachment get() = localized("افزودن پیوست", "Add attachment")
    val writeHere get() = localized("متن ایمیل…", "Write your message…")
    val discardDraft get() = localized("حذف پیش‌نویس", "Discard draft")
    /**
     * The dash runs belong to both literals. For a third language the whole line, dashes included,
     * is what UiTr receives.
     */
    val quotedForward get() = localized("——— پیام بازارسال‌شده ———", "——— Forwarded message ———")

    // Settings
    val secAccount get() = localized("حساب", "Account")
    val secIdentities get() = localized("هویت‌ها و نام‌های مستعار", "Identities & aliases")
    val secSignature get() = localized("امضا", "Signature")
    val secAutoReply get() = localized("پاسخ خودکار", "Auto-reply")
    val secSpam get() = localized("فیلتر هرزنامه", "Spam filter")
    val secSync get() = localized("همگام‌سازی و اعلان‌ها", "Sync & notifications")
    val secAppearance get() = localized("ظاهر و زبان", "Appearance & language")
    val secStorage get() = localized("فضای ذخیره‌سازی", "Storage")
    /**
     * Same English and Persian text as security in the sign-in group, so UiTr cannot tell these
     * two labels apart either.
     */
    val secSecurity get() = localized("امنیت", "Security")
    val secAbout get() = localized("دربارهٔ Dmail", "About Dmail")

    // Accounts
    val addAccount get() = localized("افزودن حساب", "Add account")
    val addAnotherAccount get() = localized("افزودن حساب دیگر", "Add another account")
    val manageAccounts get() = localized("مدیریت حساب‌ها", "Manage accounts")
    val signOutThisAccount get() = localized("خروج از این حساب", "Sign out of this account")
    /**
     * The sign-out text promises that other accounts stay signed in and server mail is kept.
     * removeAccountConfirm instead names the account's local cache.
     */
    val signOutConfirm get() = localized(
        "از این حساب خارج می‌شوید؟ بقیهٔ حساب‌ها دست‌نخورده می‌مانند و ایمیل‌های روی سرور حذف نمی‌شوند.",
        "Sign out of this account? Your other accounts stay signed in and mail on the server is not deleted."
    )
    val activeAccount get() = localized("حساب فعال", "Active account")
    val removeAccount get() = localized("حذف این حساب", "Remove this account")
    val removeAccountConfirm get() = localized(
        "این حساب و حافظهٔ محلی آن حذف شود؟",
        "Remove this account and its local cache?"
    )
    val serverSettings get() = localized("تنظیمات سرور", "Server settings")

    val identityName get() = localized("نام نمایشی", "Display name")
    val identityEmail get() = localized("نشانی فرستنده", "From address")
    val addIdentity get() = localized("افزودن هویت", "Add identity")
    val signatureFor get() = localized("امضای این هویت", "Signature for this identity")
    val autoReplyOn get() = localized("پاسخ خودکار فعال باشد", "Auto-reply is on")
    /**
     * The limits described, at most once a day per sender and never to automated mail or lists,
     * exist here only as text.
     */
    val autoReplyNote get() = localized(
        "وقتی ایمیل تازه‌ای برسد، این پاسخ به‌صورت خودکار فرستاده می‌شود؛ برای هر فرستنده حداکثر روزی یک‌بار و هرگز به پیام‌های خودکار و فهرست‌های پستی.",
        "When new mail arrives this reply is sent automatically; at most once a day per sender, and never to automated mail or mailing lists."
    )
    val autoReplySubject get() = localized("موضوع پاسخ", "Reply subject")
    val autoReplyBody get() = localized("متن پاسخ", "Reply text")
    val blockedList get() = localized("فرستنده‌های مسدود", "Blocked senders")
    val blockedNote get() = localized("ایمیل این فرستنده‌ها هنگام همگام‌سازی خودکار به هرزنامه می‌رود.", "Mail from these senders is moved to Spam automatically during sync.")
    val unblock get() = localized("رفع مسدودیت", "Unblock")
    val pushOn get() = localized("دریافت آنی (Push)", "Instant push")
    /**
     * Describes push as a live IMAP connection. syncEvery, minutes and manualOnly label the
     * periodic alternative.
     */
    val pushNote get() = localized("با اتصال زندهٔ IMAP، ایمیل تازه همان لحظه می‌رسد.", "With a live IMAP connection, new mail arrives the moment it lands.")
    val syncEvery get() = localized("همگام‌سازی دوره‌ای", "Periodic sync")
    /**
     * The English text is an abbreviation while the Persian is the full word, so layouts that
     * place it after a number must fit either form.
     */
    val minutes get() = localized("دقیقه", "min")
    val manualOnly get() = localized("فقط دستی", "Manual only")
    val notificationsOn get() = localized("اعلان ایمیل تازه", "New mail notifications")
    val language get() = localized("زبان برنامه", "App language")
    /**
     * langEn reads "English" in both languages, so that option looks the same whichever language
     * is active. langFa is written in Persian under fa and as "Persian" under en.
     */
    val langFa get() = localized("فارسی", "Persian")
    val langEn get() = localized("English", "English")
    val theme get() = localized("پوسته", "Theme")
    val themeSystem get() = localized("پیش‌فرض دستگاه", "System default")
    val themeLight get() = localized("روشن", "Light")
    val themeDark get() = localized("تیره", "Dark")
    val quota get() = localized("حجم صندوق روی سرور", "Server mailbox usage")
    val cacheSize get() = localized("حافظهٔ محلی ایمیل‌ها", "Local mail cache")
    val clearCache get() = localized("پاک کردن حافظهٔ محلی", "Clear local cache")
    val cacheCleared get() = localized("حافظهٔ محلی پاک شد", "Local cache cleared")
    val appLock get() = localized("قفل برنامه با پین", "App lock with PIN")
    val appLockNote get() = localized("هنگام باز کردن Dmail، پین خواسته می‌شود.", "Dmail asks for a PIN when opened.")
    val setPin get() = localized("تنظیم پین", "Set PIN")
    val enterPin get() = localized("پین را وارد کنید", "Enter your PIN")
    val wrongPin get() = localized("پین نادرست است", "Wrong PIN")
    val pinSet get() = localized("پین تنظیم شد", "PIN set")
    /**
     * The domain and the app name are typed into both texts, like the tagline.
     */
    val aboutText get() = localized(
        "Dmail — سرویس و برنامهٔ ایمیل رسمی روی دامین postino.example. این برنامه یک کلاینت کامل ایمیل است و با هر حساب IMAP/SMTP از جمله جیمیل، یاهو و اوت‌لوک کار می‌کند.",
        "Dmail — the official email service and app on postino.example. This app is a full email client and works with any IMAP/SMTP account including Gmail, Yahoo and Outlook."
    )
    /**
     * A label only; the version number itself does not come from this class.
     */
    val version get() = localized("نسخه", "Version")
    val savedOk get() = localized("ذخیره شد", "Saved")

    // Notifications
    val newMailChannel get() = localized("ایمیل تازه", "New mail")
    val pushChannel get() = localized("دریافت آنی ایمیل", "Instant mail delivery")
    /**
     * Unlike the channel names above, this text names the app directly and is the same kind of
     * full sentence in both languages.
     */
    val pushRunning get() = localized("Dmail در حال گوش دادن برای ایمیل تازه است", "Dmail is listening for new mail")
}

/** n in Persian digits when lang is FA, else as is: 12 → "۱۲". */
fun faDigits(n: Int, lang: Lang): String =
    if (lang == Lang.FA) n.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("") else n.toString()
