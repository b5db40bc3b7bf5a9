/*
 * Holds the server settings for each environment and the name of the active one. applyEnv
 * normalizes a name and stores it in a volatile field. Every current* getter builds a fresh
 * EnvConfig from that field on each read, so a switch takes effect on the next read. Unknown names
 * map to ENV_210, which uses the unsuffixed constants.
 */
package com.velvonia.yomidemo.mgr

object AppConfig {
    const val PREF_ENV = "app_env"

    const val ENV_DEMO = "Demo"
    const val ENV_210 = "210"
    const val ENV_INTERNAL_TEST = "内网测试"
    const val ENV_TEST = "Test"
    /**
     * The initial value is Demo, but normalizeEnv falls back to 210, so applyEnv with an
     * unrecognized name selects 210, not this default.
     */
    const val DEFAULT_ENV = ENV_DEMO

    const val PLAT_URL = "http://merchant-mock.dev.example"
    const val TORVAVIK_ENDPOINT = "http://torvavik-dev.example"
    const val TORVAVIK_CLIENT_ID = "YOUR_TORVAVIK_CLIENT_ID"
    const val TORVAVIK_ORG = "organization_Yomi2"
    const val TORVAVIK_APP_NAME = "application_Yomi2"

    const val PLAT_URL_DEMO = "https://merchant-mock-test.example"
    const val TORVAVIK_ENDPOINT_DEMO = "https://torvavik.example"
    const val TORVAVIK_CLIENT_ID_DEMO = "YOUR_TORVAVIK_CLIENT_ID_DEMO"
    const val TORVAVIK_ORG_DEMO = "organization_YomiDemo"
    const val TORVAVIK_APP_NAME_DEMO = "application_YomiDemo"

    const val PLAT_URL_TEST = "https://merchant-mock-test.example"
    const val TORVAVIK_ENDPOINT_TEST = "https://torvavik.example"
    const val TORVAVIK_CLIENT_ID_TEST = "YOUR_TORVAVIK_CLIENT_ID"
    const val TORVAVIK_ORG_TEST = "organization_Yomi2"
    const val TORVAVIK_APP_NAME_TEST = "application_Yomi2"

    const val PLAT_URL_INTERNAL_TEST = "http://merchant-mock-internal.dev.example"
    const val TORVAVIK_ENDPOINT_INTERNAL_TEST = "http://torvavik-dev.example"
    const val TORVAVIK_CLIENT_ID_INTERNAL_TEST = "YOUR_TORVAVIK_CLIENT_ID_INTERNAL_TEST"
    const val TORVAVIK_ORG_INTERNAL_TEST = "organization_Yomi2_Test"
    const val TORVAVIK_APP_NAME_INTERNAL_TEST = "application_Yomi2_Test"

    const val CODE_API = "/GetCode"
    const val BALANCE_API = "/GetUserInfoWithoutAuth"  // 获取余额

    @Volatile private var selectedEnv = DEFAULT_ENV

    fun applyEnv(env: String) { selectedEnv = normalizeEnv(env) }

    /**
     * Matching is exact and case-sensitive: null, "demo" or any other unlisted string gives
     * ENV_210.
     */
    fun normalizeEnv(env: String?): String = when (env) {
        ENV_DEMO -> ENV_DEMO
        ENV_TEST -> ENV_TEST
        ENV_INTERNAL_TEST -> ENV_INTERNAL_TEST
        else -> ENV_210
    }

    val currentEnv: String
        get() = selectedEnv

    val currentPlatUrl: String
        get() = currentConfig.platUrl

    val currentTorvavikEndpoint: String
        get() = currentConfig.torvavikEndpoint

    val currentTorvavikClientId: String
        get() = currentConfig.torvavikClientId

    val currentTorvavikOrg: String
        get() = currentConfig.torvavikOrg

    val currentTorvavikAppName: String
        get() = currentConfig.torvavikAppName

    /**
     * This is true for every environment except Demo, because normalizeEnv allows only these four
     * values.
     */
    val supports302Reload: Boolean
        get() = selectedEnv == ENV_210 || selectedEnv == ENV_INTERNAL_TEST || selectedEnv == ENV_TEST

    private data class EnvConfig(
        val platUrl: String,
        val torvavikEndpoint: String,
        val torvavikClientId: String,
        val torvavikOrg: String,
        val torvavikAppName: String,
    )

    /**
     * A new EnvConfig is built on every access. Each current* getter reads selectedEnv separately.
     */
    private val currentConfig: EnvConfig
        get() = when (selectedEnv) {
            // Demo and Test share the plat URL and Torvavik endpoint. They differ in client ID, org
            // and app name.
            ENV_DEMO -> EnvConfig(
                PLAT_URL_DEMO,
                TORVAVIK_ENDPOINT_DEMO,
                TORVAVIK_CLIENT_ID_DEMO,
                TORVAVIK_ORG_DEMO,
                TORVAVIK_APP_NAME_DEMO,
            )

            // Test uses the same client ID, org and app name as the 210 fallback branch, but its
            // https plat URL and endpoint.
            ENV_TEST -> EnvConfig(
                PLAT_URL_TEST,
                TORVAVIK_ENDPOINT_TEST,
                TORVAVIK_CLIENT_ID_TEST,
                TORVAVIK_ORG_TEST,
                TORVAVIK_APP_NAME_TEST,
            )

            ENV_INTERNAL_TEST -> EnvConfig(
                PLAT_URL_INTERNAL_TEST,
                TORVAVIK_ENDPOINT_INTERNAL_TEST,
                TORVAVIK_CLIENT_ID_INTERNAL_TEST,
                TORVAVIK_ORG_INTERNAL_TEST,
                TORVAVIK_APP_NAME_INTERNAL_TEST,
            )

            else -> EnvConfig(
                PLAT_URL,
                TORVAVIK_ENDPOINT,
                TORVAVIK_CLIENT_ID,
                TORVAVIK_ORG,
                TORVAVIK_APP_NAME,
            )
        }
}
