/*
 * Keeps the app's game list and the search views built from it, starting from the cached list or a
 * built-in offline list. Each page request runs on the executor, and its result is posted to the
 * handler, which merges it into games, saves the cache in the background and calls the callback.
 * The counters nextPage, loading and requestId are read by sync and loadMore and written back
 * inside the posted block. A request is discarded if resetPagination or a newer request has
 * changed requestId since it began. The filter and tag methods read only the current games.
 */
package com.velvonia.yomidemo.mgr

import android.content.Context
import android.os.Handler
import org.torvavik.TorvavikApiException
import org.torvavik.GameInfo
import java.util.Locale
import java.util.concurrent.ExecutorService

class GameListMgr(
    context: Context,
    private val ioExecutor: ExecutorService,
    private val mainHandler: Handler
) {
    /**
     * authenticationErrorMessage is filled only when the failure is a TorvavikApiException; it
     * stays null on success and on other errors.
     */
    data class SyncResult(
        val sdkSuccess: Boolean = false,
        val authenticationErrorMessage: String? = null,
        val message: String = ""
    )

    private val appContext = context.applicationContext

    /**
     * If the cache load returns null, the offline list is used. The list is replaced only by a
     * successful non-empty page.
     */
    var games: List<GameInfo> = GameListCache.load(appContext) ?: offlineGames()
        private set

    /**
     * Null means no further page is known: no request has finished yet, the last page was short,
     * or pagination was reset.
     */
    private var nextPage: Int? = null
    private var loading = false
    /**
     * Generation counter that each request and each reset increments; a posted response is applied
     * only if its captured value still equals it.
     */
    private var requestId = 0

    /**
     * A null or empty token leaves games unchanged and reports at once, without a network call.
     * Otherwise the request starts at page 1, which replaces the list.
     */
    fun sync(token: String?, callback: (SyncResult) -> Unit) {
        if (token.isNullOrEmpty()) {
            callback(SyncResult(message = "Offline game list"))
            return
        }

        requestPage(token, page = 1, callback = callback)
    }

    fun loadMore(token: String, callback: (SyncResult) -> Unit) {
        // loadMore does nothing while a request is in flight or before a full page has set
        // nextPage, and then the callback is not called.
        if (loading) return
        val page = nextPage ?: return
        requestPage(token, page, callback)
    }

    fun resetPagination() {
        // Bumping the counter makes any in-flight response fail the id check, so its callback is
        // never called.
        requestId += 1
        nextPage = null
        loading = false
    }

    private fun requestPage(
        token: String,
        page: Int,
        callback: (SyncResult) -> Unit
    ) {
        val currentRequestId = ++requestId
        loading = true
        ioExecutor.execute {
            // runCatching turns any exception from the request into a failure result, so the
            // callback still runs on the handler.
            val result = runCatching {
                NetReqMgr.getGameList(token, page, PAGE_SIZE)
            }

            mainHandler.post {
                // Drop responses that belong to a superseded request
                if (currentRequestId != requestId) return@post

                // loading is cleared only for the current request. A dropped response leaves it as
                // set by whoever superseded it.
                loading = false
                result.fold(
                    onSuccess = { newGames ->
                        nextPage = if (newGames.size >= PAGE_SIZE) page + 1 else null
                        if (newGames.isNotEmpty()) {
                            // Page 1 discards the old list and later pages append. For example, a
                            // 1000-item page 1 sets nextPage to 2, and a 400-item page 2 appends
                            // and sets it to null. An empty page keeps games and the cache but
                            // still reports success.
                            val merged = (if (page == 1) emptyList() else games) + newGames
                            // Keeps the first entry for each name, so an existing game wins over a
                            // later duplicate with the same name.
                            val deduplicated = merged.distinctBy { it.name }
                            games = deduplicated
                            ioExecutor.execute {
                                GameListCache.save(appContext, deduplicated)
                            }
                        }
                        callback(
                            SyncResult(
                                sdkSuccess = true,
                                message = "SDK game list synced"
                            )
                        )
                    },
                    onFailure = { error ->
                        val authMessage = (error as? TorvavikApiException)?.responseMessage
                        callback(
                            SyncResult(
                                sdkSuccess = false,
                                authenticationErrorMessage = authMessage,
                                message = "SDK game list request failed: ${error.message}"
                            )
                        )
                    }
                )
            }
        }
    }

    fun getPublishedGames(): List<GameInfo> {
        // The state must equal "Published" exactly, including case.
        return games.filter { it.state == "Published" }
    }

    fun findPublishedGameForLaunch(name: String): GameInfo? {
        // Only published games with a non-blank gameUrl can be launched.
        val publishedGames = getPublishedGames().filter { it.gameUrl.isNotBlank() }
        // Exact name first, then a case-insensitive match only if it is unambiguous
        return publishedGames.firstOrNull { it.name == name }
            ?: publishedGames.singleOrNull {
                // The name is compared untrimmed but the display name is trimmed. If two or more
                // games match here, singleOrNull returns null rather than picking one.
                it.name.equals(name, ignoreCase = true) ||
                    it.displayName.trim().equals(name, ignoreCase = true)
            }
    }

    fun clearPersistedCache() {
        GameListCache.clear(appContext)
    }

    fun getTags(): List<String> {
        // The set drops repeats of trimmed values and keeps first-seen order. Comparison is
        // case-sensitive, so "Hot" and "hot" both stay.
        return buildSet {
            games.forEach { game ->
                addIfPresent(game.gameType)
                game.recommendTagsDisplayName.orEmpty().forEach { addIfPresent(it) }
            }
        }.toList()
    }

    fun getQuickSearchFilters(): List<String> {
        return buildSet {
            games.forEach { game ->
                addIfPresent(game.gameType)
                addIfPresent(game.tag)
            }
        }.toList()
    }

    fun getRecommendSearchFilters(): List<String> {
        return buildSet {
            games.forEach { game ->
                game.recommendTagsDisplayName.orEmpty().forEach { addIfPresent(it) }
            }
        }.toList()
    }

    fun filterSearch(
        query: String?,
        quickFilter: String?,
        selectedRecommendTags: Set<String>
    ): List<GameInfo> {
        // Normalising lowercases and removes spaces, so the query "rocketcr" matches "Rocket
        // Crash".
        val normalizedQuery = query.normalize()
        val normalizedQuickFilter = quickFilter.normalize()
        val normalizedRecommendTags = selectedRecommendTags
            .map { it.normalize() }
            .filter { it.isNotEmpty() }
            .toSet()

        return games
            .filter { game ->
                val gameRecommendTags = game.recommendTagsDisplayName.orEmpty()
                    .map { it.normalize() }
                    .toSet()
                val matchesQuery = normalizedQuery.isEmpty() ||
                    listOf(displayName(game), game.name, game.detail)
                        .any { it.normalize().contains(normalizedQuery) }
                val matchesQuickFilter = normalizedQuickFilter.isEmpty() ||
                    game.gameType.normalize() == normalizedQuickFilter ||
                    game.tag.normalize() == normalizedQuickFilter
                // All selected tags must be present on the game, and an empty selection matches
                // every game.
                val matchesRecommendTags = normalizedRecommendTags.all { tag -> tag in gameRecommendTags }

                matchesQuery && matchesQuickFilter && matchesRecommendTags
            }
            .sortedByDescending { it.index }
    }

    /**
     * Unlike filterSearch, tags are compared raw, not normalised. Any one match is enough, and the
     * results keep list order.
     */
    fun filter(query: String?, selectedTags: Set<String>?): List<GameInfo> {
        val normalizedQuery = query.normalize()
        return games.filter { game ->
            val matchesQuery = normalizedQuery.isEmpty() ||
                listOf(displayName(game), game.name, game.detail)
                    .any { it.normalize().contains(normalizedQuery) }
            val matchesTag = selectedTags.isNullOrEmpty() ||
                game.gameType in selectedTags ||
                game.recommendTagsDisplayName.orEmpty().any { it in selectedTags }
            matchesQuery && matchesTag
        }
    }

    private fun offlineGames(): List<GameInfo> {
        return listOf(
            game("G001", "Treasure Spin", "宝藏转盘", "Slots", "Hot", 0),
            game("G002", "Dragon Fishing", "龙王捕鱼", "Fishing", "New", 1),
            game("G003", "Rocket Crash", "火箭冲刺", "Crash", "Top", 2),
            game("G004", "Golden Poker", "黄金扑克", "Cards", "Live", 3),
            game("G005", "Neon Runner", "霓虹跑酷", "Arcade", "Fast", 4),
            game("G006", "Lucky Dice", "幸运骰子", "Cards", "Easy", 5),
            game("G007", "Ocean Quest", "深海寻宝", "Fishing", "Hot", 6),
            game("G008", "Fortune Wheel", "财富轮盘", "Slots", "Bonus", 7),
            game("G009", "Stadium Live", "竞技直播", "Live", "Live", 8)
        )
    }

    companion object {
        /**
         * A page is treated as full, meaning another may follow, when it holds at least this many
         * games.
         */
        private const val PAGE_SIZE = 1000

        fun displayName(game: GameInfo): String {
            return firstNonEmpty(game.displayName, game.name, "Torvavik Game")
        }

        fun secondaryName(game: GameInfo): String {
            return firstNonEmpty(game.detail, game.description, game.gameType, game.name)
        }

        fun category(game: GameInfo): String {
            return firstNonEmpty(game.gameType, game.tag, "Torvavik")
        }

        fun badge(game: GameInfo): String {
            val badge = firstNonEmpty(game.tag, game.gameType, "SDK")
            // Cut to five characters: "Bonus" stays, "Fishing" becomes "Fishi".
            return if (badge.length <= 5) badge else badge.substring(0, 5)
        }

        fun colorFor(game: GameInfo, index: Int): Int {
            val colors = intArrayOf(
                0xFFFFB84D.toInt(),
                0xFF42C6A3.toInt(),
                0xFF5E8CFF.toInt(),
                0xFFE86D8B.toInt(),
                0xFF9C7BFF.toInt(),
                0xFFF5D05A.toInt(),
                0xFF22A7D8.toInt(),
                0xFFFF7A59.toInt()
            )
            // abs and modulo keep any index within the eight colours, so 9 gives 1 and -3 gives 3.
            return colors[kotlin.math.abs(index) % colors.size]
        }

        private fun game(
            id: String,
            displayName: String,
            detail: String,
            category: String,
            badge: String,
            index: Int
        ): GameInfo {
            // Arguments are positional. The badge decides which of the paired nullable and boolean
            // slots get the index or true, and index 0 fills the third pair.
            return GameInfo(
                AppConfig.currentTorvavikOrg,
                id,
                "",
                displayName,
                "",
                null,
                null,
                null,
                null,
                listOf(badge),
                listOf(badge),
                if (badge == "Hot") index else null,
                if (badge == "New") index else null,
                if (index == 0) index else null,
                badge == "Hot",
                badge == "New",
                index == 0,
                detail,
                detail,
                badge,
                listOf("demo"),
                listOf("en", "zh-CN"),
                "",
                index,
                category,
                "Published"
            )
        }

        private fun firstNonEmpty(vararg values: String?): String {
            // Blank values are skipped and the chosen one is trimmed. If all are blank, the result
            // is an empty string.
            return values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
        }

        private fun MutableSet<String>.addIfPresent(value: String?) {
            if (!value.isNullOrBlank()) add(value.trim())
        }

        private fun String?.normalize(): String {
            // Only plain spaces are removed. Tabs and other whitespace stay.
            return orEmpty().lowercase(Locale.ROOT).replace(" ", "")
        }
    }
}
