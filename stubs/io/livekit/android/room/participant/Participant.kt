/*
 * Stand-in for io.livekit:livekit-android's participants. The local participant's microphone
 * starts and stops recording through the room's audio device module and publishes to, or
 * unpublishes from, the other participants of the room.
 */
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.TrackPublication

open class Participant(identity: Identity?) {
    @JvmInline
    value class Identity(val value: String)

    var identity = identity
        internal set
    internal val publications = LinkedHashMap<String, TrackPublication>()
    val trackPublications: Map<String, TrackPublication> get() = publications
}

class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    private var microphone = false

    fun isMicrophoneEnabled() = microphone

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (enabled == microphone) return true
        microphone = enabled
        val recordState = room.audioDeviceModule.recordState
        if (enabled) recordState?.onWebRtcAudioRecordStart() else recordState?.onWebRtcAudioRecordStop()
        room.publishMicrophone(enabled)
        return true
    }
}
