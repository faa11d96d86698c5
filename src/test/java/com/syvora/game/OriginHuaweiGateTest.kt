/*
 * Drives OriginHuaweiGatePlugin against the package manager's HMS Core entry and the SafetyDetect
 * client. sysIntegrity returns an id, and its JSON result, either a JWS or ok false with an error,
 * is collected by polling.
 */
package com.syvora.game

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OriginHuaweiGateTest {
    private val host = GodotHost()
    private val gate: OriginHuaweiGatePlugin = host.plugin("OriginHuaweiGate")
    private val nonce = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)

    private fun result(nonceB64: String): String {
        val id = gate.sysIntegrity(nonceB64)
        return host.await { gate.poll(id) }
    }

    @Test
    fun isAvailableOnlyWithRecentHmsCore() {
        assertFalse(gate.isAvailable())
        host.installHmsCore(50_005_299)
        assertFalse(gate.isAvailable())
        // The availability threshold lies between these two versions: 50_005_299 is refused and
        // 50_005_300 is accepted.
        host.installHmsCore(50_005_300)
        assertTrue(gate.isAvailable())
    }

    @Test
    fun sysIntegrityGivesJwsWithTheNonce() {
        host.installHmsCore(60_000_000)
        val out = JSONObject(result(nonce))
        assertTrue(out.toString(), out.getBoolean("ok"))
        val payload = out.getString("jws").split('.')[1]
        // The payload carries the nonce re-encoded as NO_WRAP base64, so it matches the request
        // string exactly.
        assertEquals(nonce, JSONObject(String(Base64.decode(payload, Base64.URL_SAFE))).getString("nonce"))
    }

    @Test
    fun rejectionsAreResults() {
        assertEquals("""{"ok":false,"error":"bad-nonce"}""", result("not base64!"))
        assertEquals("""{"ok":false,"error":"bad-nonce-size"}""", result(Base64.encodeToString(ByteArray(12), 0)))
        // No HMS Core is installed in this test, so the two earlier errors show the nonce is
        // checked before availability.
        assertEquals("""{"ok":false,"error":"no-hms"}""", result(nonce))
    }

    @Test
    fun forgetDropsAResult() {
        host.installHmsCore(60_000_000)
        val id = gate.sysIntegrity(nonce)
        host.idle()
        gate.forget(id)
        assertEquals("", gate.poll(id))
    }
}
