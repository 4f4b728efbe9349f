/*
 * Tracks whether the device has a default network and starts a sync on the offline-to-online edge.
 * start registers one default-network callback: onAvailable posts SyncEngine.syncNow to the main
 * thread only when previously offline, and onLost recomputes the flag.
 */
package com.team.visuall2.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

// Network edge detection through the default network callback; a sync is started
// when the device comes back online.
object Reachability {

    /**
     * Written from the callback thread and read elsewhere.
     */
    @Volatile
    var isOnline = true
        private set

    private val mainHandler = Handler(Looper.getMainLooper())
    private var started = false

    fun start(context: Context) {
        // Prevents registering duplicate callbacks on repeated calls.
        if (started) return
        started = true
        val appContext = context.applicationContext
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        isOnline = cm.activeNetwork != null
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val wasOnline = isOnline
                isOnline = true
                if (!wasOnline) {
                    mainHandler.post { SyncEngine.syncNow(appContext) }
                }
            }

            override fun onLost(network: Network) {
                // Rechecks rather than assuming offline, since another network may remain.
                isOnline = cm.activeNetwork != null
            }
        })
    }
}
