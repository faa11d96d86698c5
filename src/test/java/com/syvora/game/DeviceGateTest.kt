/*
 * Drives DeviceGatePlugin as Godot would: attest takes a base64 challenge and returns an id, and
 * the JSON result arrives later through poll(id). Failures come back as results with ok false and
 * an error code. warm is judged by AndroidKeyStore log lines and by the keys left behind.
 */
package com.syvora.game

import android.util.Base64
import java.security.KeyStore
import java.security.Security
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DeviceGateTest {
    private val host = GodotHost()
    private val gate: DeviceGatePlugin = host.plugin("DeviceGate")
    /**
     * Created after host, whose init installs the AndroidKeyStore provider that getInstance needs;
     * load(null) must come before size().
     */
    private val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun result(challengeB64: String): JSONObject {
        val id = gate.attest(challengeB64)
        // The second poll of the same id must be empty, so each result is handed out once.
        return JSONObject(host.await { gate.poll(id) }).also { assertEquals("", gate.poll(id)) }
    }

    @Test
    fun attestGivesChainWithChallengeOnceAndDeletesKey() {
        val challenge = "challenge-of-the-game".toByteArray()
        val out = result(Base64.encodeToString(challenge, Base64.DEFAULT))
        assertTrue(out.toString(), out.getBoolean("ok"))
        val chain = out.getJSONArray("chain")
        assertEquals(2, chain.length())
        val leaf = CertificateFactory.getInstance("X.509").generateCertificate(
            Base64.decode(chain.getString(0), Base64.DEFAULT).inputStream()) as X509Certificate
        // ISO_8859_1 maps each byte to one char, so the challenge bytes are found unchanged inside
        // the extension.
        val extension = String(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17"), Charsets.ISO_8859_1)
        assertTrue(extension.contains(String(challenge, Charsets.ISO_8859_1)))
        assertEquals(0, keystore.size())
    }

    @Test
    fun failuresAreResults() {
        assertEquals("""{"ok":false,"error":"bad-challenge"}""", result("not base64!").toString())
        Security.removeProvider("AndroidKeyStore")
        assertEquals("""{"ok":false,"error":"KeyStoreException"}""", result("AAAA").toString())
    }

    @Test
    fun warmTwiceMakesOneThrowawayKey() {
        gate.warm()
        gate.warm()
        val logs = { ShadowLog.getLogsForTag("AndroidKeyStore").map { it.msg } }
        // Waits for the first log line. The sleep then gives a second key time to appear, so a
        // single entry means the second warm made none.
        host.await { logs().joinToString() }
        Thread.sleep(500)
        val made = logs()
        assertEquals(1, made.size)
        assertTrue(made[0].startsWith("generated omwarm_"))
        assertEquals(0, keystore.size())
    }
}
