// Stand-in for Google Play services' ModuleInstall (play-services-base), whose real client asks the
// Play services app, which a Robolectric device lacks. Only the members the app calls. The optional
// modules it is asked about (the ML Kit subject segmenter stand-in) ship inside the app, so they are
// always available and an install completes at once.
package com.google.android.gms.common.moduleinstall

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object ModuleInstall {
    fun getClient(context: Context): ModuleInstallClient = ModuleInstallClient()
}

class ModuleInstallClient internal constructor() {
    fun areModulesAvailable(vararg apis: OptionalModuleApi): Task<ModuleAvailabilityResponse> =
        Tasks.forResult(ModuleAvailabilityResponse(true))

    fun installModules(request: ModuleInstallRequest): Task<Void> {
        request.listener?.onInstallStatusUpdated(
            ModuleInstallStatusUpdate(ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED, 0, null),
        )
        return Tasks.forResult(null)
    }
}

class ModuleAvailabilityResponse(private val available: Boolean) {
    fun areModulesAvailable(): Boolean = available
}

class ModuleInstallRequest private constructor(
    val apis: List<OptionalModuleApi>,
    val listener: InstallStatusListener?,
) {
    class Builder internal constructor() {
        private val apis = mutableListOf<OptionalModuleApi>()
        private var listener: InstallStatusListener? = null
        fun addApi(api: OptionalModuleApi) = apply { apis += api }
        fun setListener(listener: InstallStatusListener) = apply { this.listener = listener }
        fun build() = ModuleInstallRequest(apis.toList(), listener)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface InstallStatusListener {
    fun onInstallStatusUpdated(update: ModuleInstallStatusUpdate)
}

class ModuleInstallStatusUpdate(
    val installState: Int,
    val errorCode: Int,
    val progressInfo: ProgressInfo?,
) {
    object InstallState {
        const val STATE_COMPLETED = 4
        const val STATE_CANCELED = 5
        const val STATE_FAILED = 6
    }

    class ProgressInfo(val bytesDownloaded: Long, val totalBytesToDownload: Long)
}
