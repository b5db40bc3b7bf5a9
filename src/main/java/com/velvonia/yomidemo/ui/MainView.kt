/*
 * Builds the home and search screens as view trees in code, and sends game opening, navigation,
 * logo taps and load-more requests out through Callback. Home is a RecyclerView fed by HomeAdapter
 * with rows from homeRows: a banner carousel, a trending section and game cards. Search is a
 * RecyclerView fed by SearchAdapter with the result of gameListMgr.filterSearch for the typed
 * query, the chosen quick filter and the confirmed tags. Both lists sit inside
 * scrollButtonOverlay, share the grid or list choice through preferences and share the floating
 * controls' place through a companion field. Both ask for more games whenever they can no longer
 * scroll down, and each page root carries a GameListRefreshHandle in its tag for refreshGameList.
 * Banner video state (permission, mute, selected banner, saved positions) lives on the MainView
 * instance, so a carousel rebuilt on rebind resumes where the last one stopped.
 */
package com.velvonia.yomidemo.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.mgr.AppConfig
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import com.velvonia.yomidemo.mgr.GameListMgr
import com.velvonia.yomidemo.mgr.MediaCache
import com.velvonia.yomidemo.mgr.ResourceDownloadPriority
import com.velvonia.yomidemo.mgr.UserInfoMgr

import java.util.Locale

import org.torvavik.GameInfo
import org.torvavik.UserInfo

class MainView(
    private val context: Context,
    private val userInfoMgr: UserInfoMgr,
    private val gameListMgr: GameListMgr,
    private val callback: Callback
) {
    /**
     * Implemented by the host. Game card and banner taps call onOpenGame, the home search box
     * calls onNavigateSearch, Cancel calls onNavigateHome, the profile button calls
     * onNavigateProducts, the logo calls onHomeLogoClick, and loadMoreAtBottom calls
     * onLoadMoreGames.
     */
    interface Callback {
        fun onOpenGame(game: GameInfo)
        fun onNavigateHome()
        fun onNavigateSearch()
        fun onNavigateProducts()
        fun onHomeLogoClick()
        fun onSync()
        fun onLoadMoreGames()
    }

    companion object {
        /**
         * Read by displayGridMode and written by saveDisplayGridMode. Home and search both use
         * this key, so a layout switch on one page carries over to the other when its overlay is
         * next attached.
         */
        private const val KEY_SHARED_GRID_MODE = "home_search_shared_grid_mode"

        // Shared by home and search so the floating controls keep their place across pages.
        private var sharedScrollControlsPosition: ScrollControlsPosition? = null

        /**
         * Finds the refresh handle that createHome or createSearch stored in the root view's tag
         * and re-reads the game list into that page. A null view, or a view with any other tag, is
         * ignored.
         */
        fun refreshGameList(view: View?) {
            (view?.tag as? GameListRefreshHandle)?.refresh()
        }
    }

    /**
     * Shared by both pages' scroll listeners, which pause it while a list moves and resume it when
     * the list comes to rest. It is also passed to gameItem, which builds the cards both adapters
     * show.
     */
    private val imageUpdateGate = ImageUpdateGate()
    /**
     * A tap on a card built through gameItem ends in callback.onOpenGame with that card's game.
     */
    private val gameItem = GameItem(context, { callback.onOpenGame(it) }, imageUpdateGate)
    /**
     * Banner videos currently attached to the window. createVideo's attach and detach listeners
     * add and remove entries. The home scroll listener and setHomeBannerPlaybackAllowed then ask
     * each entry to re-check its playback.
     */
    private val homeBannerVideos = mutableSetOf<BannerVideoView>()
    /**
     * True while the home list is dragging or settling. The visibility check given to each banner
     * video returns false while this is set.
     */
    private var homeBannerScrolling = false
    /**
     * Set by the host through setHomeBannerPlaybackAllowed. It is false until then, so
     * canPlayBannerVideos returns false for any banner created earlier.
     */
    private var homeBannerPlaybackAllowed = false
    /**
     * Iterates a snapshot of the set, so attach and detach listeners that add or remove entries
     * cannot disturb the loop while each video re-checks its playback.
     */
    fun setHomeBannerPlaybackAllowed(allowed: Boolean) {
        homeBannerPlaybackAllowed = allowed
        homeBannerVideos.toList().forEach { it.updatePlayback() }
    }
    /**
     * Permission is cleared first, so canPlayBannerVideos returns false for any later check. The
     * set is then emptied, so later updates reach only videos that attach again.
     */
    fun releaseHomeBannerVideos() {
        homeBannerPlaybackAllowed = false
        homeBannerVideos.forEach { it.stopPlayback() }
        homeBannerVideos.clear()
    }
    /**
     * Key of the banner last shown, made of the game name and the trimmed video URL.
     * bannerCarousel starts from it; settle and the carousel's detach listener update it.
     */
    private var selectedBannerVideo: Pair<String, String>? = null
    /**
     * Last playback position in milliseconds for each banner key. createVideo starts from it, or
     * from 0 when there is no entry, and rememberPosition writes or removes it.
     */
    private val bannerPlaybackPositions = mutableMapOf<Pair<String, String>, Long>()
    /**
     * Shared by every carousel this instance builds. The sound button flips it, and each newly
     * selected video is given its current value.
     */
    private var homeBannerMuted = true
    /**
     * Playback needs both the host's permission and no active package priority in
     * ResourceDownloadPriority.
     */
    private fun canPlayBannerVideos(): Boolean =
        homeBannerPlaybackAllowed &&
            !ResourceDownloadPriority.isPackagePriorityActive()
    /**
     * In the demo environment the display is always list mode and storage is not read. Otherwise
     * the stored flag is used, and it defaults to list when unset.
     */
    private fun displayGridMode(): Boolean =
        if (isDemoEnvironment()) false
        else EnvironmentPreferences.current(context).getBoolean(KEY_SHARED_GRID_MODE, false)
    /**
     * Demo runs never persist the choice, matching displayGridMode, which ignores storage there.
     */
    private fun saveDisplayGridMode(enabled: Boolean) {
        if (isDemoEnvironment()) return
        EnvironmentPreferences.current(context).edit().putBoolean(KEY_SHARED_GRID_MODE, enabled).apply()
    }
    private fun isDemoEnvironment(): Boolean = AppConfig.currentEnv == AppConfig.ENV_DEMO

    /**
     * Builds the home page: a top bar above a RecyclerView of home rows, wrapped in the scroll
     * controls overlay. The scroll, attach and refresh paths all call loadMoreAtBottom, so the
     * host is asked again whenever the list still ends inside the screen. The returned root's tag
     * holds the refresh handle.
     */
    fun createHome(status: String): View {
        val root = Ui.vertical(context).apply { setBackgroundColor(0xFF0D0D1A.toInt()) }
        root.addView(homeTopBar(), Ui.matchWidth(Ui.dp(context, 54)))
        // The first trending and card images are requested at prefetch priority before any row is
        // bound.
        val initialGames = gameListMgr.getPublishedGames()
        prefetchInitialHomeImages(initialGames)
        val displayGridMode = displayGridMode()
        // The grid flag is read once here and handed to both the adapter and the layout manager.
        // Later switches go through the overlay callback below.
        val homeAdapter = HomeAdapter(homeRows(initialGames), displayGridMode)
        val recycler = RecyclerView(context).apply {
            setBackgroundColor(0xFF0D0D1A.toInt())
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = homeLayoutManager(homeAdapter, displayGridMode)
            adapter = homeAdapter
            setPadding(0, 0, 0, Ui.dp(context, 24))
            clipToPadding = false
            applyVideoAreaScrollBarStyle(this)
        }
        // onScrolled fires for every movement, and dy > 0 means the content moved toward the end,
        // so only downward scrolls check for more games. Banner playback is re-checked here only
        // when no drag or fling is under way.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                imageUpdateGate.flushVisible()
                if (dy > 0) loadMoreAtBottom(recyclerView)
                if (!homeBannerScrolling) homeBannerVideos.toList().forEach { it.updatePlayback() }
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The flag is updated before the banners re-check, so their visibility check
                // already sees the new scroll state.
                homeBannerScrolling = newState != RecyclerView.SCROLL_STATE_IDLE
                homeBannerVideos.toList().forEach { it.updatePlayback() }
                // At rest the gate resumes and the bottom is checked again. Any other state,
                // dragging or settling, pauses the gate.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    imageUpdateGate.resume(); loadMoreAtBottom(recyclerView)
                } else imageUpdateGate.pause()
            }
        })
        // canScrollVertically only gives a meaningful answer after layout. So on attach the bottom
        // check runs at once if the list is already laid out, and otherwise waits for its next
        // layout.
        recycler.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (ViewCompat.isLaidOut(v) && !v.isLayoutRequested) loadMoreAtBottom(recycler)
                else v.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                        // One-shot: the listener removes itself, so later layouts do not repeat
                        // the load-more request.
                        view.removeOnLayoutChangeListener(this); loadMoreAtBottom(recycler)
                    }
                })
            }
            override fun onViewDetachedFromWindow(v: View) {}
        })
        // Runs when the overlay's view button toggles the mode. It stops the scroll, saves the
        // choice, installs a layout manager for the new mode and rebinds the game cards at their
        // new sizes. The gate is resumed now and again in a task posted after the swap.
        val recyclerWithControls = scrollButtonOverlay(recycler, displayGridMode) {
            gridMode ->
                recycler.stopScroll()
                imageUpdateGate.resume()
                saveDisplayGridMode(gridMode)
                recycler.layoutManager = homeLayoutManager(homeAdapter, gridMode)
                homeAdapter.setGridMode(gridMode)
                recycler.post { imageUpdateGate.resume() }
            }
        root.addView(recyclerWithControls, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Handle found by refreshGameList. It re-reads the published games, prefetches their
        // images and diffs the new rows into the adapter. If the list is on screen, it then checks
        // the bottom after layout, the same way the attach listener does.
        root.tag = object : GameListRefreshHandle {
            override fun refresh() {
                val games = gameListMgr.getPublishedGames()
                prefetchInitialHomeImages(games)
                homeAdapter.submitRows(homeRows(games))
                if (recycler.isAttachedToWindow) {
                    if (ViewCompat.isLaidOut(recycler) && !recycler.isLayoutRequested) loadMoreAtBottom(recycler)
                    else recycler.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(view: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                            view.removeOnLayoutChangeListener(this); loadMoreAtBottom(recycler)
                        }
                    })
                }
            }
        }
        return root
    }

    /**
     * Asks the host for more games only while the list is attached and cannot scroll further down.
     * That also holds when the content is shorter than the list.
     */
    private fun loadMoreAtBottom(recycler: RecyclerView) {
        if (recycler.isAttachedToWindow && !recycler.canScrollVertically(1)) callback.onLoadMoreGames()
    }

    /**
     * Requests images at the sizes the rows will draw them: up to four trending images at trending
     * card size and up to five card images at list size, each dimension at least 1. For example, a
     * banner width of 1000 px and a gap of 30 px give a trending card (1000 − 30) / 2 = 485 wide
     * and 485 × 260 / 343 = 367 tall.
     */
    private fun prefetchInitialHomeImages(games: List<GameInfo>) {
        if (games.isEmpty()) return
        val screenWidth = maxOf(context.resources.displayMetrics.widthPixels, 1)
        val bannerWidth = maxOf(screenWidth - Ui.dp(context, 28), 1)
        val trendingWidth = maxOf((bannerWidth - Ui.dp(context, 10)) / 2, 1)
        val trendingHeight = maxOf(trendingWidth * 260 / 343, 1)
        val listWidth = maxOf(screenWidth - Ui.dp(context, 28), 1)
        val listHeight = homeListImageHeight()
        // Keyed by URL, so each image is requested once. If a URL comes up as both a trending
        // image and a card image, the later put replaces its size with the list size, and the
        // entry keeps its first place in the order.
        val urls = linkedMapOf<String, Pair<Int, Int>>()
        // Uses the same selection and order as the trending pager's input, so these four entries
        // are the images of its first two rows.
        trendingGames(games).take(4).forEach { game ->
            firstNonEmpty(game.trendingIcon, game.image).takeIf(String::isNotBlank)
                ?.let { urls[it] = trendingWidth to trendingHeight }
        }
        // Uses the same stable order as the game card rows in homeRows, so these are the first
        // five cards. Only the main image is used here, and blank ones are skipped.
        games.sortedByDescending(GameInfo::isNew).take(5).forEach { game ->
            game.image.takeIf(String::isNotBlank)?.let { urls[it] = listWidth to listHeight }
        }
        // The completion callback does nothing with the result.
        urls.forEach { (url, size) ->
            MediaCache.loadBitmap(context, url, size.first, size.second, MediaCache.RequestPriority.PREFETCH) {}
        }
    }

    /**
     * Builds the home rows: an optional banner row, an optional trending title and pager pair,
     * then one card row per game. An empty game list gives no rows at all.
     */
    private fun homeRows(games: List<GameInfo>): List<HomeRow> {
        if (games.isEmpty()) return emptyList()
        val rows = mutableListOf<HomeRow>()
        // A banner needs isBanner to be exactly true and a non-blank video URL. Sorting by name
        // gives the carousel a stable order across refreshes.
        val banners = games.filter { it.isBanner == true && !it.videoUrl.isNullOrBlank() }.sortedBy { it.name }
        if (banners.isNotEmpty()) rows.add(HomeRow.Banner(banners))
        val trending = trendingGames(games)
        if (trending.isNotEmpty()) {
            rows.add(HomeRow.TrendingTitle)
            rows.add(HomeRow.TrendingPager(trending))
        }
        // Stable sort: games flagged new come first, and the list order is kept within each group.
        // Every game gets a card, including those already shown as banners or trending.
        games.sortedByDescending(GameInfo::isNew).forEach { rows.add(HomeRow.GameCard(it)) }
        return rows
    }

    /**
     * Row kinds for HomeAdapter. The data classes compare by their game lists, and that equality
     * is what submitRows and the diff callback use to detect change.
     */
    private sealed class HomeRow {
        data class Banner(val games: List<GameInfo>) : HomeRow()
        object TrendingTitle : HomeRow()
        data class TrendingPager(val games: List<GameInfo>) : HomeRow()
        data class GameCard(val game: GameInfo) : HomeRow()
    }

    /**
     * Adapter for the home rows. Game cards get a dedicated reusable holder, while the other rows
     * share an empty FrameLayout holder that is filled on each bind. gridMode only changes how
     * game cards are bound.
     */
    private inner class HomeAdapter(initialRows: List<HomeRow>, private var gridMode: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val rows = initialRows.toMutableList()

        /**
         * homeLayoutManager's span lookup also reads these numbers: type 5 takes one column, and
         * any other type spans the full row.
         */
        override fun getItemViewType(position: Int): Int = when (rows[position]) {
            is HomeRow.Banner -> 1; HomeRow.TrendingTitle -> 2; is HomeRow.TrendingPager -> 3; is HomeRow.GameCard -> 5
        }

        /**
         * Only game cards get a reusable card. Banner, title and pager rows are rebuilt on every
         * bind inside a plain container.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == 5) GameCardViewHolder(gameItem.createReusableImageOnlyCard())
            else HomeContainerViewHolder(FrameLayout(parent.context).apply { layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT) })

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            // If holder and row do not match, the holder stays empty. A card holder fails the
            // container cast and returns; a container given a card row is cleared and left empty.
            if (holder is GameCardViewHolder && row is HomeRow.GameCard) { holder.bind(row.game, gridMode); return }
            val containerHolder = holder as? HomeContainerViewHolder ?: return
            // Clearing first drops the views of whatever row this container showed before, so a
            // reused container never shows two sections.
            val container = containerHolder.container; container.removeAllViews()
            when (row) {
                is HomeRow.Banner -> {
                    // Each bind builds a fresh carousel with new banner videos. These start from
                    // the selected banner and saved position kept on MainView.
                    container.addView(bannerCarousel(row.games), FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    container.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                }
                HomeRow.TrendingTitle -> {
                    container.addView(homeSectionTitle("Trending Now 🔥"), FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    container.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                }
                is HomeRow.TrendingPager -> {
                    container.addView(trendingPager(row.games), FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    container.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                }
                is HomeRow.GameCard -> {}
            }
        }

        /**
         * Empties recycled containers, so a pooled container holds no views from its last row.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            (holder as? HomeContainerViewHolder)?.container?.removeAllViews()
        }

        override fun getItemCount(): Int = rows.size

        /**
         * Replaces the rows with a diff against the current ones. Equal lists return early and
         * dispatch nothing.
         */
        fun submitRows(nextRows: List<HomeRow>) {
            val oldRows = rows.toList(); val newRows = nextRows.toList(); if (oldRows == newRows) return
            // The row list is swapped after the diff is computed and before it is dispatched. The
            // adapter therefore already reports the new rows while the change notifications run.
            val result = DiffUtil.calculateDiff(homeRowsDiff(oldRows, newRows)); rows.clear(); rows.addAll(newRows)
            result.dispatchUpdatesTo(this)
        }

        /**
         * A repeated value is ignored. Otherwise only game card positions are notified, because
         * banner, title and pager rows do not depend on grid mode.
         */
        fun setGridMode(enabled: Boolean) {
            if (gridMode == enabled) return
            gridMode = enabled
            rows.forEachIndexed { index, row -> if (row is HomeRow.GameCard) notifyItemChanged(index) }
        }

        /**
         * Items and contents both use row equality. A changed row therefore counts as a different
         * item and is dispatched as a removal plus an insertion, not an in-place change.
         */
        private fun homeRowsDiff(oldRows: List<HomeRow>, newRows: List<HomeRow>) = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldRows.size; override fun getNewListSize(): Int = newRows.size
            override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean = oldRows[oldPos] == newRows[newPos]
            override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean = oldRows[oldPos] == newRows[newPos]
        }
    }

    /**
     * Holder for a game card: a header row with the game type and a gradient line, above the
     * reusable card. The view is built in the constructor call, and the fields below find its
     * parts by child index. gameTypeHeader must therefore keep the text first and the line second.
     */
    private inner class GameCardViewHolder(private val card: GameItem.ReusableImageOnlyCard) : RecyclerView.ViewHolder(Ui.vertical(context).apply {
        val imageHeight = homeListImageHeight()
        layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, Ui.dp(context, 42) + imageHeight)
        addView(gameTypeHeader(showGradientLine = true), LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 42)))
        addView(card.root, LinearLayout.LayoutParams(MATCH_PARENT, imageHeight))
    }) {
        private val root = itemView as LinearLayout
        private val header = root.getChildAt(0) as LinearLayout
        private val headerText = header.getChildAt(0) as TextView
        private val headerLine = header.getChildAt(1)
        // The card's root is the second child, after the header.
        private val imageContainer = root.getChildAt(1)

        // Sizes the whole item for the mode on every bind, because holders are reused across list
        // and grid layouts. Grid mode uses the fixed 64 image height, the 26 header and even
        // margins on all sides. List mode uses homeListImageHeight, the 42 header and side margins
        // only, adding vertical margins when the header is hidden. Search binds with
        // showGameTypeHeader false; home uses the default true.
        fun bind(game: GameInfo, gridMode: Boolean, showGameTypeHeader: Boolean = true) {
            val imageHeight = if (gridMode) Ui.dp(context, 64) else homeListImageHeight()
            val headerHeight = if (showGameTypeHeader) Ui.dp(context, if (gridMode) 26 else 42) else 0
            val itemHeight = headerHeight + imageHeight
            val outerMargin = if (gridMode) Ui.dp(context, 4) else 0
            // Reuses the holder's own params when they are RecyclerView params, and only creates
            // new ones otherwise.
            val layoutParams = itemView.layoutParams as? RecyclerView.LayoutParams
                ?: RecyclerView.LayoutParams(MATCH_PARENT, itemHeight)
            layoutParams.height = itemHeight
            // Margin order is left, top, right, bottom. Grid uses outerMargin on every side; list
            // uses the 14 value at the sides and the 5 value above and below only when there is no
            // header.
            layoutParams.setMargins(
                if (gridMode) outerMargin else Ui.dp(context, 14),
                if (gridMode) outerMargin else if (showGameTypeHeader) 0 else Ui.dp(context, 5),
                if (gridMode) outerMargin else Ui.dp(context, 14),
                if (gridMode) outerMargin else if (showGameTypeHeader) 0 else Ui.dp(context, 5)
            )
            itemView.layoutParams = layoutParams
            (header.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.height = headerHeight
                header.layoutParams = it
            }
            header.setPadding(
                0,
                Ui.dp(context, if (gridMode) 2 else 16),
                0,
                Ui.dp(context, if (gridMode) 4 else 10)
            )
            header.visibility = if (showGameTypeHeader) View.VISIBLE else View.GONE
            (imageContainer.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.height = imageHeight
                imageContainer.layoutParams = it
            }
            // Grid cards get a fill of 0, which is fully transparent, with the same corner radius.
            // List cards get the dark fill.
            card.root.background = Ui.bg(if (gridMode) 0 else 0xFF181828.toInt(), Ui.dp(context, 8))
            headerText.text = gameTypeText(game)
            headerLine.visibility = if (gridMode) View.GONE else View.VISIBLE
            // The offline label flag is off in the demo environment. The card always shows the
            // game's main image.
            card.bind(game, game.image, showFullImage = false, showOfflineLabel = !isDemoEnvironment())
        }
    }
    /**
     * Holder for banner, title and pager rows; its container is refilled on each bind.
     */
    private class HomeContainerViewHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container)
    /**
     * Set as each page root's tag, so refreshGameList can refresh either page without knowing
     * which one it is.
     */
    private interface GameListRefreshHandle { fun refresh() }

    /**
     * Builds the search page: a top panel with the input, Cancel, quick filter chips and the Tags
     * button; a result list in the scroll controls overlay; and a tag popup over everything.
     * Filter state lives in local variables captured by the listeners. render redraws the chips,
     * re-runs the search and checks the bottom, and each change to the applied filters or popup
     * state ends by calling it.
     */
    fun createSearch(): View {
        val root = FrameLayout(context).apply { setBackgroundColor(0xFF0D0D1A.toInt()) }
        val page = Ui.vertical(context).apply { setBackgroundColor(0xFF0D0D1A.toInt()) }
        val queryInput = EditText(context)
        // Declared before it is built, because the chip, popup and backdrop listeners refer to it,
        // and render hands itself on through its own provider lambda.
        lateinit var render: Runnable
        // Name of the single active quick filter, or null for none.
        var quickFilter: String? = null
        // Tags applied to the search. Confirm replaces them with draftTags, and Cancel clears
        // them.
        val selectedRecommendTags = linkedSetOf<String>()
        // Working copy edited in the popup. Opening the popup resets it to the applied tags, so
        // closing without Confirm discards the edits.
        val draftTags = linkedSetOf<String>()
        // Whether the popup is shown. The Tags button, the backdrop and Confirm keep it in step
        // with the popup and backdrop visibility.
        var tagPopupOpen = false
        lateinit var tagPopupBackdrop: View
        lateinit var tagPopup: LinearLayout
        val topPanel = Ui.vertical(context).apply {
            setPadding(Ui.dp(context, 12), Ui.dp(context, 10), Ui.dp(context, 12), 0)
            setBackgroundColor(0xFF0D0D1A.toInt())
        }
        val searchRow = Ui.horizontal(context).apply { gravity = Gravity.CENTER_VERTICAL }
        searchRow.addView(searchInputBox(queryInput), LinearLayout.LayoutParams(0, Ui.dp(context, 40), 1f))
        searchRow.addView(Ui.space(context, 10, 1))
        // Cancel resets the quick filter, the applied tags and the query before asking the host to
        // go home. The draft tags and popup state are left as they are.
        searchRow.addView(searchExitButton().also {
            it.setOnClickListener {
                quickFilter = null; selectedRecommendTags.clear(); queryInput.text.clear(); callback.onNavigateHome()
            }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(context, 40)))
        topPanel.addView(searchRow, Ui.matchWidth(Ui.dp(context, 40)))
        topPanel.addView(Ui.space(context, 10))
        val quickFilterRow = Ui.horizontal(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // Holds the Tags button. renderQuickFilters replaces the button on each render to show
        // whether tags are applied and whether the popup is open.
        val tagFilterButton = FrameLayout(context)
        val leftStack = Ui.horizontal(context).apply { gravity = Gravity.CENTER_VERTICAL }
        leftStack.addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(quickFilterRow)
        }, LinearLayout.LayoutParams(0, Ui.dp(context, 38), 1f))
        leftStack.addView(Ui.space(context, 8, 1))
        leftStack.addView(tagFilterButton, LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(context, 38)))
        topPanel.addView(leftStack, Ui.matchWidth(Ui.dp(context, 38)))
        val divider = View(context).apply { setBackgroundColor(0x12FFFFFF) }
        topPanel.addView(divider, Ui.matchWidth(Ui.dp(context, 1)))
        page.addView(topPanel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val displayGridMode = displayGridMode()
        // Starts with no games; the render.run() at the end of this method fills it with the first
        // search.
        val searchAdapter = SearchAdapter(displayGridMode)
        val recycler = RecyclerView(context).apply {
            setBackgroundColor(0xFF0D0D1A.toInt())
            overScrollMode = View.OVER_SCROLL_NEVER
            layoutManager = searchLayoutManager(searchAdapter, displayGridMode)
            adapter = searchAdapter
            setPadding(0, 0, 0, Ui.dp(context, 24))
            clipToPadding = false
        }
        // Same rules as the home list's listener, without the banner handling.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { imageUpdateGate.flushVisible(); if (dy > 0) loadMoreAtBottom(rv) }
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { imageUpdateGate.resume(); loadMoreAtBottom(rv) } else imageUpdateGate.pause()
            }
        })
        recycler.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (ViewCompat.isLaidOut(v) && !v.isLayoutRequested) loadMoreAtBottom(recycler)
                else v.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                        view.removeOnLayoutChangeListener(this); loadMoreAtBottom(recycler)
                    }
                })
            }
            // On detach the gate is resumed and then cleared. A page left mid-scroll therefore
            // does not leave the shared gate paused for the other page.
            override fun onViewDetachedFromWindow(v: View) { imageUpdateGate.resume(); imageUpdateGate.clear() }
        })
        // Same mode switch as on the home page, using the search layout manager and adapter.
        val recyclerWithControls = scrollButtonOverlay(recycler, displayGridMode) { gridMode ->
            recycler.stopScroll()
            imageUpdateGate.resume()
            saveDisplayGridMode(gridMode)
            recycler.layoutManager = searchLayoutManager(searchAdapter, gridMode)
            searchAdapter.setGridMode(gridMode)
            recycler.post { imageUpdateGate.resume() }
        }
        page.addView(recyclerWithControls, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val tagFlow = SearchTagFlowLayout(context, Ui.dp(context, 8), Ui.dp(context, 8)).apply { setPadding(Ui.dp(context, 14), Ui.dp(context, 14), Ui.dp(context, 14), Ui.dp(context, 10)) }
        val tagScroll = ScrollView(context).apply { isVerticalScrollBarEnabled = false; addView(tagFlow) }
        // The popup is clickable, so taps inside it are consumed rather than reaching the list
        // below. Its tag area starts at the 80 height, and renderPopupTags resizes it whenever the
        // popup opens.
        tagPopup = Ui.vertical(context).apply {
            visibility = View.GONE; isClickable = true
            elevation = Ui.dp(context, 12).toFloat()
            background = roundedStroke(0xFF181828.toInt(), Ui.dp(context, 12).toFloat(), 0x1FFFFFFF, Ui.dp(context, 1))
            addView(tagScroll, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 80)))
            addView(View(context).apply { setBackgroundColor(0x12FFFFFF) }, Ui.matchWidth(Ui.dp(context, 1)))
            addView(Ui.text(context, "Confirm", 14, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; background = Ui.bg(0xFFFF6B00.toInt(), Ui.dp(context, 8))
                // Applies the draft, hides popup and backdrop, and re-renders so the search and
                // the Tags button pick up the new tags.
                setOnClickListener {
                    selectedRecommendTags.clear(); selectedRecommendTags.addAll(draftTags); tagPopupOpen = false
                    tagPopupBackdrop.visibility = View.GONE; tagPopup.visibility = View.GONE; render.run()
                }
            }, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 40)).apply { setMargins(Ui.dp(context, 14), Ui.dp(context, 10), Ui.dp(context, 14), Ui.dp(context, 14)) })
        }
        // Transparent full-screen layer under the popup. A tap outside the popup lands here and
        // closes it without applying the draft.
        tagPopupBackdrop = View(context).apply {
            visibility = View.GONE; setBackgroundColor(0x00000000)
            setOnClickListener { tagPopupOpen = false; visibility = View.GONE; tagPopup.visibility = View.GONE; render.run() }
        }
        // Redraws the quick filter row and the Tags button from the current state. It then runs
        // the search with the query, quick filter and applied tags, and checks the bottom once the
        // list is laid out, the same way the home list's attach listener does.
        render = Runnable {
            renderQuickFilters(quickFilterRow, tagFilterButton, selectedRecommendTags,
                { tagPopupOpen }, { tagPopupOpen = it }, { quickFilter }, { quickFilter = it }, draftTags,
                tagFlow, tagScroll, { render }, tagPopupBackdrop, tagPopup)
            renderSearch(queryInput.text.toString(), quickFilter, selectedRecommendTags, searchAdapter)
            if (recycler.isAttachedToWindow) {
                if (ViewCompat.isLaidOut(recycler) && !recycler.isLayoutRequested) loadMoreAtBottom(recycler)
                else recycler.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(view: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                        view.removeOnLayoutChangeListener(this); loadMoreAtBottom(recycler)
                    }
                })
            }
        }
        // Every edit to the query runs render, so results follow each keystroke.
        queryInput.addTextChangedListener(SimpleTextWatcher(render))
        root.addView(page, Ui.matchFrame()); root.addView(tagPopupBackdrop, Ui.matchFrame())
        // The 96 top margin is only a starting place. The layout listener below moves the popup
        // under the top panel once the panel has a height.
        root.addView(tagPopup, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(Ui.dp(context, 12), Ui.dp(context, 96), Ui.dp(context, 12), 0) })
        // Keep the tag popup just below the top panel whenever the panel's height changes.
        topPanel.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom != oldBottom) {
                (tagPopup.layoutParams as? FrameLayout.LayoutParams)?.let {
                    it.topMargin = bottom + Ui.dp(context, 6)
                    tagPopup.layoutParams = it
                }
            }
        }
        // When the popup is open, refresh rebuilds its chips first, so they show the filters
        // gameListMgr returns now. The current draft selections are kept.
        root.tag = object : GameListRefreshHandle {
            override fun refresh() {
                if (tagPopupOpen) renderPopupTags(tagFlow, tagScroll, draftTags)
                render.run()
            }
        }
        // The first render fills the chips and results before the page is returned.
        render.run()
        return root
    }

    /**
     * Rebuilds the popup's chips from gameListMgr's recommended filters, marking those in
     * draftTags, then sizes the scroll area to the measured flow. A chip tap toggles its tag in
     * the draft and restyles only that chip, without re-rendering the page.
     */
    private fun renderPopupTags(flow: SearchTagFlowLayout, scroll: ScrollView, draftTags: LinkedHashSet<String>) {
        flow.removeAllViews()
        gameListMgr.getRecommendSearchFilters().forEach { filter ->
            val chip = filterChip(filter, draftTags.contains(filter))
            chip.setOnClickListener {
                // add returns false for a tag already present, and that tag is then removed, so
                // each tap flips membership.
                if (!draftTags.add(filter)) draftTags.remove(filter); applyFilterChipState(chip, draftTags.contains(filter))
            }
            flow.addView(chip, ViewGroup.LayoutParams(WRAP_CONTENT, Ui.dp(context, 30)))
        }
        // Measured by hand at the screen width less the 24 value, which matches the popup's two 12
        // side margins. On opening, the popup is still hidden when this runs, so it has no layout
        // to size from.
        val measureWidth = maxOf(context.resources.displayMetrics.widthPixels - Ui.dp(context, 24), 1)
        flow.measure(View.MeasureSpec.makeMeasureSpec(measureWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val params = scroll.layoutParams as LinearLayout.LayoutParams
        // The scroll height is the flow height, capped at the 200 value and raised to at least the
        // 54 value. Long tag lists scroll, and short ones still get a usable area.
        params.height = minOf(flow.measuredHeight, Ui.dp(context, 200)).coerceAtLeast(Ui.dp(context, 54))
        scroll.layoutParams = params
    }

    /**
     * Rebuilds the quick filter chips and the Tags button for the current state. The popup flag
     * and the quick filter are passed as getter and setter lambdas because they are local
     * variables of createSearch. render is read through renderProvider each time a listener fires.
     */
    private fun renderQuickFilters(row: LinearLayout, tagFilterButton: FrameLayout, selectedRecommendTags: Set<String>,
                                   getTagPopupOpen: () -> Boolean, setTagPopupOpen: (Boolean) -> Unit,
                                   getQuickFilter: () -> String?, setQuickFilter: (String?) -> Unit,
                                   draftTags: LinkedHashSet<String>, flow: SearchTagFlowLayout, scroll: ScrollView, renderProvider: () -> Runnable,
                                   backdrop: View, popup: LinearLayout) {
        row.removeAllViews()
        gameListMgr.getQuickSearchFilters().forEach { filter ->
            val chip = filterChip(filter, getQuickFilter() == filter)
            // Tapping the active chip clears the quick filter, and tapping another switches to it,
            // so at most one is active.
            chip.setOnClickListener { setQuickFilter(if (getQuickFilter() == filter) null else filter); renderProvider().run() }
            row.addView(chip, chipLayout()); row.addView(Ui.space(context, 8, 1))
        }
        tagFilterButton.removeAllViews()
        val button = searchTagsFilterButton(selectedRecommendTags.isNotEmpty(), getTagPopupOpen())
        button.setOnClickListener {
            // While the popup is open, the button closes it without applying the draft, like a tap
            // on the backdrop.
            if (getTagPopupOpen()) {
                setTagPopupOpen(false); backdrop.visibility = View.GONE; popup.visibility = View.GONE; renderProvider().run(); return@setOnClickListener
            }
            // Opening always starts the draft from the applied tags, so edits from an earlier
            // unconfirmed popup are dropped. The chips are rebuilt before the popup is shown.
            draftTags.clear(); draftTags.addAll(selectedRecommendTags)
            renderPopupTags(flow, scroll, draftTags)
            setTagPopupOpen(true); backdrop.visibility = View.VISIBLE; popup.visibility = View.VISIBLE; renderProvider().run()
        }
        tagFilterButton.addView(button, FrameLayout.LayoutParams(WRAP_CONTENT, Ui.dp(context, 28), Gravity.CENTER_VERTICAL))
    }

    /**
     * List mode uses a plain linear layout. Grid mode uses three columns: each game card takes one
     * column, and banner, title and pager rows take all three.
     */
    private fun homeLayoutManager(adapter: HomeAdapter, gridMode: Boolean): RecyclerView.LayoutManager {
        if (!gridMode) return LinearLayoutManager(context)
        return GridLayoutManager(context, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() { override fun getSpanSize(position: Int): Int = if (adapter.getItemViewType(position) == 5) 1 else 3 }
        }
    }

    /**
     * In grid mode each result takes one of three columns, and the empty-result row (type 6) spans
     * the full width.
     */
    private fun searchLayoutManager(adapter: SearchAdapter, gridMode: Boolean): RecyclerView.LayoutManager {
        if (!gridMode) return LinearLayoutManager(context)
        return GridLayoutManager(context, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() { override fun getSpanSize(position: Int): Int = if (adapter.getItemViewType(position) == 6) 3 else 1 }
        }
    }

    /**
     * Draws the home list's vertical scroll bar inside the padding. The custom thumb and track
     * drawables are set only on API 29 (Q) and later, where those setters exist.
     */
    private fun applyVideoAreaScrollBarStyle(recycler: RecyclerView) {
        recycler.isVerticalScrollBarEnabled = true; recycler.isHorizontalScrollBarEnabled = false
        recycler.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
        recycler.scrollBarSize = Ui.dp(context, 3)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            recycler.verticalScrollbarThumbDrawable = Ui.bg(0xCCFF7A12.toInt(), Ui.dp(context, 2))
            recycler.verticalScrollbarTrackDrawable = Ui.bg(0x22000000, Ui.dp(context, 2))
        }
    }

    /**
     * Wraps the list in a frame and, outside the demo environment, adds a draggable pill of three
     * buttons: scroll to top, switch grid or list, and scroll to bottom. The up and down buttons
     * are dimmed and disabled whenever the list cannot scroll that way. Grid choice and pill place
     * are synced from shared state on each attach, so both pages keep them alike.
     */
    private fun scrollButtonOverlay(recycler: RecyclerView, initialGridMode: Boolean, onDisplayModeChanged: (Boolean) -> Unit): View {
        val root = FrameLayout(context).apply { setBackgroundColor(0xFF000000.toInt()) }
        root.addView(recycler, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Demo runs get the bare list with no controls, in line with demo runs never using grid
        // mode.
        if (isDemoEnvironment()) return root
        // This overlay's own mode, changed by the view button and by syncDisplayModeFromStorage.
        var gridMode = initialGridMode
        val controls = Ui.vertical(context).apply {
            gravity = Gravity.CENTER
            background = roundedStroke(0x99000000.toInt(), Ui.dp(context, 12).toFloat(), 0x55FFFFFF, Ui.dp(context, 1))
            setPadding(Ui.dp(context, 2), Ui.dp(context, 2), Ui.dp(context, 2), Ui.dp(context, 2))
        }
        // The view button shows the mode it switches to: "L" while in grid mode, "G" while in list
        // mode.
        val upButton = scrollFloatButton("▲"); val viewButton = scrollFloatButton(if (gridMode) "L" else "G"); val downButton = scrollFloatButton("▼")
        controls.addView(upButton, LinearLayout.LayoutParams(Ui.dp(context, 21), Ui.dp(context, 21)))
        controls.addView(Ui.space(context, 4))
        controls.addView(viewButton, LinearLayout.LayoutParams(Ui.dp(context, 21), Ui.dp(context, 21)))
        controls.addView(Ui.space(context, 4))
        controls.addView(downButton, LinearLayout.LayoutParams(Ui.dp(context, 21), Ui.dp(context, 21)))
        upButton.setOnClickListener {
            if (recycler.canScrollVertically(-1)) fastSmoothScrollToPosition(recycler, 0)
        }
        // Scrolls to the last adapter position. An empty adapter does nothing.
        downButton.setOnClickListener { if (recycler.canScrollVertically(1)) recycler.adapter?.itemCount?.takeIf { it > 0 }
            ?.let { fastSmoothScrollToPosition(recycler, it - 1) } }
        viewButton.setOnClickListener {
            gridMode = !gridMode
            viewButton.text = if (gridMode) "L" else "G"
            saveDisplayGridMode(gridMode)
            onDisplayModeChanged(gridMode)
            // The button states are re-checked in a posted task, after the layout manager swap.
            recycler.post { updateState(upButton, recycler, downButton) }
        }
        // The same touch listener on the pill and on each button lets a drag start from any of
        // them, while short touches still reach the buttons' clicks.
        val dragTouchListener = draggableScrollControls(root, controls)
        controls.setOnTouchListener(dragTouchListener)
        upButton.setOnTouchListener(dragTouchListener)
        viewButton.setOnTouchListener(dragTouchListener)
        downButton.setOnTouchListener(dragTouchListener)
        // Button states follow every scroll step and are checked again when scrolling stops.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = updateState(upButton, recycler, downButton)
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) updateState(upButton, recycler, downButton)
            }
        })
        // Sets the first button states once the list has had a layout pass.
        recycler.post { updateState(upButton, recycler, downButton) }
        root.addView(controls, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.BOTTOM).apply {
            setMargins(0, 0, Ui.dp(context, 12), Ui.dp(context, 24))
        })
        // Storage is re-read on attach because the other page may have changed the shared mode
        // while this one was detached. The pill is also moved to the shared place.
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                syncDisplayModeFromStorage(viewButton, onDisplayModeChanged, gridMode) { gridMode = it }
                applySharedScrollControlsPosition(root, controls)
            }
            override fun onViewDetachedFromWindow(v: View) = Unit
        })
        // Re-applied after every layout, because the saved place is in window coordinates and the
        // root's size or position may have changed.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applySharedScrollControlsPosition(root, controls) }
        root.post { applySharedScrollControlsPosition(root, controls) }
        return root
    }

    /**
     * Applies the stored grid flag only when it differs from this overlay's current mode. In that
     * case it updates the local mode and the button label, and runs the page's mode change
     * callback.
     */
    private fun syncDisplayModeFromStorage(viewButton: TextView, onDisplayModeChanged: (Boolean) -> Unit, currentGridMode: Boolean, setCurrentGridMode: (Boolean) -> Unit) {
        val savedGridMode = displayGridMode()
        if (savedGridMode == currentGridMode) return
        setCurrentGridMode(savedGridMode)
        viewButton.text = if (savedGridMode) "L" else "G"
        onDisplayModeChanged(savedGridMode)
    }

    /**
     * Up is enabled only when the list can scroll toward the top, and down only when it can scroll
     * toward the end.
     */
    private fun updateState(upButton: TextView, recycler: RecyclerView, downButton: TextView) {
        applyScrollButtonState(upButton, recycler.canScrollVertically(-1))
        applyScrollButtonState(downButton, recycler.canScrollVertically(1))
    }

    private fun scrollFloatButton(label: String): TextView =
        Ui.text(context, label, 10, Color.WHITE, true).apply { gravity = Gravity.CENTER; background = Ui.bg(0xCC222222.toInt(), Ui.dp(context, 11)) }

    /**
     * Disabled buttons fade to 35% alpha with a lighter fill and stop taking clicks.
     */
    private fun applyScrollButtonState(button: TextView, enabled: Boolean) {
        button.isEnabled = enabled; button.alpha = if (enabled) 1f else 0.35f
        button.background = Ui.bg(if (enabled) 0xCC222222.toInt() else 0x66222222, Ui.dp(context, 11))
    }

    /**
     * Smooth scrolls when the layout manager is a LinearLayoutManager, which includes the
     * GridLayoutManager used in grid mode. Any other layout manager jumps straight to the
     * position.
     */
    private fun fastSmoothScrollToPosition(recycler: RecyclerView, position: Int) {
        val layoutManager = recycler.layoutManager as? LinearLayoutManager ?: run { recycler.scrollToPosition(position); return }
        val scroller = LinearSmoothScroller(recycler.context)
        scroller.targetPosition = position
        layoutManager.startSmoothScroll(scroller)
    }

    /**
     * Builds a touch listener that drags the controls inside root. Movement is measured from the
     * down point. Once either axis passes the 4 slop value the drag starts, and the parent is told
     * not to intercept. Each later move sets the position, clamped to root's bounds, and saves it
     * as the shared place.
     */
    private fun draggableScrollControls(root: FrameLayout, controls: View): View.OnTouchListener {
        var lastRawX = 0f; var lastRawY = 0f; var startX = 0f; var startY = 0f; var dragging = false
        val touchSlop = Ui.dp(context, 4)
        return View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                // Returning false on down lets the touched button keep its own press handling
                // until a drag begins.
                MotionEvent.ACTION_DOWN -> { lastRawX = event.rawX; lastRawY = event.rawY; startX = controls.x; startY = controls.y; dragging = false; false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - lastRawX; val dy = event.rawY - lastRawY
                    // A move that stays within the slop on both axes never starts a drag, so the
                    // touch remains a tap.
                    if (!dragging && (kotlin.math.abs(dx) > touchSlop || kotlin.math.abs(dy) > touchSlop)) { dragging = true; controls.parent?.requestDisallowInterceptTouchEvent(true) }
                    if (dragging) {
                        // Example: with root 1080 × 1800 and controls 60 × 200, x stays in 0..1020
                        // and y in 0..1600. If root is smaller than the controls, the bound is 0
                        // and the controls stay at the corner.
                        val maxX = maxOf(root.width - controls.width, 0).toFloat(); val maxY = maxOf(root.height - controls.height, 0).toFloat()
                        controls.x = (startX + dx).coerceIn(0f, maxX); controls.y = (startY + dy).coerceIn(0f, maxY)
                        saveSharedScrollControlsPosition(root, controls)
                        true
                    } else false
                }
                // Up or cancel hands interception back to the parent. It returns true only after a
                // drag, so the release of a drag is consumed instead of becoming a click.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { controls.parent?.requestDisallowInterceptTouchEvent(false); dragging }
                else -> false
            }
        }
    }

    /**
     * Top left of the controls in window coordinates. Pages whose list starts at different heights
     * therefore map it to the same spot on screen.
     */
    private data class ScrollControlsPosition(val windowX: Float, val windowY: Float)

    /**
     * Does nothing until a place has been saved. Otherwise it converts the saved window point into
     * root coordinates and clamps it. Example: a saved y of 1500 with root's top at 200 gives y
     * 1300, lowered to root.height − controls.height if that is smaller.
     */
    private fun applySharedScrollControlsPosition(root: FrameLayout, controls: View) {
        val position = sharedScrollControlsPosition ?: return
        val rootLocation = IntArray(2); root.getLocationInWindow(rootLocation)
        val maxX = maxOf(root.width - controls.width, 0).toFloat(); val maxY = maxOf(root.height - controls.height, 0).toFloat()
        controls.x = (position.windowX - rootLocation[0]).coerceIn(0f, maxX)
        controls.y = (position.windowY - rootLocation[1]).coerceIn(0f, maxY)
    }

    /**
     * Skipped while root has no size, because the position would then be clamped against an empty
     * area.
     */
    private fun saveSharedScrollControlsPosition(root: FrameLayout, controls: View) {
        if (root.width <= 0 || root.height <= 0) return
        val controlsLocation = IntArray(2); controls.getLocationInWindow(controlsLocation)
        sharedScrollControlsPosition = ScrollControlsPosition(controlsLocation[0].toFloat(), controlsLocation[1].toFloat())
    }

    /**
     * Top bar of logo, search box and profile button. The logo reacts to taps only outside the
     * demo environment.
     */
    private fun homeTopBar(): View {
        val bar = FrameLayout(context).apply { setBackgroundColor(0xF70D0D1A.toInt()) }
        val row = Ui.horizontal(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 12), 0) }
        val platformLogo = ImageView(context).apply {
            setImageResource(R.drawable.yomi_logo); scaleType = ImageView.ScaleType.FIT_CENTER
            if (!isDemoEnvironment()) setOnClickListener { callback.onHomeLogoClick() }
        }
        row.addView(platformLogo, LinearLayout.LayoutParams(Ui.dp(context, 46), Ui.dp(context, 46)))
        row.addView(Ui.space(context, 10, 1))
        row.addView(searchBox(), LinearLayout.LayoutParams(0, Ui.dp(context, 36), 1f))
        row.addView(Ui.space(context, 10, 1)); row.addView(profileButton(), LinearLayout.LayoutParams(Ui.dp(context, 34), Ui.dp(context, 34)))
        bar.addView(row, Ui.matchFrame())
        bar.addView(View(context).apply { setBackgroundColor(0x12FFFFFF) }, FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(context, 1), Gravity.BOTTOM))
        return bar
    }

    /**
     * Looks like a search field but has no input; a tap only asks the host to open search.
     */
    private fun searchBox(): View {
        return Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(context, 14), 0, Ui.dp(context, 14), 0)
            background = roundedStroke(0xFF1E1E32.toInt(), Ui.dp(context, 24).toFloat(), 0x1FFFFFFF, Ui.dp(context, 1))
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_home_search); scaleType = ImageView.ScaleType.CENTER }, LinearLayout.LayoutParams(Ui.dp(context, 16), Ui.dp(context, 16)))
            addView(Ui.space(context, 8, 1))
            addView(Ui.text(context, "Search games...", 13, 0xFF555577.toInt(), false), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            setOnClickListener { callback.onNavigateSearch() }
        }
    }

    private fun profileButton(): View {
        return FrameLayout(context).apply {
            background = roundedStroke(0xFF222238.toInt(), Ui.dp(context, 17).toFloat(), 0x1FFFFFFF, Ui.dp(context, 1))
            setOnClickListener { callback.onNavigateProducts() }
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_home_profile); scaleType = ImageView.ScaleType.CENTER }, Ui.matchFrame())
        }
    }

    /**
     * Shared builder for rounded backgrounds with a solid fill and a stroke, used by inputs,
     * chips, buttons and panels here.
     */
    private fun roundedStroke(fillColor: Int, radius: Float, strokeColor: Int, strokeWidth: Int): GradientDrawable {
        return GradientDrawable().apply { setColor(fillColor); cornerRadius = radius; setStroke(strokeWidth, strokeColor) }
    }

    /**
     * Wraps the page's EditText with a search icon and a clear button. The focus listener swaps
     * the stroke color on focus, and a text watcher shows the clear button only while there is
     * text.
     */
    private fun searchInputBox(input: EditText): View {
        val box = Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 11), 0)
            background = roundedStroke(0xFF1E1E32.toInt(), Ui.dp(context, 24).toFloat(), 0x1FFFFFFF, Ui.dp(context, 1))
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_home_search); scaleType = ImageView.ScaleType.CENTER }, LinearLayout.LayoutParams(Ui.dp(context, 16), Ui.dp(context, 16)))
            addView(Ui.space(context, 8, 1))
            addView(searchInput(input), LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
            // Replaces the whole background drawable on each focus change rather than changing the
            // stroke in place.
            input.setOnFocusChangeListener { _, hasFocus ->
                background = roundedStroke(0xFF1E1E32.toInt(), Ui.dp(context, 24).toFloat(), if (hasFocus) 0xFFFF6B00.toInt() else 0x1FFFFFFF, Ui.dp(context, 1))
            }
        }
        // INVISIBLE keeps the clear button's space, so the input width does not jump as text
        // appears. Clearing also refocuses the input, and the setText runs render through the
        // page's own watcher.
        val clearButton = Ui.text(context, "×", 10, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; visibility = View.INVISIBLE; background = Ui.bg(0xFF555577.toInt(), Ui.dp(context, 9))
            setOnClickListener { input.setText(""); input.requestFocus() }
        }
        input.addTextChangedListener(SimpleTextWatcher { clearButton.visibility = if (input.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE })
        box.addView(clearButton, LinearLayout.LayoutParams(Ui.dp(context, 18), Ui.dp(context, 18)))
        return box
    }

    /**
     * Removes the default background and padding, so the field sits flush inside the rounded box.
     */
    private fun searchInput(input: EditText): EditText {
        return input.apply {
            hint = "Search games..."; setTextColor(Color.WHITE); setHintTextColor(0xFF555577.toInt()); textSize = 14f; setSingleLine(true); setPadding(0, 0, 0, 0); background = null
        }
    }

    private fun searchExitButton(): View {
        return Ui.text(context, "Cancel", 14, 0xFFFF6B00.toInt(), true).apply {
            gravity = Gravity.CENTER; setPadding(Ui.dp(context, 4), 0, Ui.dp(context, 4), 0)
        }
    }

    /**
     * While tags are applied, the stroke, label and arrow use the active color. While the popup is
     * open, the arrow is turned 180 degrees.
     */
    private fun searchTagsFilterButton(active: Boolean, open: Boolean): View {
        return Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(context, 14), 0, Ui.dp(context, 12), 0)
            background = roundedStroke(0xFF181828.toInt(), Ui.dp(context, 16).toFloat(), if (active) 0xFFFF6B00.toInt() else 0x1FFFFFFF, Ui.dp(context, 1))
            addView(Ui.text(context, "Tags", 12, if (active) 0xFFFF6B00.toInt() else 0xFF9999BB.toInt(), true))
            addView(Ui.space(context, 5, 1))
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_search_filter_arrow); scaleType = ImageView.ScaleType.CENTER; rotation = if (open) 180f else 0f; setColorFilter(if (active) 0xFFFF6B00.toInt() else 0xFF9999BB.toInt()) }, LinearLayout.LayoutParams(Ui.dp(context, 12), Ui.dp(context, 12)))
        }
    }

    private fun homeSectionTitle(title: String): View = Ui.text(context, title, 15, Color.WHITE, true).apply { setPadding(Ui.dp(context, 14), Ui.dp(context, 16), Ui.dp(context, 14), Ui.dp(context, 12)) }

    /**
     * Height of a full-width list card image, in a 343:130 ratio of width to height. Example: a
     * width of 1000 px after the side inset gives 1000 × 130 / 343 = 379.
     */
    private fun homeListImageHeight(): Int {
        val screenWidth = maxOf(context.resources.displayMetrics.widthPixels - Ui.dp(context, 28), 1)
        return maxOf(screenWidth * 130 / 343, 1)
    }

    /**
     * GameCardViewHolder depends on this child order: text at index 0, gradient line at index 1.
     * The text starts empty and is filled on bind, and the line fills the rest of the row.
     */
    private fun gameTypeHeader(showGradientLine: Boolean): View {
        return Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Kept to one line and ellipsized at the end, so a long type name cannot wrap the
            // header.
            addView(Ui.text(context, "", 13, 0xFFFF6B00.toInt(), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(View(context).apply {
                visibility = if (showGradientLine) View.VISIBLE else View.GONE
                background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0x38FF6B00, 0x00FF6B00)).apply { cornerRadius = Ui.dp(context, 1).toFloat() }
            }, LinearLayout.LayoutParams(0, Ui.dp(context, 1), 1f).apply { setMargins(Ui.dp(context, 8), 0, 0, 0) })
        }
    }

    /**
     * Uses gameType when it is not blank, otherwise GameListMgr.category. The result is
     * upper-cased with Locale.ROOT, so it does not change with the device language.
     */
    private fun gameTypeText(game: GameInfo): String = firstNonEmpty(game.gameType, GameListMgr.category(game)).uppercase(Locale.ROOT)

    /**
     * Builds the swipeable banner carousel. One BannerVideoView shows the current banner; during a
     * horizontal drag a preview of the neighbour sits beside it, and settle animates both and then
     * either swaps them or snaps back. updateChrome redraws title, tags, page dots and sound icon.
     * When the current clip ends the carousel advances by itself, and on detach it saves its
     * banner and position for the next carousel built from these rows.
     */
    private fun bannerCarousel(games: List<GameInfo>): View {
        // Restarts at the last selected banner. A missing key gives −1, which becomes the first
        // banner.
        var currentIndex = games.indexOfFirst { bannerVideoKey(it) == selectedBannerVideo }.coerceAtLeast(0)
        lateinit var video: BannerVideoView; var preview: BannerVideoView? = null; var previewIndex = 0
        var dragging = false; var dragMoved = false; var downX = 0f; var downY = 0f
        var velocityTracker: VelocityTracker? = null
        val touchConfig = ViewConfiguration.get(context)
        val container = object : FrameLayout(context) { init { descendantFocusability = FOCUS_BLOCK_DESCENDANTS } }
        val carousel = FrameLayout(context)

        val recommendTitle = Ui.text(context, "", 16, Color.WHITE, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setShadowLayer(4f, 0f, 1f, 0xCC000000.toInt()) }
        val recommendTags = Ui.text(context, "", 11, 0xA6FFFFFF.toInt(), false).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setShadowLayer(4f, 0f, 1f, 0xCC000000.toInt()) }
        val pageDots = Ui.horizontal(context).apply { gravity = Gravity.CENTER }
        val soundButton = ImageView(context).apply {
            background = Ui.bg(0x73000000, Ui.dp(context, 18)); scaleType = ImageView.ScaleType.CENTER
        }

        // Declared first because settle, defined before it, calls it after a completed swipe.
        lateinit var updateChrome: () -> Unit

        // Builds a video for games[index], starting at its saved position. Its two checks are
        // canPlayBannerVideos and a test that the home list is not scrolling and the carousel is
        // at least 45% visible. The attach listener keeps homeBannerVideos in step with the
        // attached videos.
        fun createVideo(index: Int): BannerVideoView {
            val game = games[index]; val key = bannerVideoKey(game)
            return BannerVideoView(context, key.second, game.bannerBackgroundImage?.trim(), bannerPlaybackPositions[key] ?: 0L, { canPlayBannerVideos() }) { !homeBannerScrolling && isMostlyVisible(container) }.also { videoView ->
                videoView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) { homeBannerVideos.add(videoView) }
                    override fun onViewDetachedFromWindow(v: View) { homeBannerVideos.remove(videoView) }
                })
            }
        }

        // Saves where the clip is. A position of 0 or less removes the entry, so the next video
        // for this banner starts from the beginning.
        fun rememberPosition(game: GameInfo, videoView: BannerVideoView) {
            val key = bannerVideoKey(game)
            val positionMs = videoView.currentPositionMs
            if (positionMs > 0L) bannerPlaybackPositions[key] = positionMs else bannerPlaybackPositions.remove(key)
        }

        // Stops any running slide on the preview, removes it from the carousel and resets the
        // preview direction.
        fun discardPreview() { preview?.let { it.animate().cancel(); carousel.removeView(it) }; preview = null; previewIndex = 0 }
        // Offset −1 means the next banner and +1 the previous one, wrapping around. Example with 3
        // banners: current 2 and offset −1 give (2 + 1 + 3) % 3 = 0; current 0 and offset +1 give
        // (0 − 1 + 3) % 3 = 2.
        fun adjacentIndex(offset: Int): Int = (currentIndex - offset + games.size) % games.size
        // Reuses the preview if it already belongs to this direction. Otherwise the old preview is
        // dropped and a new one is built.
        fun previewFor(offset: Int): BannerVideoView {
            preview?.takeIf { previewIndex == offset }?.let { return it }
            // The new preview starts one full width beside the current video: on the right for
            // offset −1, on the left for +1.
            discardPreview(); return createVideo(adjacentIndex(offset)).also { next ->
                next.translationX = -offset * container.width.toFloat(); carousel.addView(next, Ui.matchFrame()); preview = next; previewIndex = offset
            }
        }
        // Slides the current video and the preview over 180 ms. A completed swipe moves the
        // preview to 0 and the current video off by offset × width; otherwise both return to where
        // they started. dragging stays true during the animation, so touches and both click
        // listeners are ignored until it ends.
        fun settle(completeSwipe: Boolean, offset: Int) {
            val currentVideo = video; val currentPreview = previewFor(offset); val width = container.width.toFloat()
            dragging = true
            currentPreview.animate().translationX(if (completeSwipe) 0f else -offset * width).setDuration(180).start()
            // Only the current video's animation carries the end action; both animations run for
            // the same 180 ms.
            currentVideo.animate().translationX(if (completeSwipe) offset * width else 0f).setDuration(180).withEndAction {
                dragging = false
                // On a completed swipe the old banner's position is saved before its view is
                // removed. The onEnded handler moves to the new video, so automatic advancing
                // keeps working. On a snap-back the preview is dropped and the current video
                // resumes from its drag pause.
                if (completeSwipe) {
                    rememberPosition(games[currentIndex], currentVideo)
                    carousel.removeView(currentVideo); currentIndex = adjacentIndex(offset)
                    selectedBannerVideo = bannerVideoKey(games[currentIndex]); video = currentPreview
                    currentPreview.onEnded = currentVideo.onEnded; preview = null; previewIndex = 0
                    updateChrome(); currentPreview.select(homeBannerMuted)
                } else { discardPreview(); currentVideo.resumeAfterDrag() }
            }.start()
        }
        // The mute icon and the spoken description both follow homeBannerMuted.
        fun updateSoundIcon() {
            soundButton.setImageResource(if (homeBannerMuted) R.drawable.ic_banner_volume_off else R.drawable.ic_banner_volume_on)
            soundButton.contentDescription = if (homeBannerMuted) "Unmute banner video" else "Mute banner video"
        }

        // Refreshes the overlay for games[currentIndex]: its display name; its tag names trimmed,
        // with blanks dropped and duplicates removed, joined with " / " and hidden when none are
        // left; the sound icon; and one dot per banner, with the current dot wider and
        // highlighted.
        updateChrome = {
            val game = games[currentIndex]
            recommendTitle.text = GameListMgr.displayName(game)
            val tags = game.recommendTagsDisplayName.orEmpty().map(String::trim).filter(String::isNotEmpty).distinct().joinToString(" / ")
            recommendTags.text = tags; recommendTags.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE
            updateSoundIcon()
            pageDots.removeAllViews()
            games.indices.forEach { pageDots.addView(View(context).apply {
                background = Ui.bg(if (it == currentIndex) 0xFFFF6B00.toInt() else 0x59FFFFFF, Ui.dp(context, 3))
            }, LinearLayout.LayoutParams(Ui.dp(context, if (it == currentIndex) 18 else 6), Ui.dp(context, 6)).apply { setMargins(Ui.dp(context, 3), 0, Ui.dp(context, 3), 0) }) }
        }
        // Handles swipes on the carousel itself and returns true, so it keeps receiving the whole
        // gesture. While a settle animation runs, every event is swallowed.
        carousel.setOnTouchListener { view, event ->
            if (dragging) return@setOnTouchListener true
            when (event.actionMasked) {
                // A new tracker is taken for each gesture, and any tracker left from an earlier
                // one is recycled.
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX; downY = event.rawY; dragMoved = false
                    velocityTracker?.recycle(); velocityTracker = VelocityTracker.obtain().also { it.addMovement(event) }
                }
                MotionEvent.ACTION_MOVE -> {
                    velocityTracker?.addMovement(event)
                    val distanceX = event.rawX - downX; val distanceY = event.rawY - downY
                    // A drag starts only when there is more than one banner and horizontal travel
                    // passes the touch slop and exceeds vertical travel. The parent list is then
                    // told not to intercept, and the current video is paused.
                    if (!dragMoved && games.size > 1 && kotlin.math.abs(distanceX) > touchConfig.scaledTouchSlop && kotlin.math.abs(distanceX) > kotlin.math.abs(distanceY)) {
                        dragMoved = true; view.parent?.requestDisallowInterceptTouchEvent(true); video.pauseForDrag()
                    }
                    if (dragMoved) {
                        // The current video follows the finger, clamped to one width either way,
                        // and the preview sits one width behind it on the side being revealed.
                        // Reversing direction mid-drag makes previewFor replace the preview.
                        val width = container.width.toFloat(); val translation = distanceX.coerceIn(-width, width)
                        val offset = if (translation < 0) -1 else 1
                        video.translationX = translation; previewFor(offset).translationX = translation - offset * width
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    velocityTracker?.addMovement(event)
                    // Velocity along x, in pixels per second.
                    velocityTracker?.computeCurrentVelocity(1000); val velocityX = velocityTracker?.xVelocity ?: 0f
                    velocityTracker?.recycle(); velocityTracker = null
                    val allowClick = event.actionMasked == MotionEvent.ACTION_UP
                    if (dragMoved) {
                        dragMoved = false; view.parent?.requestDisallowInterceptTouchEvent(false)
                        val currentX = video.translationX
                        // A fling counts only when its speed reaches the system minimum and its
                        // direction matches the displacement, which makes the product positive.
                        val fastEnough = kotlin.math.abs(velocityX) >= touchConfig.scaledMinimumFlingVelocity && velocityX * currentX > 0
                        // Completes on a release, not a cancel, that moved at least 20% of the
                        // width or flung the same way. Example with width 1000: a 250 px drag
                        // completes, and a 150 px drag completes only with such a fling.
                        // previewIndex gives the direction of the preview in use.
                        settle(allowClick && (kotlin.math.abs(currentX) >= container.width * 0.2f || fastEnough), previewIndex)
                    } else if (allowClick && kotlin.math.abs(event.rawX - downX) <= touchConfig.scaledTouchSlop && kotlin.math.abs(event.rawY - downY) <= touchConfig.scaledTouchSlop) {
                        // A release within the slop on both axes is treated as a tap and goes to
                        // the carousel's click listener.
                        view.performClick()
                    }
                }
            }
            true
        }
        video = createVideo(currentIndex).also { current ->
            // When the clip ends, advance to the next banner, or loop if there is only one.
            current.onEnded = {
                if (games.size > 1 && container.width > 0) {
                    // Any tracker left from an unfinished gesture is dropped before the automatic
                    // advance toward the next banner.
                    velocityTracker?.recycle(); velocityTracker = null
                    settle(true, -1)
                } else video.restart()
            }
            carousel.addView(current, Ui.matchFrame())
        }
        // The first video is selected with the shared mute state. The sound button flips that
        // state for this video and for later ones.
        video.select(homeBannerMuted); soundButton.setOnClickListener {
            homeBannerMuted = !homeBannerMuted; video.setMuted(homeBannerMuted); updateSoundIcon()
        }

        val play = bannerPlayButton()
        // Both open the current banner's game, but not while a settle animation has dragging set.
        play.setOnClickListener { if (!dragging) callback.onOpenGame(games[currentIndex]) }
        carousel.setOnClickListener { if (!dragging) callback.onOpenGame(games[currentIndex]) }

        container.addView(carousel, Ui.matchFrame())
        container.addView(View(context).apply { background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xB8000000.toInt(), 0)) }, Ui.matchFrame())
        // The right margin of 150 keeps the title and tags clear of the play button in the bottom
        // end corner.
        container.addView(Ui.vertical(context).apply { addView(recommendTitle, Ui.matchWidth(WRAP_CONTENT)); addView(recommendTags, Ui.matchWidth(WRAP_CONTENT)) }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply { setMargins(Ui.dp(context, 16), 0, Ui.dp(context, 150), Ui.dp(context, 16)) })
        container.addView(soundButton, FrameLayout.LayoutParams(Ui.dp(context, 36), Ui.dp(context, 36), Gravity.TOP or Gravity.END).apply { setMargins(0, Ui.dp(context, 10), Ui.dp(context, 10), 0) })
        container.addView(play, FrameLayout.LayoutParams(WRAP_CONTENT, Ui.dp(context, 32), Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, Ui.dp(context, 12), Ui.dp(context, 12)) })
        // Dots are added only when there is more than one banner to swipe through.
        if (games.size > 1) container.addView(pageDots, FrameLayout.LayoutParams(WRAP_CONTENT, Ui.dp(context, 6), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = Ui.dp(context, 8) })
        container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            // Saves the banner and its position so the next carousel built for the same rows
            // resumes there, then drops any gesture state and the preview.
            override fun onViewDetachedFromWindow(v: View) {
                rememberPosition(games[currentIndex], video)
                selectedBannerVideo = bannerVideoKey(games[currentIndex])
                velocityTracker?.recycle(); velocityTracker = null
                dragMoved = false; dragging = false
                discardPreview()
            }
        })
        updateChrome(); return container
    }

    /**
     * Pairs the name with the trimmed video URL, so a banner whose URL changes has no saved
     * position and starts fresh.
     */
    private fun bannerVideoKey(game: GameInfo): Pair<String, String> = game.name to game.videoUrl.orEmpty().trim()

    private fun bannerPlayButton(): View {
        return Ui.horizontal(context).apply { gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFFFF8C00.toInt(), 0xFFFF4500.toInt())).apply { cornerRadius = Ui.dp(context, 50).toFloat() }
            clipToOutline = true
            addView(Ui.text(context, "PLAY NOW", 11, Color.WHITE, true).apply { gravity = Gravity.CENTER; setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 10), 0) }, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_banner_play_arrow); scaleType = ImageView.ScaleType.CENTER; setBackgroundColor(0x33000000) }, LinearLayout.LayoutParams(Ui.dp(context, 30), MATCH_PARENT)) }
    }

    /**
     * Needs at least 45% of the view's area visible on screen. Example: a 1000 × 500 view with
     * 1000 × 230 visible gives 230000 ≥ 225000 and counts. A view with zero size never counts.
     */
    private fun isMostlyVisible(view: View): Boolean {
        val rect = Rect(); if (!view.getGlobalVisibleRect(rect)) return false
        val visibleArea = rect.width() * rect.height(); val totalArea = view.width * view.height
        return totalArea > 0 && visibleArea >= totalArea * 0.45f
    }

    /**
     * Keeps games marked hot or new, orders them by isHot, then isNew, then name, and keeps only
     * the first game for each name.
     */
    private fun trendingGames(games: List<GameInfo>): List<GameInfo> {
        return games.filter { it.isHot == true || it.isNew == true }
            .sortedWith(compareBy<GameInfo> { it.isHot }.thenBy { it.isNew }.thenBy { it.name }).distinctBy { it.name }
    }

    /**
     * Lays out trending games two per row, at the card size prefetchInitialHomeImages computes.
     * Every row but the last gets a bottom gap. Example: 5 games give 3 rows; (5 − 1) / 2 = 2, so
     * rows 0 and 1 get the gap and row 2 does not.
     */
    private fun trendingPager(games: List<GameInfo>): View {
        return Ui.vertical(context).apply {
            setPadding(Ui.dp(context, 14), 0, Ui.dp(context, 14), 0)
            val gap = Ui.dp(context, 10)
            val screenWidth = maxOf(context.resources.displayMetrics.widthPixels - Ui.dp(context, 28), 1)
            val cardWidth = maxOf((screenWidth - gap) / 2, 1)
            val cardHeight = maxOf(cardWidth * 260 / 343, 1)
            games.chunked(2).forEachIndexed { rowIndex, rowGames ->
                addView(Ui.horizontal(context).apply {
                    rowGames.forEachIndexed { index, game ->
                        addView(gameItem.createImageOnlyCard(game, firstNonEmpty(game.trendingIcon, game.image), true, true, false, !isDemoEnvironment()).apply {
                            background = Ui.bg(0xFF181828.toInt(), Ui.dp(context, 8))
                        }, LinearLayout.LayoutParams(cardWidth, cardHeight).apply { if (index > 0) setMargins(gap, 0, 0, 0) })
                    }
                }, LinearLayout.LayoutParams(MATCH_PARENT, cardHeight).apply {
                    if (rowIndex < (games.size - 1) / 2) bottomMargin = gap
                })
            }
        }
    }

    /**
     * Shows the avatar, a name taken from the first non-blank of name, nickname, sub or the fixed
     * fallback, and sub as the user id. One contact line is added only when email, phone or
     * address is non-blank.
     */
    private fun userInfoPanel(userInfo: UserInfo): View {
        return Ui.horizontal(context).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(context, 14), Ui.dp(context, 10), Ui.dp(context, 14), Ui.dp(context, 10)); background = Ui.bg(0xFFFFFFFF.toInt(), Ui.dp(context, 8))
            addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = Ui.bg(0xFFE8EEF8.toInt(), Ui.dp(context, 22)) }.also { GameItem.loadImage(context, userInfo.avatar, it) }, LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)))
            addView(Ui.space(context, 12, 1))
            addView(Ui.vertical(context).apply {
                addView(Ui.text(context, "Torvavik user", 13, 0xFF60708A.toInt(), false)); addView(Ui.text(context, firstNonEmpty(userInfo.name, userInfo.nickname, userInfo.sub, "Yomi User"), 18, 0xFF16213B.toInt(), true)); addView(Ui.text(context, "UserId: ${userInfo.sub.orEmpty()}", 12, 0xFF6B7890.toInt(), false))
                firstNonEmpty(userInfo.email, userInfo.phone, userInfo.address).takeIf { it.isNotEmpty() }?.let { addView(Ui.text(context, it, 12, 0xFF6B7890.toInt(), false)) }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
    }

    /**
     * Horizontal strip of wide game cards; vertical drags on it are left to the parent list.
     */
    private fun horizontalGames(games: List<GameInfo>): View {
        return HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            passVerticalDragToParent(this)
            addView(Ui.horizontal(context).apply {
                setPadding(0, Ui.dp(context, 4), Ui.dp(context, 8), Ui.dp(context, 4))
                games.forEachIndexed { index, game ->
                    addView(gameItem.createCard(game, index), LinearLayout.LayoutParams(Ui.dp(context, 500), Ui.dp(context, 105)))
                    addView(Ui.space(context, 5, 1))
                }
            })
        }
    }

    @android.annotation.SuppressLint("ClickableViewAccessibility")
    private fun passVerticalDragToParent(view: View) {
        var startX = 0f; var startY = 0f
        view.setOnTouchListener { touchedView, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startX = event.x; startY = event.y; touchedView.parent?.requestDisallowInterceptTouchEvent(false); false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - startX; val dy = event.y - startY; val slop = Ui.dp(context, 4)
                    // Keep horizontal drags for this view and leave vertical ones to the parent.
                    touchedView.parent?.requestDisallowInterceptTouchEvent(kotlin.math.abs(dx) > slop && kotlin.math.abs(dx) > kotlin.math.abs(dy))
                    false
                }
                // Release or cancel gives interception back to the parent.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { touchedView.parent?.requestDisallowInterceptTouchEvent(false); false }
                else -> false
            }
        }
    }

    /**
     * With listMode true, full rows are stacked with spacing between them; otherwise the games go
     * into a four-column grid.
     */
    private fun gameGrid(games: List<GameInfo>, listMode: Boolean): View {
        if (listMode) {
            return Ui.vertical(context).apply {
                games.forEach { addView(gameItem.createRow(it), Ui.matchWidth(Ui.dp(context, 92))); addView(Ui.space(context, 10)) }
            }
        }
        return GridLayout(context).apply {
            columnCount = 4
            games.forEachIndexed { index, game ->
                addView(gameItem.createCard(game, index), GridLayout.LayoutParams().apply { width = 0; height = Ui.dp(context, 105); columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f); setMargins(0, Ui.dp(context, 3), Ui.dp(context, 4), Ui.dp(context, 4)) })
            }
        }
    }

    /**
     * The chip's colors come from applyFilterChipState, which toggle handlers call again to
     * restyle it.
     */
    private fun filterChip(label: String, selected: Boolean): TextView {
        return Ui.text(context, label, 12, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; maxLines = 1; setPadding(Ui.dp(context, 14), Ui.dp(context, 5), Ui.dp(context, 14), Ui.dp(context, 5))
            applyFilterChipState(this, selected)
        }
    }

    /**
     * Selected chips get a solid highlight fill and white text. Unselected chips get the dark
     * fill, a faint stroke and muted text.
     */
    private fun applyFilterChipState(chip: TextView, selected: Boolean) {
        chip.setTextColor(if (selected) Color.WHITE else 0xFF9999BB.toInt())
        chip.background = roundedStroke(if (selected) 0xFFFF6B00.toInt() else 0xFF181828.toInt(), Ui.dp(context, 16).toFloat(), if (selected) 0xFFFF6B00.toInt() else 0x1FFFFFFF, Ui.dp(context, 1))
    }

    /**
     * All filtering happens in gameListMgr.filterSearch; the adapter only diffs the result in.
     */
    private fun renderSearch(query: String, quickFilter: String?, selectedRecommendTags: Set<String>, adapter: SearchAdapter) {
        adapter.submitGames(gameListMgr.filterSearch(query, quickFilter, selectedRecommendTags))
    }

    private fun chipLayout(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(context, 28))

    private fun iconButton(label: String): TextView = Ui.text(context, label, 21, 0xFF1F3556.toInt(), true).apply { gravity = Gravity.CENTER; background = Ui.bg(0xFFE8EEF8.toInt(), Ui.dp(context, 8)) }

    private fun square(size: Int): LinearLayout.LayoutParams = LinearLayout.LayoutParams(size, size)

    /**
     * Returns the first value that is neither null nor blank, trimmed, or an empty string when
     * there is none. Example: (null, "  ", " Foo ") gives "Foo".
     */
    private fun firstNonEmpty(vararg values: String?): String =
        values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()

    private class EmptySearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Adapts a Runnable to TextWatcher, running it after each change to the text.
     */
    private class SimpleTextWatcher(private val afterChanged: Runnable) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = afterChanged.run()
    }

    /**
     * Search results adapter. An empty result is shown as one "No games found." row rather than as
     * no rows at all.
     */
    private inner class SearchAdapter(initialGridMode: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val games = mutableListOf<GameInfo>(); private var showEmpty = false; private var gridMode = initialGridMode
        fun submitGames(nextGames: List<GameInfo>) {
            // The old state is captured before the swap, so the diff can compare before and after,
            // including the empty row.
            val oldGames = games.toList(); val oldShowEmpty = showEmpty; val newGames = nextGames.toList(); val newShowEmpty = newGames.isEmpty()
            games.clear(); games.addAll(newGames); showEmpty = newShowEmpty
            DiffUtil.calculateDiff(searchRowsDiff(oldGames, oldShowEmpty, newGames, newShowEmpty)).dispatchUpdatesTo(this)
        }
        fun setGridMode(enabled: Boolean) {
            if (gridMode == enabled) return
            gridMode = enabled
            // Every row is rebound, because each result card changes size with the mode.
            notifyItemRangeChanged(0, itemCount)
        }
        /**
         * Type 6 is the empty row and type 7 a result card; searchLayoutManager spans type 6
         * across all columns.
         */
        override fun getItemViewType(position: Int): Int = if (showEmpty) 6 else 7
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 6) {
                val view = Ui.text(context, "No games found.", 15, 0xFF7B8799.toInt(), false).apply {
                    gravity = Gravity.CENTER
                    layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, Ui.dp(context, 160))
                }
                return EmptySearchViewHolder(view)
            }
            return GameCardViewHolder(gameItem.createReusableImageOnlyCard())
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Search cards are bound without the type header; the empty row needs no binding.
            if (holder is GameCardViewHolder) holder.bind(games[position], gridMode, false)
        }
        override fun getItemCount(): Int = if (showEmpty) 1 else games.size
        private fun searchRowsDiff(
            oldGames: List<GameInfo>,
            oldShowEmpty: Boolean,
            newGames: List<GameInfo>,
            newShowEmpty: Boolean
        ) = object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = if (oldShowEmpty) 1 else oldGames.size
            override fun getNewListSize(): Int = if (newShowEmpty) 1 else newGames.size
            // While both lists are in the same mode, any old and new row count as the same item. A
            // new result list therefore shows as content changes plus inserts or removals for the
            // size difference. Switching between empty and non-empty replaces every row.
            override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean = oldShowEmpty == newShowEmpty
            // Contents match when the same position holds an equal game. getOrNull gives null past
            // either list's end, and both lists are null there in the empty case.
            override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean =
                oldShowEmpty == newShowEmpty && oldGames.getOrNull(oldPos) == newGames.getOrNull(newPos)
        }
    }
}
