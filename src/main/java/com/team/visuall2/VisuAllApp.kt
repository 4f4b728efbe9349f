package com.team.visuall2

import android.app.Application

import com.team.visuall2.offline.PendingQueue
import com.team.visuall2.offline.Reachability
import com.team.visuall2.offline.SyncEngine

/**
 * Application-scoped bootstrap. Starts the connectivity monitor, refreshes the
 * pending queue count and kicks off a sync on launch.
 */
class VisuAllApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any activity starts, so every launch requests a sync.
        Reachability.start(this)
        PendingQueue.refreshCount(this)
        SyncEngine.syncNow(this)
    }
}
