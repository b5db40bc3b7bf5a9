/*
 * Builds the "My" screen as a view tree in code: a header, a scrolling column with the user block,
 * an optional language row, an optional activity entry and a coins-and-recharge card, plus a
 * version footer below the scroll area. create() is the entry point, and it must be called again
 * to show fresh data, because the user info, balance and product list are each read once while the
 * views are built. Every tap is forwarded to ProductsView.Callback. Picking a language opens a
 * bottom-sheet Dialog whose result updates the row's label through a captured local variable.
 * ActivityEntry is a separate FrameLayout that the caller builds, refreshes through show() and
 * passes into create().
 */
package com.velvonia.yomidemo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.mgr.ActivityPopup
import com.velvonia.yomidemo.mgr.ProductsMgr
import com.velvonia.yomidemo.mgr.UserInfoMgr

import org.torvavik.ProductInfo

/**
 * Holds no view state of its own, so each create() call returns a new, independent tree wired to
 * the same managers and callback.
 */
class DemoProductsView(
    private val context: Context,
    private val userInfoMgr: UserInfoMgr,
    private val productsMgr: ProductsMgr,
    private val callback: ProductsView.Callback
) {
    /**
     * Content order is fixed: user block, language row if enabled, the caller's activity entry if
     * given, then the coins card. The header and footer sit outside the scroll view, so only the
     * middle part scrolls.
     */
    fun create(
        currentLanguage: String,
        showLanguageSettings: Boolean,
        showLogout: Boolean,
        languageOptions: List<String>,
        showLanguageCodes: Boolean,
        activityEntry: View?
    ): View {
        val root = Ui.vertical(context).apply {
            setBackgroundColor(BACKGROUND_COLOR)
        }

        root.addView(
            Ui.myPageHeader(context, "My") { callback.onNavigateHome() },
            Ui.matchWidth(Ui.dp(context, 54))
        )

        val scrollView = ScrollView(context).apply {
            setBackgroundColor(BACKGROUND_COLOR)
            // Fill-viewport stretches the content to at least the visible height, so the
            // background covers the screen even when the sections are short.
            setFillViewport(true)
            setVerticalScrollBarEnabled(false)
        }
        val content = Ui.vertical(context).apply {
            setBackgroundColor(BACKGROUND_COLOR)
            // The 80dp bottom padding leaves empty room below the last card when the content is
            // scrolled to the end.
            setPadding(0, 0, 0, Ui.dp(context, 80))
        }
        scrollView.addView(content)
        // Height 0 with weight 1 gives the scroll view all the space left between the header and
        // the footer, which keeps the version line pinned at the bottom.
        root.addView(scrollView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        root.addView(
            Ui.text(context, "Ver:1.2.9", VERSION_TEXT_SP, VERSION_TEXT_COLOR, false).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                // This bottom margin is a raw pixel count and is not passed through Ui.dp like the
                // other sizes.
                setMargins(0, 0, 0, VERSION_BOTTOM_MARGIN_PX)
            }
        )

        content.addView(userBlock(showLogout), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        if (showLanguageSettings) {
            content.addView(
                languageSection(currentLanguage, languageOptions, showLanguageCodes),
                sectionLayout()
            )
        }
        if (activityEntry != null) {
            content.addView(activityEntry, sectionLayout())
        }
        content.addView(coinsAndRechargeSection(), sectionLayout())
        return root
    }

    private fun userBlock(showLogout: Boolean): View {
        // The user info may be null. Every read below uses ?., so a missing user shows the default
        // avatar, "Guest" and "-" instead of failing.
        val userInfo = userInfoMgr.currentTorvavikUserInfo
        val row = Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(
                Ui.dp(context, 16),
                Ui.dp(context, 24),
                Ui.dp(context, 16),
                Ui.dp(context, 20)
            )
            // A vertical gradient from the first ARGB colour at the top to the second at the
            // bottom, drawn behind the whole user row.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x1AFF6B00, 0x000D0D1A)
            )
        }

        val avatarSize = Ui.dp(context, 60)
        val avatar = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = Ui.bgStroke(
                0xFF222238.toInt(),
                Ui.dp(context, 30).toFloat(),
                0x1FFFFFFF,
                Ui.dp(context, 1)
            )
            // Clips the image to its background's outline, so a loaded picture follows the shape
            // of the stroked background instead of drawing past it.
            clipToOutline = true
        }
        // A null, empty or blank avatar URL uses the bundled icon with CENTER scaling, so the icon
        // is not cropped the way a loaded photo is.
        if (userInfo?.avatar.isNullOrBlank()) {
            avatar.setImageResource(R.drawable.ic_my_profile)
            avatar.scaleType = ImageView.ScaleType.CENTER
        } else {
            GameItem.loadImage(context, userInfo?.avatar, avatar)
        }
        row.addView(avatar, LinearLayout.LayoutParams(avatarSize, avatarSize))
        row.addView(Ui.space(context, 14, 1))

        val info = Ui.vertical(context)
        // Fallback order is name, then nickname, then "Guest". The chosen value is trimmed and
        // then cut to USER_NAME_DISPLAY_LENGTH.
        val displayName = abbreviatedName(
            firstNonEmpty(userInfo?.name, userInfo?.nickname, "Guest")
        )
        val userName = Ui.text(context, displayName, 18, Color.WHITE, true).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        info.addView(userName)
        info.addView(Ui.space(context, 6))

        val idLine = Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        idLine.addView(Ui.text(context, "ID", 11, 0xFF555577.toInt(), true))
        idLine.addView(Ui.space(context, 6, 1))
        idLine.addView(
            Ui.text(
                context,
                firstNonEmpty(userInfo?.sub, "-"),
                13,
                0xFF9999BB.toInt(),
                false
            ).apply {
                // Unlike the name, the ID may wrap over several lines rather than being cut, so
                // the whole value stays visible.
                maxLines = Int.MAX_VALUE
                ellipsize = null
            },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        )
        info.addView(idLine)
        row.addView(info, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        // This column is fixed at 40dp wide. When logout is hidden it holds only the copy button.
        val actions = Ui.vertical(context).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        if (showLogout) {
            actions.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_my_logout)
                    scaleType = ImageView.ScaleType.CENTER
                    setOnClickListener { callback.onLogout() }
                },
                LinearLayout.LayoutParams(Ui.dp(context, 40), Ui.dp(context, 40))
            )
            actions.addView(Ui.space(context, 2))
        }
        actions.addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_my_copy)
                scaleType = ImageView.ScaleType.CENTER
                setOnClickListener { callback.onCopyUserId() }
            },
            LinearLayout.LayoutParams(Ui.dp(context, 40), Ui.dp(context, 32))
        )
        row.addView(
            actions,
            LinearLayout.LayoutParams(Ui.dp(context, 40), WRAP_CONTENT)
        )
        return row
    }

    private fun languageSection(
        currentLanguage: String,
        languageOptions: List<String>,
        showLanguageCodes: Boolean
    ): View {
        // Falls back to the first option when the current language is not in the list, or to
        // "English" when the list is empty. The var is captured by the click handler, so the next
        // sheet opened marks the most recent choice.
        var selectedLanguage = if (currentLanguage in languageOptions) {
            currentLanguage
        } else {
            languageOptions.firstOrNull() ?: "English"
        }
        val value = Ui.text(
            context,
            "",
            13,
            0xFF555577.toInt(),
            false
        ).apply {
            // Set through text because languageDisplayText may return a spanned CharSequence
            // rather than a plain String.
            text = languageDisplayText(selectedLanguage, showLanguageCodes)
        }
        return settingsRow(
            context = context,
            icon = Ui.text(context, "\uD83C\uDF10", 18, Color.WHITE, false).apply {
                gravity = Gravity.CENTER
            },
            title = "Switch Language",
            trailing = value
        ).also { view ->
            view.setOnClickListener {
                // A selection updates the local state and the visible label before notifying the
                // callback, so the row is correct even if the callback does not rebuild the page.
                showLanguageSheet(selectedLanguage, languageOptions, showLanguageCodes) { selected ->
                    selectedLanguage = selected
                    value.text = languageDisplayText(selected, showLanguageCodes)
                    callback.onLanguage(selected)
                }
            }
        }
    }

    private fun coinsAndRechargeSection(): View {
        val card = Ui.vertical(context).apply {
            background = Ui.bg(CARD_COLOR, Ui.dp(context, 12))
            clipToOutline = true
        }

        val header = Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(
                Ui.dp(context, 16),
                Ui.dp(context, 14),
                Ui.dp(context, 16),
                Ui.dp(context, 10)
            )
        }
        header.addView(Ui.text(context, "\uD83E\uDE99", 24, Color.WHITE, false).apply {
            gravity = Gravity.CENTER
        })
        header.addView(Ui.space(context, 10, 1))
        val balanceColumn = Ui.vertical(context).apply {
            addView(Ui.text(context, "MY COINS", 11, 0xFF555577.toInt(), true))
            addView(
                Ui.text(
                    context,
                    userInfoMgr.balance.toString(),
                    22,
                    0xFFFF6B00.toInt(),
                    true
                ).apply { tag = ProductsView.BALANCE_VALUE_TAG }
            )
        }
        header.addView(balanceColumn, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val refresh = ImageView(context).apply {
            setImageResource(R.drawable.ic_my_refresh)
            scaleType = ImageView.ScaleType.CENTER
            setOnClickListener {
                // Cancelling first stops overlapping spins on quick repeated taps. Because
                // rotationBy is relative, a new spin continues from wherever the cancelled one
                // stopped.
                animate().cancel()
                animate().rotationBy(360f).setDuration(420).start()
                callback.onRefreshBalance()
            }
        }
        header.addView(refresh, LinearLayout.LayoutParams(Ui.dp(context, 40), Ui.dp(context, 40)))
        card.addView(header, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // One-pixel-high separators above and below the "RECHARGE" label.
        card.addView(
            View(context).apply { setBackgroundColor(0x12FFFFFF) },
            Ui.matchWidth(Ui.dp(context, 1))
        )
        card.addView(Ui.text(context, "RECHARGE", 12, 0xFF9999BB.toInt(), true).apply {
            setPadding(
                Ui.dp(context, 16),
                Ui.dp(context, 10),
                Ui.dp(context, 16),
                Ui.dp(context, 8)
            )
        })
        card.addView(
            View(context).apply { setBackgroundColor(0x12FFFFFF) },
            Ui.matchWidth(Ui.dp(context, 1))
        )

        card.addView(rechargeGrid())
        return card
    }

    private fun rechargeGrid(): View {
        val grid = GridLayout(context).apply {
            // Products fill the three columns row by row, so 7 products make three rows, with one
            // item in the last.
            columnCount = 3
        }
        productsMgr.getProducts().forEach { product ->
            grid.addView(
                rechargeItem(product),
                GridLayout.LayoutParams().apply {
                    // Width 0 with a column weight of 1 splits the grid's width equally among the
                    // three columns. Every cell has the same 76dp height.
                    width = 0
                    height = Ui.dp(context, 76)
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                }
            )
        }
        return grid
    }

    private fun rechargeItem(product: ProductInfo): View {
        return Ui.vertical(context).apply {
            gravity = Gravity.CENTER
            // A transparent fill with a thin stroke, so neighbouring cells together draw the grid
            // lines.
            background = Ui.bgStroke(
                Color.TRANSPARENT,
                0f,
                0x12FFFFFF,
                Ui.dp(context, 1)
            )
            addView(
                Ui.text(context, ProductsMgr.displayName(product), 16, 0xFFFF6B00.toInt(), true)
                    .apply { gravity = Gravity.CENTER }
            )
            addView(
                Ui.text(context, "\uD83E\uDE99 coins", 10, 0xFF555577.toInt(), false)
                    .apply { gravity = Gravity.CENTER }
            )
            addView(Ui.space(context, 4))
            addView(
                Ui.text(context, ProductsMgr.priceLabel(product), 12, Color.WHITE, true)
                    .apply { gravity = Gravity.CENTER }
            )
            // The whole cell is the tap target, and it passes the same ProductInfo instance it was
            // built from.
            setOnClickListener { callback.onBuyProduct(product) }
        }
    }

    private fun showLanguageSheet(
        currentLanguage: String,
        languageOptions: List<String>,
        showLanguageCodes: Boolean,
        onSelected: (String) -> Unit
    ) {
        // A new Dialog and sheet are built on each open, so the checkmark always reflects the
        // language passed in.
        val dialog = Dialog(context)
        val sheet = Ui.vertical(context).apply {
            background = Ui.bg(CARD_COLOR, Ui.dp(context, 20))
        }
        val handle = View(context).apply {
            background = Ui.bg(0x1FFFFFFF, Ui.dp(context, 2))
        }
        sheet.addView(
            handle,
            LinearLayout.LayoutParams(Ui.dp(context, 36), Ui.dp(context, 4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, Ui.dp(context, 10), 0, 0)
            }
        )

        sheet.addView(
            Ui.text(context, "Game Language", 15, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
            },
            Ui.matchWidth(Ui.dp(context, 52))
        )
        sheet.addView(
            View(context).apply { setBackgroundColor(0x12FFFFFF) },
            Ui.matchWidth(Ui.dp(context, 1))
        )

        val list = Ui.vertical(context)
        languageOptions.forEach { language ->
            val row = Ui.horizontal(context).apply {
                // Forces left-to-right order so the label stays left and the checkmark right, even
                // under a right-to-left locale or for right-to-left language names.
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(context, 24), 0, Ui.dp(context, 24), 0)
            }
            row.addView(
                Ui.text(
                    context,
                    "",
                    15,
                    Color.WHITE,
                    false
                ).apply {
                    text = languageDisplayText(language, showLanguageCodes)
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    textDirection = View.TEXT_DIRECTION_LTR
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            )
            row.addView(
                Ui.text(
                    context,
                    if (language == currentLanguage) "\u2713" else "",
                    18,
                    0xFFFF6B00.toInt(),
                    true
                ).apply { gravity = Gravity.CENTER }
            )
            row.setOnClickListener {
                // The sheet is dismissed before the callback runs, so the callback sees a closed
                // sheet.
                dialog.dismiss()
                onSelected(language)
            }
            list.addView(row, Ui.matchWidth(Ui.dp(context, 52)))
        }
        val scrollView = ScrollView(context).apply {
            // The same threshold sets both the scroll bar and the layout below. With at most
            // DEMO_LANGUAGE_COUNT options the list wraps its content and gets a 24dp spacer under
            // it.
            setVerticalScrollBarEnabled(languageOptions.size > DEMO_LANGUAGE_COUNT)
            addView(list)
        }
        if (languageOptions.size > DEMO_LANGUAGE_COUNT) {
            // With more options the list takes the remaining sheet height under weight 1 and
            // scrolls inside the window's fixed height set further down.
            sheet.addView(scrollView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        } else {
            sheet.addView(scrollView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            sheet.addView(Ui.space(context, 24))
        }

        dialog.setContentView(sheet)
        dialog.setCanceledOnTouchOutside(true)
        // The window is adjusted only after show(). Until then, dialog.window?.apply is the only
        // place the transparent background, dim, bottom gravity and size are set.
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.80f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setGravity(Gravity.BOTTOM)
            // Example: on a 2400px-tall display with 6 options, the sheet is (2400 × 0.82).toInt()
            // = 1968px tall. With 4 or fewer options it wraps its content.
            val targetHeight = if (languageOptions.size > DEMO_LANGUAGE_COUNT) {
                (context.resources.displayMetrics.heightPixels * LANGUAGE_SHEET_HEIGHT_RATIO).toInt()
            } else {
                WindowManager.LayoutParams.WRAP_CONTENT
            }
            setLayout(MATCH_PARENT, targetHeight)
            // Requests hidden navigation and status bars with sticky immersive behaviour while the
            // sheet's window is in front.
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Caller-owned entry row. It is nested but not inner, so it reaches the companion's
     * settingsRow without an outer instance.
     */
    class ActivityEntry(
        context: Context,
        private val onOpen: (ActivityPopup) -> Unit
    ) : FrameLayout(context) {

        fun show(activity: ActivityPopup?) {
            // Each call clears the previous row first, so calling show() again replaces the row
            // instead of stacking a new one.
            removeAllViews()
            // A null activity collapses the entry to GONE and leaves it empty, so it takes no
            // space in the content column.
            visibility = if (activity == null) View.GONE else View.VISIBLE
            activity ?: return

            val leadingIcon = ImageView(context).apply {
                setImageResource(R.drawable.ic_my_activity)
                scaleType = ImageView.ScaleType.CENTER
            }
            // The unread dot appears only when activity.read is false. Its corner radius is half
            // of its 7dp size, and it carries a content description for accessibility.
            val trailing = if (activity.read) null else View(context).apply {
                val size = Ui.dp(context, 7)
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    marginEnd = Ui.dp(context, 8)
                }
                background = Ui.bg(0xFFFF4545.toInt(), size / 2f)
                contentDescription = context.getString(R.string.activity_unread)
            }
            val row = settingsRow(context, leadingIcon, activity.name, trailing).apply {
                setOnClickListener { onOpen(activity) }
            }
            addView(row, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    private fun sectionLayout(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            // Left, right and bottom margins of 12dp with no top margin, so stacked sections are
            // spaced 12dp apart.
            setMargins(Ui.dp(context, 12), 0, Ui.dp(context, 12), Ui.dp(context, 12))
        }
    }

    private fun firstNonEmpty(vararg values: String?): String {
        // Returns the first value that is neither null nor blank, trimmed. For example, (null, "
        // ", " Bob ") gives "Bob". If all are blank the result is "".
        return values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
    }

    private fun abbreviatedName(value: String): String {
        // Counts UTF-16 chars. For example, "Alexander the Great" (19 chars) becomes the first 15,
        // "Alexander the G", followed by an ellipsis. Names of 15 or fewer chars are unchanged.
        return if (value.length > USER_NAME_DISPLAY_LENGTH) {
            value.take(USER_NAME_DISPLAY_LENGTH) + "\u2026"
        } else {
            value
        }
    }

    private fun languageDisplayText(
        language: String,
        showLanguageCode: Boolean
    ): CharSequence {
        // Without codes the plain name is returned and no span is built.
        if (!showLanguageCode) {
            return language
        }
        val text = "$language(${languageCode(language)})"
        val spannable = SpannableString(text)
        // The span runs from the last '(' to the end, so only the appended code is coloured. For
        // "English(en)", start is 7 and the span covers indices 7 to 11.
        val start = text.lastIndexOf('(')
        spannable.setSpan(
            ForegroundColorSpan(LANGUAGE_CODE_COLOR),
            start,
            text.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    private fun languageCode(language: String): String {
        // Matching ignores case and surrounding spaces, so " Turkish " gives "tur". Any name not
        // listed, including an empty string, gives "en".
        return when (language.trim().lowercase()) {
            "english", "en" -> "en"
            "bangla", "bn", "bengali", "\u09AC\u09BE\u0982\u09B2\u09BE" -> "bn"
            "arabic", "ar", "\u0627\u0644\u0639\u0631\u0628\u064A\u0629" -> "ar"
            "japanese", "ja", "\u65E5\u672C\u8A9E" -> "ja"
            "portuguese", "pt-br", "ptbr", "portugu\u00EAs", "portugues" -> "ptbr"
            "turkish", "tur", "tr", "t\u00FCrk\u00E7e" -> "tur"
            "russian", "ru", "\u0440\u0443\u0441\u0441\u043A\u0438\u0439" -> "ru"
            "hindi", "hi", "\u0939\u093F\u0928\u094D\u0926\u0940" -> "hi"
            "urdu", "ur", "\u0627\u0631\u062F\u0648" -> "ur"
            "vietnamese", "vi", "ti\u1EBFng vi\u1EC7t", "tieng viet" -> "vi"
            "thai", "th", "\u0E44\u0E17\u0E22" -> "th"
            "indonesian", "idn", "bahasa indonesia", "indonesia" -> "idn"
            else -> "en"
        }
    }

    companion object {
        private const val BACKGROUND_COLOR = 0xFF0D0D1A.toInt()
        private const val CARD_COLOR = 0xFF181828.toInt()
        private const val VERSION_TEXT_COLOR = 0x80FFFFFF.toInt()
        private const val LANGUAGE_CODE_COLOR = 0xFF8DF2D1.toInt()
        private const val VERSION_TEXT_SP = 11
        private const val USER_NAME_DISPLAY_LENGTH = 15
        /**
         * The number of languages above which the language sheet switches to a fixed-height
         * scrolling list.
         */
        private const val DEMO_LANGUAGE_COUNT = 4
        /**
         * Fraction of the display height used for the scrolling language sheet.
         */
        private const val LANGUAGE_SHEET_HEIGHT_RATIO = 0.82f
        private const val VERSION_BOTTOM_MARGIN_PX = 5

        /**
         * Shared row layout: icon, a title that fills the free width and is cut to one line, an
         * optional trailing view, then a chevron. It lives in the companion so both the outer
         * class and ActivityEntry can use it.
         */
        private fun settingsRow(
            context: Context,
            icon: View,
            title: String,
            trailing: View?
        ): LinearLayout {
            val row = Ui.horizontal(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    Ui.dp(context, 16),
                    Ui.dp(context, 15),
                    Ui.dp(context, 16),
                    Ui.dp(context, 15)
                )
                background = Ui.bg(CARD_COLOR, Ui.dp(context, 12))
            }
            row.addView(
                icon,
                LinearLayout.LayoutParams(Ui.dp(context, 24), Ui.dp(context, 24))
            )
            row.addView(Ui.space(context, 12, 1))
            row.addView(
                Ui.text(context, title, 15, Color.WHITE, false).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            )
            // The trailing view sits between the title and the chevron. It is added with no
            // explicit params, so it keeps any layoutParams it already has, such as the unread
            // dot's size and end margin.
            trailing?.let { row.addView(it) }
            row.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_my_chevron)
                    scaleType = ImageView.ScaleType.CENTER
                },
                LinearLayout.LayoutParams(Ui.dp(context, 16), Ui.dp(context, 16))
            )
            return row
        }
    }
}
