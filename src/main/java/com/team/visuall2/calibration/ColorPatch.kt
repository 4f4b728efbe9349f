/*
 * Four color patches, each with a lowercase display name.
 */
package com.team.visuall2.calibration

enum class ColorPatch(val displayName: String) {
    Red("red"), Green("green"), Blue("blue"), White("white")
}
