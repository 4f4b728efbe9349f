package com.team.visuall2.capture

import com.team.visuall2.api.FilterPresetRepository

// 프리셋 저장 결과를 받지만 저장 성공과 오류 모두 무시한다.
class SelectPresetWriteCallback internal constructor() : FilterPresetRepository.WriteCallback {
    override fun onSaved() = Unit

    /**
     * The error message is dropped; a failed save leaves no trace here.
     */
    override fun onError(message: String) = Unit
}
