package com.syvora.game

import io.livekit.android.room.Room
import kotlinx.coroutines.delay

/**
 * Releases the microphone of [room] after [wait] ms.
 */
internal suspend fun OriginVoicePlugin.scheduleMicRelease(wait: Long, room: Room) {
    delay(wait)
    // Skipped if the coroutine is cancelled during the delay.
    releaseMic(room)
}
