package com.team.visuall2.api

import android.content.Context
import java.util.UUID

/** A stable id of this install, made once and kept apart from the sign-in prefs. */
object DeviceIdentity {
    fun current(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences("VisuAllDevice", Context.MODE_PRIVATE)
        return prefs.getString("deviceId", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("deviceId", it).apply()
        }
    }
}
