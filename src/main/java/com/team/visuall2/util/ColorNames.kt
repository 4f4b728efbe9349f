/*
 * Turns an RGB triple into a display name by finding the closest entry in a fixed list of named
 * colors, and separately formats the same triple as an uppercase hex string. Both functions are
 * stateless and share only the read-only palette.
 */
package com.team.visuall2.util

/**
 * Maps arbitrary RGB colors to a friendly English name via a small nearest-
 * neighbour over a fixed palette (squared Euclidean distance in RGB).
 */
internal object ColorNames {

    /**
     * One reference point of the palette; its channels are compared directly against the caller's
     * values, with no range check.
     */
    private data class NamedColor(val name: String, val red: Int, val green: Int, val blue: Int)

    private val palette = listOf(
        NamedColor("Black", 0, 0, 0),
        NamedColor("White", 255, 255, 255),
        NamedColor("Gray", 128, 128, 128),
        NamedColor("Silver", 192, 192, 192),
        NamedColor("Dark gray", 64, 64, 64),
        NamedColor("Red", 220, 20, 30),
        NamedColor("Dark red", 139, 0, 0),
        NamedColor("Maroon", 128, 0, 0),
        NamedColor("Pink", 255, 105, 180),
        NamedColor("Salmon", 250, 128, 114),
        NamedColor("Orange", 255, 140, 0),
        NamedColor("Brown", 139, 69, 19),
        NamedColor("Tan", 210, 180, 140),
        NamedColor("Gold", 255, 215, 0),
        NamedColor("Yellow", 255, 225, 25),
        NamedColor("Olive", 128, 128, 0),
        NamedColor("Lime", 60, 220, 60),
        NamedColor("Green", 30, 160, 60),
        NamedColor("Dark green", 0, 100, 0),
        NamedColor("Teal", 0, 128, 128),
        NamedColor("Cyan", 0, 200, 220),
        NamedColor("Sky blue", 100, 180, 240),
        NamedColor("Blue", 30, 80, 220),
        NamedColor("Navy", 0, 0, 128),
        NamedColor("Purple", 128, 0, 200),
        NamedColor("Violet", 180, 100, 220),
        NamedColor("Magenta", 220, 20, 200),
        NamedColor("Beige", 245, 245, 220),
    )

    /**
     * Scans every palette entry and keeps the smallest squared distance, e.g. (250, 130, 10)
     * scores 225 against Orange but 7350 against Gold, so it returns "Orange".
     */
    fun nearest(red: Int, green: Int, blue: Int): String {
        var bestName = palette.first().name
        var bestDist = Int.MAX_VALUE
        for (c in palette) {
            val dr = red - c.red
            val dg = green - c.green
            val db = blue - c.blue
            val d = dr * dr + dg * dg + db * db
            // Strict less-than means that on a tie the entry listed earlier wins.
            if (d < bestDist) {
                bestDist = d
                bestName = c.name
            }
        }
        return bestName
    }

    /**
     * Each channel becomes two uppercase hex digits, e.g. (0, 114, 178) gives "#0072B2".
     */
    fun hex(red: Int, green: Int, blue: Int): String = "#%02X%02X%02X".format(red, green, blue)
}
