/* Stand-in for io.livekit:livekit-android's tracks and track publications. */
package io.livekit.android.room.track

open class Track

/** A remote participant's audio as this room plays it, at [volume] (1.0 is unchanged). */
class RemoteAudioTrack : Track() {
    var volume = 1.0
        private set

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

class TrackPublication(val track: Track?)
