package com.team.visuall2.filter

/** Where a filter comes from. */
enum class FilterSource { MANUAL, CURATED, NORMAL_RESULT }
