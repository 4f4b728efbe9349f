package com.team.visuall2.capture.state

/**
 * Which contrast preview the live feed shows.
 *
 * [OFF] raw feed; [GLOBAL] a whole-frame remap; [SUBJECT] each selected subject
 * enhanced locally.
 */
enum class CaptureFilterMode {
    /**
     * An enum holds one value, so the modes never combine.
     */
    OFF,
    GLOBAL,
    SUBJECT,
}
