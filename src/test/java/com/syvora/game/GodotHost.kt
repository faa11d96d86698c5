package com.syvora.game

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.util.Base64
import com.huawei.hms.api.HuaweiApiAvailability
import java.security.Security
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Does Godot's part, and no more, for the example and the tests: an Activity, the Godot stand-in,
 * the device's keystore (the stand-in in stubs/), and every plugin that the manifest names,
 * loaded by reflection.
 */
class GodotHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val plugins: Map<String, GodotPlugin>

    init {
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        val godot = Godot(activity)
        val meta = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
        plugins = meta.keySet().filter { it.startsWith(PLUGIN) }.associate {
            val plugin = Class.forName(meta.getString(it)).getConstructor(Godot::class.java).newInstance(godot)
            it.removePrefix(PLUGIN) to plugin as GodotPlugin
        }
    }

    inline fun <reified T : GodotPlugin> plugin(name: String) = plugins.getValue(name) as T

    /** Lets [ms] pass on the main looper, running what falls due. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Polls as a game's frame loop would, idling the main looper between polls; "" after 10 s. */
    fun await(poll: () -> String): String {
        repeat(1000) {
            idle()
            val r = poll()
            if (r.isNotEmpty()) return r
            Thread.sleep(10)
        }
        return ""
    }

    /** Installs HMS Core at [version], as a phone with HMS has it. */
    fun installHmsCore(version: Long) = shadowOf(activity.packageManager).installPackage(
        PackageInfo().apply { packageName = HuaweiApiAvailability.HMS_CORE; longVersionCode = version })

    /** What the package manager reads from the archive at [path] (Robolectric cannot read APK signatures). */
    fun archive(path: String, pkg: String, version: Long, signer: Signature) =
        shadowOf(activity.packageManager).setPackageArchiveInfo(path, PackageInfo().apply {
            packageName = pkg
            longVersionCode = version
            signingInfo = signing(signer)
        })

    /** Signs the installed app with [signer]. */
    fun signInstalled(signer: Signature) {
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = signing(signer)
    }

    private fun signing(signer: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }

    companion object {
        const val PLUGIN = "org.godotengine.plugin.v2."

        /** A voice token as the game's server would issue it: a JWT for [identity] in [room]. */
        fun token(identity: String, room: String) = listOf("""{"alg":"HS256"}""",
            """{"sub":"$identity","video":{"room":"$room","roomJoin":true}}""").joinToString(".", postfix = ".unsigned") {
            Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
    }
}
