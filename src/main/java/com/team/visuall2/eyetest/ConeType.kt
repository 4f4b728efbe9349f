/*
 * Three cone types; each folderName equals its constant's own name.
 */
package com.team.visuall2.eyetest

enum class ConeType(val folderName: String) {
    Protan("Protan"),
    Deutan("Deutan"),
    Tritan("Tritan")
}
