/*
 * Checks that AppConfig.applyEnv switches every current server setting together, reading them back
 * as one list per environment name. Names match exactly, and anything unmatched, null included,
 * falls back to the 210 settings. AppConfig keeps these values as shared state, so each test
 * restores the default environment afterwards.
 */
package com.velvonia.yomidemo.mgr

import com.velvonia.yomidemo.mgr.AppConfig.currentEnv
import com.velvonia.yomidemo.mgr.AppConfig.currentPlatUrl
import com.velvonia.yomidemo.mgr.AppConfig.currentTorvavikAppName
import com.velvonia.yomidemo.mgr.AppConfig.currentTorvavikClientId
import com.velvonia.yomidemo.mgr.AppConfig.currentTorvavikEndpoint
import com.velvonia.yomidemo.mgr.AppConfig.currentTorvavikOrg
import com.velvonia.yomidemo.mgr.AppConfig.supports302Reload
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class AppConfigTest {
    /**
     * applyEnv changes AppConfig's shared fields, so without this reset later tests in the same
     * process would run against whichever environment was applied last.
     */
    @After
    fun backToDefault() = AppConfig.applyEnv(AppConfig.DEFAULT_ENV)

    /**
     * Applies the name, then reads back in a fixed order that the expected lists below follow:
     * environment name, platform URL, SDK endpoint, client ID, organization, application name and
     * the 302-reload flag.
     */
    private fun selected(env: String): List<Any> {
        AppConfig.applyEnv(env)
        return listOf(currentEnv, currentPlatUrl, currentTorvavikEndpoint, currentTorvavikClientId, currentTorvavikOrg, currentTorvavikAppName, supports302Reload)
    }

    @Test
    fun eachNamedEnvSelectsItsOwnServersAndOnlyDemoHasNo302Reload() {
        // Demo and Test share the platform and SDK hosts but differ in client ID, organization,
        // application name and the reload flag.
        assertEquals(listOf("Demo", "https://merchant-mock-test.example", "https://torvavik.example", "YOUR_TORVAVIK_CLIENT_ID_DEMO", "organization_YomiDemo", "application_YomiDemo", false), selected("Demo"))
        assertEquals(listOf("Test", "https://merchant-mock-test.example", "https://torvavik.example", "YOUR_TORVAVIK_CLIENT_ID", "organization_Yomi2", "application_Yomi2", true), selected("Test"))
        assertEquals(listOf("内网测试", "http://merchant-mock-internal.dev.example", "http://torvavik-dev.example", "YOUR_TORVAVIK_CLIENT_ID_INTERNAL_TEST", "organization_Yomi2_Test", "application_Yomi2_Test", true), selected("内网测试"))
        // 210 shares Test's client ID, organization and application name, but uses its own
        // platform and SDK hosts.
        assertEquals(listOf("210", "http://merchant-mock.dev.example", "http://torvavik-dev.example", "YOUR_TORVAVIK_CLIENT_ID", "organization_Yomi2", "application_Yomi2", true), selected("210"))
    }

    @Test
    fun missingOrUnknownEnvNamesNormaliseTo210() {
        // A null name takes the same fallback as an unknown one.
        assertEquals("210", AppConfig.normalizeEnv(null))
        val env210 = selected("210")
        // Names match exactly: another case or a blank is unknown too.
        for (name in listOf("", "demo", "TEST", "Prod")) assertEquals(name, env210, selected(name))
    }
}
