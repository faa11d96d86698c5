package com.syvora.game

import kotlinx.coroutines.delay

/**
 * After [wait] ms, closes the room if session [s] is still current and the room is open.
 */
internal suspend fun OriginVoicePlugin.mainStopDelay(wait: Long, s: Int) {
    delay(wait)
    // A newer session began during the wait, so its room stays open.
    if (session != s) return
    if (inRoom) closeRoom("background")
}
