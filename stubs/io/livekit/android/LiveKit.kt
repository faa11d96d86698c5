/*
 * Stand-in for the entry point of io.livekit:livekit-android 2.x (LiveKit, LiveKitOverrides,
 * AudioOptions): creates an in-process Room whose audio device module the audio options customize.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room {
        val builder = JavaAudioDeviceModule.builder(appContext)
        overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(builder)
        return Room(builder.createAudioDeviceModule())
    }
}

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

class AudioOptions(val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null)
