/*
 * Runs the four plugin walkthroughs in turn on one shared GodotHost, so state a section sets, such
 * as installed HMS Core or keystore log lines, stays for the sections after it. Asynchronous calls
 * are finished by host.await or host.idle, which run the main looper. show prints each call with
 * its result, so the output reads as a transcript.
 */
package com.syvora.game

import android.content.pm.Signature
import android.util.Base64
import io.livekit.android.LiveKit
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: a short example host that loads every plugin as Godot would and calls each job once
 * with sample input, printing `Plugin.method(args) = result`. Not in the default test run:
 * `mvn -B test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val host = GodotHost()

    /**
     * Quotes strings so an empty poll result prints as "" rather than as nothing.
     */
    private fun show(call: String, result: Any?) = println("$call = " + if (result is String) "\"$result\"" else result)

    @Test
    fun start() {
        deviceGate()
        huaweiGate()
        updater()
        voice()
    }

    private fun deviceGate() {
        val gate: DeviceGatePlugin = host.plugin("DeviceGate")
        show("DeviceGate.isSupported()", gate.isSupported())
        // One valid NO_WRAP challenge and one that is not base64, to show both result shapes.
        for (challenge in listOf(Base64.encodeToString("example-challenge".toByteArray(), Base64.NO_WRAP), "not base64!")) {
            val id = gate.attest(challenge)
            show("DeviceGate.attest(\"$challenge\")", id)
            show("DeviceGate.poll($id)", host.await { gate.poll(id) })
            // Polling the same id again shows that a result is handed out only once.
            show("DeviceGate.poll($id)", gate.poll(id))
        }
        gate.warm()
        gate.warm()
        // warm returns no id to poll, so a fixed sleep gives its key work time to finish.
        Thread.sleep(1000)
        show("DeviceGate.warm() twice, keys made", ShadowLog.getLogsForTag("AndroidKeyStore").map { it.msg })
        show("keys left in AndroidKeyStore", KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size())
    }

    private fun huaweiGate() {
        val gate: OriginHuaweiGatePlugin = host.plugin("OriginHuaweiGate")
        show("OriginHuaweiGate.isAvailable() without HMS Core", gate.isAvailable())
        // 60_000_300 is above the 50_005_300 that OriginHuaweiGateTest finds enough, so
        // isAvailable turns true.
        host.installHmsCore(60_000_300)
        show("OriginHuaweiGate.isAvailable() with HMS Core 60000300", gate.isAvailable())
        val nonce = Base64.encodeToString("nonce-of-32-bytes-from-the-game!".toByteArray(), Base64.NO_WRAP)
        var id = gate.sysIntegrity(nonce)
        show("OriginHuaweiGate.sysIntegrity(\"$nonce\")", id)
        val result = host.await { gate.poll(id) }
        show("OriginHuaweiGate.poll($id)", result)
        // A JWS is header.payload.signature in base64url; index 1 is the payload, decoded with
        // URL_SAFE next.
        val payload = org.json.JSONObject(result).getString("jws").split('.')[1]
        show("  JWS payload", String(Base64.decode(payload, Base64.URL_SAFE)))
        // A valid base64 nonce of at most six bytes, far short of the 32 above, so the result is a
        // rejection.
        id = gate.sysIntegrity("c2hvcnQ=")
        show("OriginHuaweiGate.sysIntegrity(\"c2hvcnQ=\")", id)
        show("OriginHuaweiGate.poll($id)", host.await { gate.poll(id) })
        id = gate.sysIntegrity(nonce)
        // Runs the main looper so the posted sysIntegrity reply completes first; forget then drops
        // a finished result, and the poll prints empty.
        host.idle()
        gate.forget(id)
        show("OriginHuaweiGate.forget($id); poll($id)", gate.poll(id))
    }

    private fun updater() {
        val updater: OriginUpdaterPlugin = host.plugin("OriginUpdater")
        val activity = shadowOf(host.activity)
        show("OriginUpdater.getVersionCode()", updater.versionCode)
        show("OriginUpdater.getVersionName()", updater.versionName)
        val dir = updater.updateDir
        show("OriginUpdater.getUpdateDir()", dir)
        show("OriginUpdater.canInstallPackages()", updater.canInstallPackages())
        show("OriginUpdater.openInstallPermissionSettings()", updater.openInstallPermissionSettings())
        show("  started", activity.nextStartedActivity.run { "$action $data" })
        // The installed app and game-612021154.apk share this signer, while other.apk gets a
        // different one, giving one match and one mismatch.
        val ours = Signature("3082abcd01")
        host.signInstalled(ours)
        // The bytes only make the file exist; 612_021_154 is one above the installed version code
        // 612021153 that OriginUpdaterTest checks.
        val apk = File(dir, "game-612021154.apk").apply { writeBytes(byteArrayOf(0x50, 0x4b, 3, 4)) }
        host.archive(apk.path, "com.originmobile.game", 612_021_154, ours)
        show("OriginUpdater.inspectApk(\"$apk\", 612021154)", updater.inspectApk(apk.path, 612_021_154))
        val other = File(dir, "other.apk").apply { writeBytes(byteArrayOf(0x50, 0x4b, 3, 4)) }
        host.archive(other.path, "com.originmobile.game", 612_021_154, Signature("3082ffff02"))
        show("OriginUpdater.inspectApk(\"$other\", 612021154)", updater.inspectApk(other.path, 612_021_154))
        show("OriginUpdater.installApk(\"$apk\")", updater.installApk(apk.path))
        val started = activity.nextStartedActivity
        show("  started", "$started data=${started.data} flags=0x${Integer.toHexString(started.flags)}")
        show("OriginUpdater.installApk(\"$dir/none.apk\")", updater.installApk("$dir/none.apk"))
    }

    private fun voice() {
        val voice: OriginVoicePlugin = host.plugin("OriginVoice")
        val url = "wss://voice.example.invalid"
        // Idles the main looper before each poll so pending coroutines run. It ends at the first
        // empty poll, because ifEmpty turns "" into the null that stops generateSequence.
        fun events() = generateSequence { host.idle(); voice.poll().ifEmpty { null } }.forEach { show("OriginVoice.poll()", it) }
        show("OriginVoice.join(url, token(alice, lobby))", voice.join(url, GodotHost.token("alice", "lobby")))
        events()
        voice.setParticipantVolume("bob", 0.5)
        println("OriginVoice.setParticipantVolume(\"bob\", 0.5)")
        // A second LiveKit room, joined as bob in lobby, plays the other phone.
        val bob = LiveKit.create(host.activity.applicationContext)
        runBlocking {
            bob.connect(url, GodotHost.token("bob", "lobby"))
            bob.localParticipant.setMicrophoneEnabled(true)
        }
        println("(bob joins from another phone and turns on his mic)")
        events()
        // bob's volume was set before he joined, so 0.5 reaches this track through the stored
        // volumes applied when the track is subscribed.
        val track = voice.room!!.remoteParticipants.values.first().trackPublications.values.first().track
        show("  bob's track volume", (track as io.livekit.android.room.track.RemoteAudioTrack).volume)
        voice.setMicEnabled(true)
        println("OriginVoice.setMicEnabled(true)")
        events()
        voice.setMicEnabled(false)
        println("OriginVoice.setMicEnabled(false)")
        // Lets the mic release job fall due, so bob's view shows whether alice's track is still
        // published.
        host.idle(OriginVoicePlugin.MIC_RELEASE_MS)
        show("  alice's mic as bob sees it, after the release delay", bob.remoteParticipants.values.first().trackPublications.keys)
        bob.disconnect()
        println("(bob leaves)")
        events()
        voice.onMainPause()
        println("OriginVoice.onMainPause()")
        host.idle(OriginVoicePlugin.MAIN_STOP_DELAY_MS)
        events()
        show("OriginVoice.join(url, \"bad\")", voice.join(url, "bad"))
        events()
        show("OriginVoice.join(url, token(alice, lobby))", voice.join(url, GodotHost.token("alice", "lobby")))
        events()
        // The same identity connecting elsewhere ends the plugin's connection; Disconnected only
        // clears inRoom, so a disconnected event follows with no closed.
        runBlocking { LiveKit.create(host.activity).connect(url, GodotHost.token("alice", "lobby")) }
        println("(alice signs in on another phone)")
        events()
        voice.leave()
        println("OriginVoice.leave()")
        events()
    }
}
