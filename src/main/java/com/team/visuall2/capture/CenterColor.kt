package com.team.visuall2.capture

// 중심 색상의 hex 문자열, ARGB 값, 색 이름과 인지되는 색 이름을 담는다.
data class CenterColor(val hex: String, val argb: Int, val name: String, val perceivedName: String?)
