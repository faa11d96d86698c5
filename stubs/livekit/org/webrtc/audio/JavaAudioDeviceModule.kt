/*
 * Stand-in for LiveKit's WebRTC JavaAudioDeviceModule (livekit.org.webrtc.audio), whose native
 * audio code cannot load here: it keeps the record state callback, which the stand-in's
 * LocalParticipant calls when the microphone starts and stops.
 */
package livekit.org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor(internal val recordState: AudioRecordStateCallback?) {
    interface AudioRecordStateCallback {
        fun onWebRtcAudioRecordStart()
        fun onWebRtcAudioRecordStop()
    }

    class Builder internal constructor() {
        private var recordState: AudioRecordStateCallback? = null

        fun setAudioRecordStateCallback(callback: AudioRecordStateCallback) = apply { recordState = callback }

        fun createAudioDeviceModule() = JavaAudioDeviceModule(recordState)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder()
    }
}
