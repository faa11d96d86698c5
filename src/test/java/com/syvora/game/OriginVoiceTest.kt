/*
 * Exercises OriginVoicePlugin as alice, while other phones are separate LiveKit rooms joined under
 * the same room name. events() runs the main looper once and drains poll(), turning each JSON
 * event into event:value. Idling by exact delays checks the mic release and background timers to
 * the millisecond.
 */
package com.syvora.game

import com.syvora.game.OriginVoicePlugin.Companion.MAIN_STOP_DELAY_MS
import com.syvora.game.OriginVoicePlugin.Companion.MIC_RELEASE_MS
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OriginVoiceTest {
    private val host = GodotHost()
    private val voice: OriginVoicePlugin = host.plugin("OriginVoice")
    private val url = "wss://voice.test"
    /**
     * A fresh name per test, so each test's peers meet in a room of their own.
     */
    private val room = "room-" + System.nanoTime()

    /** Every event that poll() gives now, as "event:value". */
    private fun events(): List<String> {
        host.idle()
        return generateSequence { voice.poll().ifEmpty { null } }.map {
            val o = org.json.JSONObject(it)
            // emit adds at most one key beside event and id; a null identity drops that key, which
            // leaves nothing after the colon.
            o.getString("event") + ":" + (o.keys().asSequence().filter { k -> k != "event" && k != "id" }.map(o::getString).firstOrNull() ?: "")
        }.toList()
    }

    private fun joined(): List<String> {
        voice.join(url, GodotHost.token("alice", room))
        return events()
    }

    private fun peer(identity: String, mic: Boolean = false): Room = LiveKit.create(host.activity).also {
        runBlocking {
            it.connect(url, GodotHost.token(identity, room))
            it.localParticipant.setMicrophoneEnabled(mic)
        }
    }

    /** Whether [peer] hears alice's microphone. */
    private fun heard(peer: Room) = peer.remoteParticipants.values.single().trackPublications.isNotEmpty()

    @Test
    fun joinReportsTheRoomAndItsParticipants() {
        assertEquals(listOf("connected:"), joined())
        val bob = peer("bob")
        assertEquals(listOf("participant_connected:bob"), events())
        bob.disconnect()
        assertEquals(listOf("participant_disconnected:bob"), events())
        // alice joining elsewhere ends the plugin's connection; Disconnected only clears inRoom,
        // so no closed event follows.
        peer("alice")
        assertEquals(listOf("disconnected:"), events())
    }

    @Test
    fun failuresAndLeaveEndTheRoom() {
        voice.join(url, "unreadable")
        // connect throws, so failed comes first with the message, and then closeRoom adds closed
        // with reason failed.
        assertEquals(listOf("failed:unreadable token", "closed:failed"), events())
        joined()
        voice.leave()
        assertEquals(listOf("closed:leave"), events())
    }

    @Test
    fun micReleaseWaitsAndIsCancelledByOn() {
        joined()
        val bob = peer("bob")
        voice.setMicEnabled(true)
        host.idle()
        assertTrue(heard(bob))
        voice.setMicEnabled(false)
        host.idle(MIC_RELEASE_MS - 1)
        // One millisecond before the release is due, turning the mic on cancels the pending
        // release job, so a full delay later bob still hears alice.
        voice.setMicEnabled(true)
        host.idle(MIC_RELEASE_MS)
        assertTrue(heard(bob))
        voice.setMicEnabled(false)
        host.idle(MIC_RELEASE_MS)
        assertEquals(false, heard(bob))
    }

    @Test
    fun firstRecordingStartGivesOneDiag() {
        joined()
        voice.setMicEnabled(true)
        // Only the first recording start is reported; the later start below gives nothing.
        assertEquals(listOf("diag:rec_start"), events())
        voice.setMicEnabled(false)
        host.idle(MIC_RELEASE_MS)
        voice.setMicEnabled(true)
        assertEquals(listOf<String>(), events())
    }

    @Test
    fun volumeIsClampedAndReachesLaterTracks() {
        joined()
        // Set before bob joins, so the volume is stored and applied when his track is subscribed;
        // 3.5 is clamped to 2.0.
        voice.setParticipantVolume("bob", 3.5)
        peer("bob", mic = true)
        events()
        val track = voice.room!!.remoteParticipants.values.single().trackPublications.values.single().track as RemoteAudioTrack
        assertEquals(2.0, track.volume, 0.0)
        voice.setParticipantVolume("bob", -1.0)
        host.idle()
        assertEquals(0.0, track.volume, 0.0)
    }

    @Test
    fun backgroundClosesTheRoomUnlessResumedInTime() {
        joined()
        voice.onMainPause()
        host.idle(MAIN_STOP_DELAY_MS - 1)
        // Resuming 1 ms before the delay cancels the close, so nothing is emitted.
        voice.onMainResume()
        host.idle(MAIN_STOP_DELAY_MS)
        assertEquals(listOf<String>(), events())
        voice.onMainPause()
        host.idle(MAIN_STOP_DELAY_MS)
        assertEquals(listOf("closed:background"), events())
    }
}
