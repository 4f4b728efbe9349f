/*
 * Marks whether a TrialRecord belongs to screening or to the main test.
 */
package com.team.visuall2.eyetest

enum class TrialPhase { Screening, Main }
