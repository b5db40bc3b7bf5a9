/*
 * Drives the products screen end to end from a signed-in home screen: it opens the profile tab,
 * waits until the fetched product list has replaced the offline one, then checks listing, balance
 * refresh, copying the user ID, switching language and the cancel or confirm purchase dialog. Both
 * tests start through openProducts. The purchase test relies on the order staying unpaid, so the
 * balance reads 1500 both before and after buying.
 */
package com.velvonia.yomidemo.jobs

import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import com.velvonia.yomidemo.R
import com.velvonia.yomidemo.mgr.EnvironmentPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ProductsJobTest : SignedInTest() {
    /**
     * Waiting for a product the offline list lacks means every later assertion runs against the
     * fetched products; checking straight after the tap could still see the offline list.
     */
    private fun openProducts(): View {
        val root = screen(signIn())
        tapImage(root, R.drawable.ic_home_profile)
        waitForText(root, "Collector Chest") // only in Torvavik's list, not in the offline one
        return root
    }

    /**
     * Finds the balance by view tag; if the tag is missing, findViewWithTag gives null and reading
     * text throws.
     */
    private fun balance(root: View) = root.findViewWithTag<TextView>("products_balance_value").text.toString()

    @Test
    fun productsScreenListsProductsRefreshesBalanceCopiesUserIdAndSavesLanguage() {
        // commit writes synchronously, so the value is stored before the screen first reads it.
        EnvironmentPreferences.current(app).edit().putString("language", "日本語").commit()
        val root = openProducts()
        val products = listOf("Starter Diamonds", "Partner Pack", "Showcase Bundle", "Collector Chest")
        // Filtering keeps screen order, so this also checks that the four products appear in this
        // order.
        assertEquals(products, texts(root).filter { it in products })
        assertNotNull("a language Demo does not offer shows as its first", findText(root, "English"))
        tapImage(root, R.drawable.ic_my_refresh)
        waitForText(root, "Balance refreshed")
        assertEquals("1500", balance(root))
        tapImage(root, R.drawable.ic_my_copy)
        // The clipboard's first item must be exactly the signed-in account's ID.
        assertEquals(ALICE_ID, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertNotNull(findText(root, "User ID copied"))
        tapText(root, "Switch Language")
        tapText(dialogView(), "Русский")
        assertNotNull(findText(root, "Русский"))
        assertEquals("Русский", EnvironmentPreferences.current(app).getString("language", null))
    }

    @Test
    fun buyingAfterConfirmOrdersThroughTorvavikAndTheUnpaidOrderLeavesTheBalance() {
        val root = openProducts()
        tapText(root, "Starter Diamonds")
        assertNotNull(findText(dialogView(), "+100"))
        assertNotNull(findText(dialogView(), "$0.99 USD"))
        tapText(dialogView(), "Cancel")
        // Cancel leaves no dialog open, so the next tap opens a fresh one.
        assertNull(latestDialog())
        tapText(root, "Starter Diamonds")
        tapText(dialogView(), "Confirm")
        val success = "Purchase successful! Your balance has been refreshed."
        waitForText(root, success)
        assertEquals("only the confirmed purchase", 1, texts(root).count { it == success })
        assertEquals("1500", balance(root))
    }

    companion object {
        const val ALICE_ID = "0f8c2d4e-1a3b-4c5d-8e9f-a1b2c3d4e5f6"
    }
}
