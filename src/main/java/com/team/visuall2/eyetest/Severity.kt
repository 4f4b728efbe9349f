/*
 * Severity grades in declared order, so ordinal comparisons put Unknown after Severe.
 */
package com.team.visuall2.eyetest

enum class Severity {
    Normal,
    VeryMild,
    Mild,
    Moderate,
    Severe,
    Unknown,
}
