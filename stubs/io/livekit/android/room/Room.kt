/*
 * Stand-in for io.livekit:livekit-android's Room: its WebRTC core is native code that cannot load
 * here, and there is no server. Rooms live in this process: Rooms connected with the same url and
 * the room named in the token see each other as remote participants, and an identity that joins
 * again disconnects its earlier Room. The token is a JWT whose payload `sub` is the identity and
 * `video.room` the room; it is read, not verified.
 */
package io.livekit.android.room

import android.util.Base64
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject

class Room internal constructor(internal val audioDeviceModule: JavaAudioDeviceModule) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = flow
    }
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes
    val localParticipant = LocalParticipant(this)
    /** The Rooms connected to the same room, this one among them, while connected. */
    private var members: MutableList<Room>? = null

    suspend fun connect(url: String, token: String) {
        val claims = try {
            JSONObject(String(Base64.decode(token.split('.')[1], Base64.URL_SAFE)))
        } catch (e: Exception) {
            throw IllegalArgumentException("unreadable token", e)
        }
        val identity = Participant.Identity(claims.getString("sub"))
        val room = ROOMS.getOrPut(url + "#" + claims.getJSONObject("video").getString("room")) { mutableListOf() }
        room.firstOrNull { it.localParticipant.identity == identity }?.disconnect()
        localParticipant.identity = identity
        flow.tryEmit(RoomEvent.Connected(this))
        for (other in room) {
            other.addRemote(this, announce = true)
            addRemote(other, announce = false)
        }
        room += this
        members = room
    }

    fun disconnect() {
        val room = members ?: return
        members = null
        room.remove(this)
        for (other in room) {
            val me = other.remotes.remove(localParticipant.identity) ?: continue
            other.flow.tryEmit(RoomEvent.ParticipantDisconnected(other, me))
        }
        remotes.clear()
        flow.tryEmit(RoomEvent.Disconnected(this))
    }

    private fun addRemote(from: Room, announce: Boolean) {
        val rp = RemoteParticipant(from.localParticipant.identity!!)
        remotes[rp.identity!!] = rp
        if (announce) flow.tryEmit(RoomEvent.ParticipantConnected(this, rp))
        if (from.localParticipant.isMicrophoneEnabled()) subscribeMicrophone(rp)
    }

    private fun subscribeMicrophone(rp: RemoteParticipant) {
        val track = RemoteAudioTrack()
        val publication = TrackPublication(track)
        rp.publications[MICROPHONE] = publication
        flow.tryEmit(RoomEvent.TrackSubscribed(this, track, publication, rp))
    }

    internal fun publishMicrophone(on: Boolean) {
        for (other in members ?: return) {
            val me = other.remotes[localParticipant.identity] ?: continue
            if (on) other.subscribeMicrophone(me) else me.publications.remove(MICROPHONE)
        }
    }

    private companion object {
        const val MICROPHONE = "microphone"
        /** url#room to the Rooms connected to it. */
        val ROOMS = HashMap<String, MutableList<Room>>()
    }
}
