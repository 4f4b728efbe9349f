/*
 * Forwards a pair of integers to FileViewerActivity.pickSubject in the same order.
 */
package com.team.visuall2

private class PickSubjectHandler(
    private val receiver: FileViewerActivity,
) : (Int, Int) -> Unit {
    override fun invoke(first: Int, second: Int) {
        receiver.pickSubject(first, second)
    }
}
