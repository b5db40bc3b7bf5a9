/*
 * Keeps one login session that every instance shares through companion state tied to a normalized
 * environment, and saves it to SharedPreferences. Building an instance binds the shared prefs and
 * environment. restoreSession rebuilds the session from prefs, and logout clears both memory and
 * prefs. login runs the token request and then the user-info request on ioExecutor, while an
 * 8-second timeout races it on mainHandler. The request path installs the session in shared state,
 * then posts the prefs save and the callback to mainHandler. refreshBalance takes the user id from
 * the shared session, fetches on the executor and posts the result back on mainHandler.
 */
package com.velvonia.yomidemo.mgr

import android.content.SharedPreferences
import android.os.Handler
import android.util.Log
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import org.torvavik.AccessTokenResponse
import org.torvavik.TorvavikApiException
import org.torvavik.UserInfo

/**
 * Instances are thin views over the companion's shared session, and each construction rebinds the
 * shared prefs and environment, so the most recently built instance decides where clears are
 * written; only balance is per instance.
 */
class UserInfoMgr(
    private val prefs: SharedPreferences,
    private val ioExecutor: ExecutorService,
    private val mainHandler: Handler,
    private val environment: String = AppConfig.currentEnv
) {
    /**
     * Mutable holder mirroring the token response plus user info; the login code compares sessions
     * by identity (===), not by data-class equality, to tell whether the installed session is its
     * own.
     */
    data class LoginSession(
        var accessToken: String? = null,
        var idToken: String? = null,
        var refreshToken: String? = null,
        var expiresIn: Int? = null,
        var scope: String? = null,
        var tokenType: String? = null,
        var userInfo: UserInfo? = null
    )

    /**
     * On timeout only message is set; on an exception error is set, and authenticationErrorMessage
     * only for TorvavikApiException; sdkSuccess becomes true only when applyLoginData runs to its
     * end.
     */
    data class LoginResult(
        var session: LoginSession? = null,
        var sdkSuccess: Boolean = false,
        var authenticationErrorMessage: String? = null,
        var error: Exception? = null,
        var message: String = ""
    )

    /**
     * balance stays null unless the fetch succeeded, and refreshBalance copies it into the
     * instance only in that case.
     */
    data class BalanceResult(
        var sdkSuccess: Boolean = false,
        var balance: Long? = null,
        var error: Exception? = null,
        var message: String = ""
    )

    // The session is shared by all instances bound to the same environment.
    val currentSession: LoginSession?
        get() = sharedSessionSnapshot()

    val currentTorvavikUserInfo: UserInfo?
        get() = currentSession?.userInfo

    /**
     * Belongs to this instance, is not persisted and is not cleared by logout; it changes only
     * through addBalance and a successful refreshBalance on the main thread.
     */
    var balance: Long = 0L
        private set

    val accessToken: String?
        get() = currentSession?.accessToken

    init {
        // If the normalized environment differs from the one bound before, the shared in-memory
        // session is dropped; stored prefs are left as they are.
        bindStorage(prefs, environment)
    }

    /**
     * Clears memory with persist=false so prefs survive, then rebuilds from prefs; a missing or
     * blank access token leaves the session null. Blank strings map back to null and the -1
     * sentinel maps to null, undoing what persistSession writes for absent values, e.g. stored
     * expires_in -1 becomes null and 3600 stays 3600.
     */
    fun restoreSession() {
        setCurrentSession(null, false)
        val accessToken = prefs.getString(KEY_ACCESS_TOKEN, null).nonBlankOrNull() ?: return
        setCurrentSession(
            LoginSession(
                accessToken = accessToken,
                idToken = prefs.getString(KEY_ID_TOKEN, null).nonBlankOrNull(),
                refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null).nonBlankOrNull(),
                expiresIn = prefs.getInt(KEY_EXPIRES_IN, -1).takeIf { it >= 0 },
                scope = prefs.getString(KEY_SCOPE, null).nonBlankOrNull(),
                tokenType = prefs.getString(KEY_TOKEN_TYPE, null).nonBlankOrNull(),
                userInfo = restoreUserInfo()
            ),
            false
        )
    }

    /**
     * Exactly one callback is delivered, always through mainHandler: either the timeout result, or
     * the success/failure result after the session is saved.
     */
    fun login(username: String, password: String, callback: (LoginResult) -> Unit) {
        // Whichever of the timeout or the request finishes first delivers the callback.
        val completed = AtomicBoolean(false)
        val timeoutRunnable = Runnable {
            if (completed.compareAndSet(false, true)) {
                val result = LoginResult()
                result.error = null
                result.authenticationErrorMessage = null
                result.message = "Login timed out. Please check network and try again."
                Log.e(TAG, "password login timeout after ${LOGIN_TIMEOUT_MS}ms")
                callback(result)
            }
        }
        // The timeout callback runs on the main thread, the same thread as the normal callback.
        mainHandler.postDelayed(timeoutRunnable, LOGIN_TIMEOUT_MS)

        ioExecutor.execute {
            val result = LoginResult()
            Log.d(TAG, "password login start")
            try {
                Log.d(TAG, "password token request start")
                val loginData = NetReqMgr.loginWithPassword(username, password)
                Log.d(TAG, "password token request finished")
                // Checked right after the token call so the user-info request is skipped once the
                // timeout has fired.
                if (completed.get()) {
                    Log.w(TAG, "password login token ignored because callback already timed out")
                    return@execute
                }

                applyLoginData(loginData, result) {
                    !completed.get()
                }
                // The timeout can still fire after applyLoginData's last check but before this
                // point, after the session was already installed.
                if (completed.get()) {
                    Log.w(TAG, "password login result ignored because callback already timed out")
                    // The caller got the timeout, so a session installed meanwhile is dropped.
                    if (result.session != null && currentSession === result.session) setCurrentSession(null, false)
                    return@execute
                }
                Log.d(TAG, "password login success, session=${describeSession(result.session)}")
            } catch (e: Exception) {
                result.error = e
                result.authenticationErrorMessage =
                    (e as? TorvavikApiException)?.responseMessage
                result.message = "Login failed: ${e.message}"
                Log.e(TAG, "password login failed, message=${e.message}", e)
            }

            // compareAndSet lets only the first of this path and the timeout deliver;
            // removeCallbacks cancels the pending timeout so it never reports a second time.
            if (completed.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(timeoutRunnable)
                mainHandler.post {
                    // Saves whatever session is current when this runs on the main thread; after a
                    // failure that is the session already held, if any.
                    persistSession()
                    Log.d(
                        TAG,
                        "password login callback, sdkSuccess=${result.sdkSuccess}, " +
                            "message=${result.message}, session=${describeSession(result.session)}"
                    )
                    callback(result)
                }
            } else if (result.session != null && currentSession === result.session) {
                setCurrentSession(null, false)
            }
        }
    }

    /**
     * setCurrentSession here uses the default persist=true, but persistSessionSnapshot writes
     * nothing for a non-null session, so the session reaches prefs only when login calls
     * persistSession.
     */
    @Throws(IOException::class)
    private fun applyLoginData(
        loginData: AccessTokenResponse,
        result: LoginResult,
        shouldContinue: () -> Boolean = { true }
    ) {
        Log.d(TAG, "login token result: ${describeToken(loginData)}")
        if (!shouldContinue()) {
            return
        }
        var userInfo: UserInfo? = null
        // The user-info request is made only when an id token came back; otherwise the session
        // carries null userInfo.
        loginData.idToken?.let {
            Log.d(TAG, "getUserInfo request start")
            userInfo = NetReqMgr.getUserInfo(it)
            Log.d(TAG, "getUserInfo request finished, hasUserInfo=${userInfo != null}")
        }
        // The second check covers time spent in getUserInfo, so a late response never replaces the
        // shared session.
        if (!shouldContinue()) {
            return
        }
        Log.d(TAG, "getUserInfo fields: ${describeUserInfoFields(userInfo)}")
        val session = LoginSession(
            accessToken = loginData.accessToken,
            idToken = loginData.idToken,
            refreshToken = loginData.refreshToken,
            expiresIn = loginData.expiresIn,
            scope = loginData.scope,
            tokenType = loginData.tokenType,
            userInfo = userInfo
        )
        setCurrentSession(session)
        result.session = session
        result.sdkSuccess = true
        result.message = "SDK login succeeded"
    }

    fun logout() {
        // Passing null with persist on removes every session key and the legacy keys from prefs;
        // balance is kept.
        setCurrentSession(null)
    }

    fun addBalance(amount: Long) {
        // Changes only this instance's local value; nothing is sent or persisted.
        balance += amount
    }

    /**
     * With no non-blank sub, the callback runs synchronously on the calling thread and no request
     * is made; otherwise it arrives via mainHandler after the fetch.
     */
    fun refreshBalance(callback: (BalanceResult) -> Unit) {
        val sub = currentTorvavikUserInfo?.sub.orEmpty()
        if (sub.isBlank()) {
            callback(BalanceResult(message = "User ID is empty"))
            return
        }

        ioExecutor.execute {
            val result = BalanceResult()
            try {
                result.balance = NetReqMgr.getUserBalance(sub)
                result.sdkSuccess = true
                result.message = "Balance refreshed"
            } catch (e: Exception) {
                result.error = e
                result.message = "Refresh balance failed: ${e.message}"
            }
            mainHandler.post {
                // The balance is assigned before the callback, so the callback already sees the
                // new value.
                result.balance?.let { balance = it }
                callback(result)
            }
        }
    }

    /**
     * Only checks that an access token is present; expiresIn is not considered.
     */
    fun isLoggedIn(): Boolean = !accessToken.isNullOrBlank()

    /**
     * With no current session nothing is written, so earlier stored values remain. Absent values
     * become "" and -1, which restoreSession maps back to null, and legacy keys are removed in the
     * same edit.
     */
    private fun persistSession() {
        val session = currentSession ?: return
        prefs.edit()
            .removeLegacyUserFields()
            .putString(KEY_ACCESS_TOKEN, session.accessToken.orEmpty())
            .putString(KEY_ID_TOKEN, session.idToken.orEmpty())
            .putString(KEY_REFRESH_TOKEN, session.refreshToken.orEmpty())
            .putInt(KEY_EXPIRES_IN, session.expiresIn ?: -1)
            .putString(KEY_SCOPE, session.scope.orEmpty())
            .putString(KEY_TOKEN_TYPE, session.tokenType.orEmpty())
            .putString(KEY_USER_INFO_SUB, session.userInfo?.sub.orEmpty())
            .putString(KEY_USER_INFO_ISS, session.userInfo?.iss.orEmpty())
            .putString(KEY_USER_INFO_AUD, session.userInfo?.aud.orEmpty())
            .putString(KEY_USER_INFO_NAME, session.userInfo?.name.orEmpty())
            .putString(KEY_USER_INFO_NICKNAME, session.userInfo?.nickname.orEmpty())
            .putString(KEY_USER_INFO_AVATAR, session.userInfo?.avatar.orEmpty())
            .putString(KEY_USER_INFO_EMAIL, session.userInfo?.email.orEmpty())
            .putString(KEY_USER_INFO_ADDRESS, session.userInfo?.address.orEmpty())
            .putString(KEY_USER_INFO_PHONE, session.userInfo?.phone.orEmpty())
            .apply()
    }

    /**
     * Returns null unless at least one of sub, name, nickname or email is non-blank, e.g. prefs
     * holding only an avatar give null. Blank strings are passed through as they are, not turned
     * into null.
     */
    private fun restoreUserInfo(): UserInfo? {
        val sub = prefs.getString(KEY_USER_INFO_SUB, null)
        val name = prefs.getString(KEY_USER_INFO_NAME, null)
        val nickname = prefs.getString(KEY_USER_INFO_NICKNAME, null)
        val email = prefs.getString(KEY_USER_INFO_EMAIL, null)
        val hasStoredValue = listOf(sub, name, nickname, email).any { !it.isNullOrBlank() }
        if (!hasStoredValue) {
            return null
        }
        // The arguments are positional, so their order must match UserInfo's constructor
        // parameters.
        return UserInfo(
            sub,
            prefs.getString(KEY_USER_INFO_ISS, null),
            prefs.getString(KEY_USER_INFO_AUD, null),
            name,
            nickname,
            prefs.getString(KEY_USER_INFO_AVATAR, null),
            email,
            prefs.getString(KEY_USER_INFO_ADDRESS, null),
            prefs.getString(KEY_USER_INFO_PHONE, null)
        )
    }

    companion object {
        private const val TAG = "UserInfoMgr"
        private const val LOGIN_TIMEOUT_MS = 8000L

        /**
         * These keys are shared by persistSession, restoreSession and clearLoginSession; renaming
         * one leaves existing stored values unread and uncleared.
         */
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_ID_TOKEN = "id_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRES_IN = "expires_in"
        private const val KEY_SCOPE = "scope"
        private const val KEY_TOKEN_TYPE = "token_type"
        private const val KEY_USER_INFO_SUB = "user_info_sub"
        private const val KEY_USER_INFO_ISS = "user_info_iss"
        private const val KEY_USER_INFO_AUD = "user_info_aud"
        private const val KEY_USER_INFO_NAME = "user_info_name"
        private const val KEY_USER_INFO_NICKNAME = "user_info_nickname"
        private const val KEY_USER_INFO_AVATAR = "user_info_avatar"
        private const val KEY_USER_INFO_EMAIL = "user_info_email"
        private const val KEY_USER_INFO_ADDRESS = "user_info_address"
        private const val KEY_USER_INFO_PHONE = "user_info_phone"

        private val lock = Any()

        @Volatile
        private var sharedPrefs: SharedPreferences? = null

        @Volatile
        private var sharedSession: LoginSession? = null

        @Volatile
        private var sharedEnvironment: String? = null

        /**
         * On the first call sharedEnvironment is null, so the clear has no effect then; later
         * calls with a different normalized value discard the shared session.
         */
        private fun bindStorage(prefs: SharedPreferences, environment: String) {
            synchronized(lock) {
                val normalizedEnvironment = AppConfig.normalizeEnv(environment)
                if (sharedEnvironment != normalizedEnvironment) {
                    sharedSession = null
                }
                sharedEnvironment = normalizedEnvironment
                sharedPrefs = prefs
            }
        }

        private fun sharedSessionSnapshot(): LoginSession? = sharedSession

        /**
         * Callers pass persist=false, as restoreSession and the login timeout rollback do, to
         * change memory without touching prefs.
         */
        @JvmStatic
        fun setCurrentSession(session: LoginSession?, persist: Boolean = true) {
            synchronized(lock) {
                sharedSession = session
                if (persist) {
                    persistSessionSnapshot(session)
                }
            }
        }

        // Only clearing is persisted here; a new session is written by persistSession.
        private fun persistSessionSnapshot(session: LoginSession?) {
            // Before any instance has bound prefs, nothing can be cleared.
            val prefs = sharedPrefs ?: return
            if (session != null) {
                return
            }
            prefs.edit().clearLoginSession().apply()
        }

        /**
         * Removes every key persistSession writes, plus the legacy fields.
         */
        private fun SharedPreferences.Editor.clearLoginSession(): SharedPreferences.Editor {
            return removeLegacyUserFields()
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_ID_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .remove(KEY_EXPIRES_IN)
                .remove(KEY_SCOPE)
                .remove(KEY_TOKEN_TYPE)
                .remove(KEY_USER_INFO_SUB)
                .remove(KEY_USER_INFO_ISS)
                .remove(KEY_USER_INFO_AUD)
                .remove(KEY_USER_INFO_NAME)
                .remove(KEY_USER_INFO_NICKNAME)
                .remove(KEY_USER_INFO_AVATAR)
                .remove(KEY_USER_INFO_EMAIL)
                .remove(KEY_USER_INFO_ADDRESS)
                .remove(KEY_USER_INFO_PHONE)
        }

        /**
         * These older keys are stripped on every save and every clear, so they never outlive a
         * session change.
         */
        private fun SharedPreferences.Editor.removeLegacyUserFields(): SharedPreferences.Editor {
            return remove("username")
                .remove("password")
                .remove("display_name")
                .remove("user_id")
                .remove("balance")
                .remove("expired")
                .remove("disabled")
                .remove("login_at")
        }

        /**
         * Returns the first non-blank value, trimmed, e.g. (null, "  ", " bob ") gives "bob"; with
         * no such value it gives "".
         */
        private fun firstNonEmpty(vararg values: String?): String {
            return values.firstNotNullOfOrNull { value ->
                value?.takeIf { it.isNotBlank() }
            }?.trim().orEmpty()
        }

        /**
         * Tokens of up to 12 characters show 2 characters at each end, because 6 at each end would
         * reveal a 12-character token in full. For example, "abcdefghij" becomes "ab***ij", while
         * a 20-character token keeps its first and last 6 characters.
         */
        private fun maskToken(token: String?): String {
            if (token.isNullOrBlank()) {
                return "<empty>"
            }
            return if (token.length <= 12) {
                "${token.take(2)}***${token.takeLast(2)}"
            } else {
                "${token.take(6)}***${token.takeLast(6)}"
            }
        }

        /**
         * Used only for logging; the three tokens are masked and the other fields are printed as
         * they are.
         */
        private fun describeToken(loginData: AccessTokenResponse): String {
            return "access=${maskToken(loginData.accessToken)}, " +
                "idToken=${maskToken(loginData.idToken)}, " +
                "refresh=${maskToken(loginData.refreshToken)}, " +
                "expiresIn=${loginData.expiresIn}, " +
                "scope=${loginData.scope.orEmpty()}, " +
                "tokenType=${loginData.tokenType.orEmpty()}, " +
                "error=${loginData.error.orEmpty()}"
        }

        /**
         * A null UserInfo prints every field as <empty>; otherwise fields are printed as they are,
         * with nulls as empty strings.
         */
        private fun describeUserInfoFields(userInfo: UserInfo?): String {
            if (userInfo == null) {
                return "sub=<empty>, iss=<empty>, aud=<empty>, name=<empty>, " +
                    "nickname=<empty>, avatar=<empty>, email=<empty>, " +
                    "address=<empty>, phone=<empty>"
            }
            return "sub=${userInfo.sub.orEmpty()}, " +
                "iss=${userInfo.iss.orEmpty()}, " +
                "aud=${userInfo.aud.orEmpty()}, " +
                "name=${userInfo.name.orEmpty()}, " +
                "nickname=${userInfo.nickname.orEmpty()}, " +
                "avatar=${userInfo.avatar.orEmpty()}, " +
                "email=${userInfo.email.orEmpty()}, " +
                "address=${userInfo.address.orEmpty()}, " +
                "phone=${userInfo.phone.orEmpty()}"
        }

        /**
         * The user is shown as the first non-blank value of nickname, name and sub, trimmed.
         */
        private fun describeSession(session: LoginSession?): String {
            if (session == null) {
                return "session=<empty>"
            }
            return "session{access=${maskToken(session.accessToken)}, " +
                "idToken=${maskToken(session.idToken)}, " +
                "refresh=${maskToken(session.refreshToken)}, " +
                "expiresIn=${session.expiresIn}, " +
                "scope=${session.scope.orEmpty()}, " +
                "tokenType=${session.tokenType.orEmpty()}, " +
                "user=${firstNonEmpty(
                    session.userInfo?.nickname,
                    session.userInfo?.name,
                    session.userInfo?.sub
                )}}"
        }

        /**
         * Treats both null and whitespace-only strings as absent.
         */
        private fun String?.nonBlankOrNull(): String? = takeIf { !it.isNullOrBlank() }
    }
}
