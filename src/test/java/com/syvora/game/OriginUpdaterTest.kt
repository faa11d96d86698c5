/*
 * Checks OriginUpdaterPlugin's version, update directory, install permission and install calls.
 * started reads the intents the activity launched. inspectApk is fed package manager answers set
 * through host.archive and host.signInstalled.
 */
package com.syvora.game

import android.content.Intent
import android.content.pm.Signature
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OriginUpdaterTest {
    private val host = GodotHost()
    private val updater: OriginUpdaterPlugin = host.plugin("OriginUpdater")
    /**
     * A getter, so each read pops the next intent the activity started.
     */
    private val started get() = shadowOf(host.activity).nextStartedActivity
    /**
     * updateDir comes back as an existing directory, so this file can be written while the class
     * is being built.
     */
    private val apk = File(updater.updateDir, "game.apk").apply { writeBytes(byteArrayOf(0x50, 0x4b, 3, 4)) }

    @Test
    fun versionIsTheManifests() {
        assertEquals(612021153, updater.versionCode)
        assertEquals("2026.12.02.1153", updater.versionName)
    }

    @Test
    fun updateDirIsCreatedInTheCache() {
        assertEquals(File(host.activity.cacheDir, "updates").path, updater.updateDir)
        assertTrue(File(updater.updateDir).isDirectory)
    }

    @Test
    fun installPermissionStateAndSettings() {
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(updater.canInstallPackages())
        assertTrue(updater.openInstallPermissionSettings())
        val intent = started
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.originmobile.game", intent.dataString)
    }

    @Test
    fun inspectApkChecksPackageVersionAndSigner() {
        val ours = Signature("3082aa01")
        host.signInstalled(ours)
        host.archive(apk.path, "com.originmobile.game", 7, ours)
        assertEquals("", updater.inspectApk(apk.path, 7))
        // A mismatch reports the version found in the archive: expected 8 against archive 7 gives
        // version:7.
        assertEquals("version:7", updater.inspectApk(apk.path, 8))
        host.archive(apk.path, "com.other.game", 7, ours)
        assertEquals("package:com.other.game", updater.inspectApk(apk.path, 7))
        host.archive(apk.path, "com.originmobile.game", 7, Signature("3082bb02"))
        assertEquals("signer", updater.inspectApk(apk.path, 7))
        // No archive info is registered for this path, so nothing can be read from it.
        assertEquals("unreadable", updater.inspectApk(apk.path + ".none", 7))
    }

    @Test
    fun installApkStartsTheInstallerOnAContentUri() {
        assertEquals("", updater.installApk(apk.path))
        val intent = started
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer gets a content URI under the app's originupdate authority instead of the
        // file path, with read permission granted.
        assertEquals("content://com.originmobile.game.originupdate/updates/game.apk", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A file that does not exist is reported with its path.
        assertEquals("missing:${apk.path}.none", updater.installApk(apk.path + ".none"))
    }
}
