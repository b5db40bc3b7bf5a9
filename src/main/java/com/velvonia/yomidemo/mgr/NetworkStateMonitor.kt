/*
 * Tracks whether the default network has validated internet access and pushes changes to
 * listeners. initialize obtains the ConnectivityManager, seeds the cached state and registers a
 * callback whose events all funnel into refreshAvailability. Cached state and delivery are guarded
 * by stateLock, and a listener that throws is skipped so the others still hear the change.
 */
package com.velvonia.yomidemo.mgr

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.CopyOnWriteArraySet

object NetworkStateMonitor {
  private lateinit var connectivityManager: ConnectivityManager

  @Volatile
  private var initialized = false

  private val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()
  private val stateLock = Any()

  @Volatile
  private var available: Boolean = true

  fun initialize(context: Context) {
    if (initialized) return

    synchronized(this) {
      if (initialized) return
      connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // The state is seeded before registration so the first callback event is compared with the
      // real state instead of the default true.
      available = currentAvailability()
      connectivityManager.registerDefaultNetworkCallback(
        object : ConnectivityManager.NetworkCallback() {
          override fun onAvailable(network: Network) {
            refreshAvailability()
          }

          override fun onLost(network: Network) {
            refreshAvailability()
          }

          override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            refreshAvailability()
          }

          override fun onUnavailable() {
            refreshAvailability()
          }
        },
      )
      initialized = true
    }
  }

  /**
   * Unlike the callback path, this notifies every listener even when the value is unchanged.
   */
  fun refresh(): Boolean {
    synchronized(stateLock) {
      val next = currentAvailability()
      publishAvailabilityLocked(next, notifyUnchanged = true)
      return next
    }
  }

  fun isNetworkAvailable(): Boolean = currentAvailability()

  fun addListener(listener: (Boolean) -> Unit) {
    synchronized(stateLock) {
      listeners += listener
      val currentAvailability = currentAvailability()
      // The listener is added first, so when the state has changed it hears the new value along
      // with the others; otherwise only the new listener is told the current value.
      if (currentAvailability != available) {
        publishAvailabilityLocked(currentAvailability, notifyUnchanged = false)
      } else {
        runCatching { listener(currentAvailability) }
      }
    }
  }

  fun removeListener(listener: (Boolean) -> Unit) {
    synchronized(stateLock) {
      listeners -= listener
    }
  }

  private fun refreshAvailability() {
    synchronized(stateLock) {
      publishAvailabilityLocked(currentAvailability(), notifyUnchanged = false)
    }
  }

  /**
   * Callers must hold stateLock.
   */
  private fun publishAvailabilityLocked(next: Boolean, notifyUnchanged: Boolean) {
    if (!notifyUnchanged && next == available) return
    available = next
    val callbacks = listeners.toList()
    callbacks.forEach { callback ->
      runCatching { callback(next) }
    }
  }

  // Treats the network as available until a ConnectivityManager has been obtained.
  private fun currentAvailability(): Boolean {
    val manager = if (::connectivityManager.isInitialized) connectivityManager else return true
    // A missing network or missing capabilities counts as unavailable. Otherwise both INTERNET and
    // VALIDATED are required.
    val network = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
      capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
  }
}
