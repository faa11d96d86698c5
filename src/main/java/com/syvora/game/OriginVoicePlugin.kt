package com.syvora.game

import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONObject

/**
 * Voice chat over LiveKit. join() returns an id and poll() hands out the room's events as JSON,
 * {"event":"<name>","id":<join id>,...}: connected, participant_connected and
 * participant_disconnected with the identity, disconnected, failed with the error, closed with
 * the reason, and diag with what. Coroutines run on the main thread.
 */
class OriginVoicePlugin(godot: Godot) : GodotPlugin(godot) {
    internal var room: Room? = null
    internal var inRoom = false
    /** The id of the current join; events of an earlier room are dropped. */
    internal var session = 0
    /** Identity to volume, applied now and to tracks that arrive later. */
    internal val volumes = HashMap<String, Double>()
    internal var recBroken = false
    internal var recStartSeen = false

    private val scope = MainScope()
    private val events = ConcurrentLinkedQueue<String>()
    private var roomEvents: Job? = null
    private var micRelease: Job? = null
    private var mainStop: Job? = null

    private val recordState = object : JavaAudioDeviceModule.AudioRecordStateCallback {
        override fun onWebRtcAudioRecordStart() {
            scope.launch { this@OriginVoicePlugin.onWebRtcAudioRecordStart() }
        }

        override fun onWebRtcAudioRecordStop() {}
    }

    override fun getPluginName() = "OriginVoice"

    /** Connects to the room that [token] names at [url]; returns the join id. */
    @UsedByGodot
    fun join(url: String, token: String): Int {
        closeRoom("rejoin")
        val id = ++session
        val r = LiveKit.create(context, overrides = LiveKitOverrides(audioOptions = AudioOptions(
            javaAudioDeviceModuleCustomizer = { it.setAudioRecordStateCallback(recordState) })))
        room = r
        // Subscribes before connect() so that no event of this room is missed.
        roomEvents = scope.launch(start = CoroutineStart.UNDISPATCHED) { openRoomEvents(r, id) }
        scope.launch {
            try {
                r.connect(url, token)
            } catch (e: Exception) {
                if (room !== r) return@launch
                emit("failed", "error", e.message ?: e.javaClass.simpleName)
                closeRoom("failed")
            }
        }
        return id
    }

    @UsedByGodot
    fun leave() = closeRoom("leave")

    /** On at once; off after [MIC_RELEASE_MS], unless turned on again before then. */
    @UsedByGodot
    fun setMicEnabled(on: Boolean) {
        val r = room ?: return
        micRelease?.cancel()
        if (on) scope.launch { r.localParticipant.setMicrophoneEnabled(true) }
        else micRelease = scope.launch { scheduleMicRelease(MIC_RELEASE_MS, r) }
    }

    @UsedByGodot
    fun setParticipantVolume(identity: String, volume: Double) {
        scope.launch { setVolume(volume, identity) }
    }

    /** The next event as JSON, else "". */
    @UsedByGodot
    fun poll(): String = events.poll() ?: ""

    /** The room closes after [MAIN_STOP_DELAY_MS] in the background. */
    override fun onMainPause() {
        mainStop?.cancel()
        mainStop = scope.launch { mainStopDelay(MAIN_STOP_DELAY_MS, session) }
    }

    override fun onMainResume() {
        mainStop?.cancel()
    }

    internal fun closeRoom(reason: String) {
        val r = room ?: return
        room = null
        inRoom = false
        roomEvents?.cancel()
        micRelease?.cancel()
        r.disconnect()
        emit("closed", "reason", reason)
    }

    internal suspend fun releaseMic(room: Room) {
        room.localParticipant.setMicrophoneEnabled(false)
    }

    internal fun diag(what: String) = emit("diag", "what", what)

    internal fun onRoomEvent(id: Int, r: Room, event: RoomEvent) {
        if (id != session || r !== room) return
        when (event) {
            is RoomEvent.Connected -> {
                inRoom = true
                emit("connected")
            }
            is RoomEvent.Disconnected -> {
                inRoom = false
                emit("disconnected")
            }
            is RoomEvent.ParticipantConnected ->
                emit("participant_connected", "identity", event.participant.identity?.value)
            is RoomEvent.ParticipantDisconnected ->
                emit("participant_disconnected", "identity", event.participant.identity?.value)
            is RoomEvent.TrackSubscribed -> {
                val volume = volumes[event.participant.identity?.value] ?: return
                (event.track as? RemoteAudioTrack)?.setVolume(volume)
            }
            else -> {}
        }
    }

    private fun emit(event: String, key: String? = null, value: Any? = null) {
        val o = JSONObject().put("event", event).put("id", session)
        if (key != null) o.put(key, value)
        events.add(o.toString())
    }

    companion object {
        /** How long the mic stays open after "off", so that a quick "on" keeps it. */
        const val MIC_RELEASE_MS = 3_000L
        /** How long the app may stay in the background before the room closes. */
        const val MAIN_STOP_DELAY_MS = 30_000L
    }
}
