package com.syvora.game

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.RemoteAudioTrack

/** Stores the volume for [identity] (NaN becomes 1.0, else clamped to 0.0..2.0) and applies it to their audio tracks. */
internal suspend fun OriginVoicePlugin.setVolume(v: Double, identity: String) {
    // For example, 3.5 becomes 2.0 and -1.0 becomes 0.0.
    val vol = if (v.isNaN()) 1.0 else v.coerceIn(0.0, 2.0)
    // Stored before the room checks, so it is kept even when nothing is applied now.
    volumes[identity] = vol
    val r = room ?: return
    if (!inRoom) return
    val rp = r.remoteParticipants[Participant.Identity(identity)] ?: return
    for (pub in rp.trackPublications.values) {
        // Null or non-audio tracks are skipped.
        val audioTrack = pub.track as? RemoteAudioTrack ?: continue
        audioTrack.setVolume(vol)
    }
}
