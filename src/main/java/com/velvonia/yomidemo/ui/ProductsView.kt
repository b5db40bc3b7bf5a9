/*
 * Builds the account-and-products screen in code and sends each user action to Callback. For any
 * environment in CURRENT_ENVIRONMENTS, create hands the whole job to DemoProductsView. Otherwise
 * it builds a black scrolling column with an identity panel, a coins row, a strip of product
 * buttons, an optional language chip grid and an optional logout bar pinned below the scroll area.
 * User and product data are read once, when the tree is built. The balance text carries the public
 * BALANCE_VALUE_TAG and is the only way to reach it afterwards, since no reference to it is kept.
 */
package com.velvonia.yomidemo.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.ProductsMgr
import com.velvonia.yomidemo.mgr.UserInfoMgr
import org.torvavik.ProductInfo

/**
 * Holds only its constructor dependencies, so each call to create builds a new, independent view
 * tree.
 */
class ProductsView(
    private val context: Context,
    private val userInfoMgr: UserInfoMgr,
    private val productsMgr: ProductsMgr,
    private val callback: Callback,
) {
    /**
     * Every method is called straight from a click listener; only onLanguage is preceded by a
     * local UI update, the chip refresh.
     */
    interface Callback {
        fun onNavigateHome()
        fun onRefreshBalance()
        fun onCopyUserId()
        fun onBuyProduct(product: ProductInfo)
        fun onLanguage(language: String)
        fun onLogout()
    }

    fun create(
        status: String,
        currentLanguage: String,
        showLanguageSettings: Boolean = true,
        showLogout: Boolean = true,
        showExitButton: Boolean = true,
        activityEntry: View? = null,
    ): View {
        // Whole-screen delegation: the demo environment gets only the four DEMO_LANGUAGES and
        // false as the sixth argument, while the other listed environments get SUPPORTED_LANGUAGES
        // and true.
        if (AppConfig.currentEnv in CURRENT_ENVIRONMENTS) {
            val isDemoEnv = AppConfig.currentEnv == AppConfig.ENV_DEMO
            return DemoProductsView(context, userInfoMgr, productsMgr, callback).create(
                currentLanguage,
                showLanguageSettings,
                showLogout,
                if (isDemoEnv) DEMO_LANGUAGES else SUPPORTED_LANGUAGES,
                !isDemoEnv,
                activityEntry,
            )
        }

        val root = Ui.vertical(context).apply { setBackgroundColor(Color.BLACK) }
        val content = Ui.vertical(context).apply {
            setPadding(dp(16), dp(18), dp(16), dp(12))
            setBackgroundColor(Color.BLACK)
        }
        val scrollView = ScrollView(context).apply {
            setBackgroundColor(Color.BLACK)
            isFillViewport = true
            addView(content)
        }
        // Zero height with weight 1 makes the scroll area fill whatever height remains, so the
        // 72dp logout bar added last stays fixed beneath it.
        root.addView(scrollView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val user = userInfoMgr.currentTorvavikUserInfo

        val statusBadge = Ui.vertical(context)
        val statusRow = Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(9), dp(7), dp(9), dp(7))
            background = panelBg()
        }
        // Falls back to "-" when sub is null or blank; the row is capped at one line.
        val meta = Ui.text(context, "User ID  ${firstNonEmpty(user?.sub, "-")}", 11, MUTED_TEXT, false).apply {
            maxLines = 1
        }
        val identityRow = Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            val avatarView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = Ui.bg(0xFF302F46.toInt(), dp(15).toFloat())
            }
            // A null avatar URL is passed through unchanged to GameItem.loadImage.
            loadAvatar(user?.avatar, avatarView)
            addView(avatarView, LinearLayout.LayoutParams(dp(30), dp(30)))
            addView(Ui.space(context, 8, 1))
            addView(Ui.vertical(context).apply {
                // The name falls back in order: name, then nickname, then "Guest". For example,
                // name "  " and nickname " Mo " display as "Mo".
                addView(Ui.text(
                    context,
                    firstNonEmpty(user?.name, user?.nickname, "Guest"),
                    18,
                    Color.WHITE,
                    true,
                ))
                addView(Ui.space(context, 1))
                addView(Ui.text(context, "ENV: ${AppConfig.currentEnv}", 12, SELECTED_LANGUAGE_COLOR, true))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        statusBadge.addView(identityRow)
        statusBadge.addView(Ui.space(context, 5))
        statusBadge.addView(meta)
        // firstNonEmpty returns "" when both email and phone are null or blank, and takeIf then
        // drops the contact line entirely.
        firstNonEmpty(user?.email, user?.phone).takeIf { it.isNotEmpty() }?.let { contact ->
            statusBadge.addView(Ui.text(context, contact, 11, MUTED_TEXT, false).apply { maxLines = 1 })
        }
        statusRow.addView(statusBadge, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        if (showExitButton) {
            statusRow.addView(Ui.space(context, 10, 1))
            statusRow.addView(exitButton(), LinearLayout.LayoutParams(dp(36), dp(36)))
        }
        content.addView(statusRow, Ui.matchWidth(dp(75)))
        // Only the User ID line copies the ID; taps on the avatar or name do nothing.
        meta.setOnClickListener { callback.onCopyUserId() }

        content.addView(Ui.space(context, 14))
        val balanceRow = Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(6), dp(10), dp(6))
            background = panelBg()
        }
        balanceRow.addView(Ui.vertical(context).apply {
            addView(Ui.text(context, "My Coins", 9, MUTED_TEXT, false))
            // Shows the balance as it was at build time; later updates must find this view through
            // its tag.
            addView(Ui.text(context, userInfoMgr.balance.toString(), 17, Color.WHITE, true).apply {
                tag = BALANCE_VALUE_TAG
            })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val refreshButton = Ui.text(context, "↻", 18, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
            background = Ui.bg(SELECTED_COLOR, dp(17).toFloat())
        }
        balanceRow.addView(refreshButton, LinearLayout.LayoutParams(dp(34), dp(34)))
        content.addView(balanceRow, Ui.matchWidth(dp(55)))
        refreshButton.setOnClickListener {
            // rotationBy adds to the current rotation, so a second tap first cancels the running
            // spin and then turns a further 360° from wherever it stopped. The callback fires at
            // once and does not wait for the animation.
            it.animate().cancel()
            it.animate().rotationBy(360f).setDuration(420L).start()
            callback.onRefreshBalance()
        }

        // The item count in the header is the size of the list at build time.
        content.addView(sectionHeader("Product List", " ${productsMgr.getProducts().size} items"))
        content.addView(Ui.space(context, 8))
        val cardsRow = Ui.horizontal(context)
        // Each product gets a fixed 150×37dp button, followed by an 8dp spacer, the last one
        // included.
        productsMgr.getProducts().forEach { product ->
            cardsRow.addView(productButton(product), LinearLayout.LayoutParams(dp(150), dp(37)))
            cardsRow.addView(Ui.space(context, 8, 1))
        }
        content.addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(cardsRow)
        })

        if (showLanguageSettings) {
            // Holds the selected language so the chip click handlers can update it.
            val selectedLanguage = arrayOf(currentLanguage)
            val activeLanguageView = Ui.text(context, currentLanguage, 18, SELECTED_LANGUAGE_COLOR, true)
            content.addView(Ui.horizontal(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(18), 0, dp(8))
                addView(Ui.text(context, "Language", 18, Color.WHITE, true))
                addView(Ui.space(context, 8, 1))
                addView(activeLanguageView)
            })
            val chipGrid = Ui.vertical(context)
            val chipViews = mutableListOf<TextView>()
            // Rows of LANGUAGE_COLUMNS chips; the 12 supported languages make four full rows. A
            // short final row would be padded with weighted empty views so its columns stay the
            // same width.
            SUPPORTED_LANGUAGES.chunked(LANGUAGE_COLUMNS).forEachIndexed { rowIndex, languages ->
                val row = Ui.horizontal(context).apply { gravity = Gravity.CENTER_VERTICAL }
                repeat(LANGUAGE_COLUMNS) { columnIndex ->
                    if (columnIndex > 0) row.addView(Ui.space(context, 4, 1))
                    val lang = languages.getOrNull(columnIndex)
                    if (lang == null) {
                        row.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
                    } else {
                        // This colour is only the starting one; the refreshLangChips call after
                        // the grid is built sets the colour and background again.
                        val selected = lang == currentLanguage
                        val chip = Ui.pill(
                            context,
                            languageDisplayLabel(lang),
                            CHIP_BG,
                            if (selected) Color.WHITE else MUTED_TEXT,
                        ).apply {
                            // Replaces the plain label with a version whose "(code)" suffix is
                            // coloured, e.g. "English(en)".
                            text = languageLabelWithGreenCode(languageDisplayLabel(lang))
                            background = Ui.bg(CHIP_BG, dp(14).toFloat())
                            // The tag holds the raw language name, which refreshLangChips compares
                            // with the current selection.
                            tag = lang
                            isSingleLine = true
                            maxLines = 1
                            ellipsize = null
                            setHorizontallyScrolling(false)
                            includeFontPadding = false
                            setPadding(dp(3), dp(6), dp(3), dp(6))
                            // Autosizing from 4 to 13 sp in 1 sp steps shrinks long labels to fit
                            // the single line instead of cutting them off.
                            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                                this,
                                4,
                                13,
                                1,
                                TypedValue.COMPLEX_UNIT_SP,
                            )
                            // The order matters: store the choice, redraw every chip, then notify
                            // the callback, so the UI already reflects the choice when onLanguage
                            // runs.
                            setOnClickListener {
                                selectedLanguage[0] = lang
                                refreshLangChips(activeLanguageView, selectedLanguage, chipViews)
                                callback.onLanguage(lang)
                            }
                        }
                        chipViews += chip
                        row.addView(chip, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    }
                }
                chipGrid.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                // Spacers go only between rows, never after the last one; the chunked list is
                // rebuilt just for this comparison.
                if (rowIndex != SUPPORTED_LANGUAGES.chunked(LANGUAGE_COLUMNS).lastIndex) {
                    chipGrid.addView(Ui.space(context, 6))
                }
            }
            // Highlights the chip whose tag equals currentLanguage. If no chip matches (say "en"
            // rather than "English"), the header still shows the value but no chip is highlighted.
            refreshLangChips(activeLanguageView, selectedLanguage, chipViews)
            content.addView(chipGrid)
        }

        if (showLogout) {
            val logout = Ui.dangerButton(context, "Log out")
            root.addView(Ui.vertical(context).apply {
                setPadding(dp(16), dp(8), dp(16), dp(12))
                setBackgroundColor(Color.BLACK)
                addView(logout, Ui.matchWidth(dp(52)))
            }, Ui.matchWidth(dp(72)))
            logout.setOnClickListener { callback.onLogout() }
        }
        return root
    }

    /**
     * Colours the text from the last '(' to the end, but only when the text ends with ')'.
     * "ไทย(th)" gets "(th)" coloured; text without that suffix comes back unstyled.
     */
    private fun languageLabelWithGreenCode(value: String): SpannableString {
        val spannable = SpannableString(value)
        val codeStart = value.lastIndexOf('(')
        if (codeStart >= 0 && value.endsWith(")")) {
            spannable.setSpan(
                ForegroundColorSpan(SELECTED_LANGUAGE_COLOR),
                codeStart,
                value.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return spannable
    }

    /**
     * Rebuilds each chip's text from chip.text.toString(), which drops the old spans, so the
     * coloured code has to be applied again every time.
     */
    private fun refreshLangChips(
        activeLanguageView: TextView,
        selectedLanguage: Array<String>,
        chipViews: List<TextView>,
    ) {
        activeLanguageView.text = selectedLanguage[0]
        chipViews.forEach { chip ->
            val selected = chip.tag == selectedLanguage[0]
            applyOptionSelectionBackground(chip, selected, dp(14).toFloat())
            chip.setTextColor(if (selected) Color.WHITE else MUTED_TEXT)
            chip.text = languageLabelWithGreenCode(chip.text.toString())
        }
    }

    private fun productButton(product: ProductInfo): View {
        return Ui.vertical(context).apply {
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(3), dp(8), dp(3))
            background = panelBg()
            addView(Ui.text(context, ProductsMgr.displayName(product), 10, Color.WHITE, true))
            addView(Ui.text(
                context,
                "+${ProductsMgr.rechargeAmount(product)} · ${ProductsMgr.priceLabel(product)}",
                9,
                MUTED_TEXT,
                false,
            ))
            setOnClickListener { callback.onBuyProduct(product) }
        }
    }

    private fun sectionHeader(title: String, caption: String?): TextView {
        return Ui.text(context, title + if (caption.isNullOrEmpty()) "" else "  $caption", 18, Color.WHITE, true).apply {
            setPadding(0, dp(18), 0, dp(8))
        }
    }

    private fun exitButton(): View {
        return Ui.text(context, "×", 20, 0xFFB0ADD1.toInt(), true).apply {
            gravity = Gravity.CENTER
            background = Ui.bgStroke(0xFF25233D.toInt(), dp(18).toFloat(), 0xFF4C4968.toInt(), dp(1))
            setOnClickListener { callback.onNavigateHome() }
        }
    }

    /**
     * Skips null and blank values and trims the first one it keeps. For ("", null, " x ") it
     * returns "x"; if nothing qualifies it returns "".
     */
    private fun firstNonEmpty(vararg values: String?): String {
        return values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
    }

    private fun loadAvatar(url: String?, imageView: ImageView) {
        GameItem.loadImage(context, url, imageView)
    }

    /**
     * Adds the code in parentheses, e.g. "Português" → "Português(ptbr)"; names it doesn't know
     * get "(en)".
     */
    private fun languageDisplayLabel(value: String): String {
        return "$value(${languageCode(value)})"
    }

    /**
     * Stops any animation on the current background before replacing it, so a chip that is no
     * longer selected does not keep animating.
     */
    private fun applyOptionSelectionBackground(view: View, selected: Boolean, radius: Float) {
        (view.background as? Animatable)?.stop()
        if (!selected) {
            view.background = Ui.bg(CHIP_BG, radius)
            return
        }
        view.background = AnimatedSelectionBorderDrawable(
            CHIP_BG,
            SELECTED_COLOR,
            radius,
            dp(2),
        )
        // The start is posted to the view's message queue instead of being called right away after
        // the background is set.
        view.post { (view.background as? Animatable)?.start() }
    }

    /**
     * Matches case-insensitively after trimming, using native names, English names or short codes.
     * "TÜRKÇE " → "tur"; anything unrecognised → "en".
     */
    private fun languageCode(value: String): String {
        return when (value.trim().lowercase()) {
            "english", "en" -> "en"
            "русский", "russian", "ru" -> "ru"
            "türkçe", "turkish", "tr", "tur" -> "tur"
            "العربية", "arabic", "ar" -> "ar"
            "bangla", "বাংলা", "bengali", "bn" -> "bn"
            "日本語", "japanese", "ja" -> "ja"
            "português", "portugues", "portuguese", "pt-br", "ptbr" -> "ptbr"
            "hindi", "हिन्दी", "hi" -> "hi"
            "bahasa indonesia", "indonesia", "indonesian", "idn" -> "idn"
            "tiếng việt", "tieng viet", "vietnamese", "vi" -> "vi"
            "ไทย", "thai", "th" -> "th"
            "اردو", "urdu", "ur" -> "ur"
            else -> "en"
        }
    }

    /**
     * Shared rounded panel background used by the status, balance and product cards.
     */
    private fun panelBg(): GradientDrawable = Ui.bg(CHIP_BG, dp(12).toFloat())

    /**
     * Converts dp to pixels using this context's display metrics, through Ui.dp.
     */
    private fun dp(value: Int): Int = Ui.dp(context, value)

    companion object {
        const val BALANCE_VALUE_TAG = "products_balance_value"
        private const val LANGUAGE_COLUMNS = 3
        private const val CHIP_BG = 0xFF232238.toInt()
        private const val MUTED_TEXT = 0xFFA9A5C7.toInt()
        private const val SELECTED_COLOR = 0xFFFF7A12.toInt()
        private const val SELECTED_LANGUAGE_COLOR = 0xFF8DF2D1.toInt()
        // Environments in this set never reach the layout built below and are shown by
        // DemoProductsView instead.
        private val CURRENT_ENVIRONMENTS = setOf(AppConfig.ENV_210, AppConfig.ENV_INTERNAL_TEST, AppConfig.ENV_TEST, AppConfig.ENV_DEMO)
        // The shorter list passed only in the demo environment.
        private val DEMO_LANGUAGES = listOf("English", "Русский", "Türkçe", "العربية")
        // List order is grid order: three per row, left to right.
        private val SUPPORTED_LANGUAGES = listOf(
            "English",
            "日本語",
            "Русский",
            "Türkçe",
            "العربية",
            "Indonesia",
            "Português",
            "हिन्दी",
            "বাংলা",
            "اردو",
            "Tiếng Việt",
            "ไทย",
        )
    }
}
