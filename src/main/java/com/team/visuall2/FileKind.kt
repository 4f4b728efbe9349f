/*
 * Five file categories, with NONE and UNSUPPORTED beside image, video and PDF.
 */
package com.team.visuall2

internal enum class FileKind { NONE, IMAGE, VIDEO, PDF, UNSUPPORTED }
