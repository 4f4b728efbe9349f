/*
 * Runs work on source; any thrown exception yields false instead.
 */
package com.team.visuall2

import android.net.Uri

private class ExportFilteredOk(
    private val work: (Uri) -> Boolean,
    private val source: Uri,
) {
    fun invoke(): Boolean = runCatching { work(source) }.getOrDefault(false)
}
