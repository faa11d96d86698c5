package com.syvora.game

/**
 * Marks the recorder as working again and reports the first recording start once.
 */
internal suspend fun OriginVoicePlugin.onWebRtcAudioRecordStart() {
    // Cleared on every start, before the once-only check, so later starts still reset it.
    recBroken = false
    if (recStartSeen) return
    recStartSeen = true
    diag("rec_start")
}
