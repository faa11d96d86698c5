/*
 * Supports in-app updating. It reports the installed version, provides a cache directory for
 * downloads, compares a downloaded APK's package name, version code and signing-certificate
 * digests with the installed app, and launches the system installer on a content URI. installApk()
 * performs no checks of its own, so verification depends on calling inspectApk() on the same file
 * first. Every public method reports problems through its return value and the log rather than by
 * throwing.
 */
package com.syvora.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Self-update bridge.
 *
 * <ul>
 *  <li>getVersionCode() / getVersionName() — installed version;</li>
 *  <li>getUpdateDir() — cacheDir/updates, where downloaded APKs go;</li>
 *  <li>canInstallPackages() / openInstallPermissionSettings() — the
 *      "install unknown apps" permission;</li>
 *  <li>inspectApk() — checks package name, version and signer of a downloaded
 *      APK against the installed app;</li>
 *  <li>installApk() — hands the APK to the system installer via
 *      ACTION_VIEW, falling back to ACTION_INSTALL_PACKAGE.</li>
 * </ul>
 *
 * Authority = package + ".originupdate".
 */
public class OriginUpdaterPlugin extends GodotPlugin {
    private static final String TAG = "OriginUpdater";
    private static final String UPDATE_DIR = "updates";
    /**
     * Appended to the package name to form the FileProvider authority. It must equal the authority
     * the provider is declared under, or getUriForFile throws.
     */
    private static final String AUTHORITY_SUFFIX = ".originupdate";

    public OriginUpdaterPlugin(Godot godot) { super(godot); }

    @Override
    public String getPluginName() { return "OriginUpdater"; }

    /**
     * Prefers the Activity so that intents can start without a new task, and falls back to
     * getContext() when no Activity is attached.
     */
    private Context ctx() {
        Context a = getActivity();
        return a != null ? a : getContext();
    }

    /** Installed versionCode, clamped to the int range. */
    @UsedByGodot
    public int getVersionCode() {
        try {
            Context c = ctx();
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // getLongVersionCode also carries versionCodeMajor in its upper 32 bits. A value such
            // as 2^32 + 5 is clamped to Integer.MAX_VALUE rather than wrapping.
            long code = pi.getLongVersionCode();
            return code > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) code;
        } catch (Exception e) {
            Log.w(TAG, "getVersionCode", e);
            // Returns 0 when the version cannot be read.
            return 0;
        }
    }

    /** Installed versionName, or "" if unknown. */
    @UsedByGodot
    public String getVersionName() {
        try {
            Context c = ctx();
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "";
        } catch (Exception e) {
            Log.w(TAG, "getVersionName", e);
            return "";
        }
    }

    /** Absolute path of cacheDir/updates (created if missing). */
    @UsedByGodot
    public String getUpdateDir() {
        File dir = new File(ctx().getCacheDir(), UPDATE_DIR);
        // A failed mkdirs is only logged, and the path is still returned, so a later write into it
        // fails on the caller's side.
        if (!dir.isDirectory() && !dir.mkdirs()) Log.w(TAG, "cannot create " + dir);
        return dir.getAbsolutePath();
    }

    /**
     * Verifies a downloaded APK before install: package name, version code and
     * signer set. "" = pass; a failure code otherwise. "unreadable" is
     * returned when the archive or package info cannot be read.
     */
    @UsedByGodot
    public String inspectApk(String path, int expectedVersionCode) {
        try {
            Context c = ctx();
            PackageManager pm = c.getPackageManager();
            // Parses the archive without installing it; GET_SIGNING_CERTIFICATES fills in
            // signingInfo. The call returns null for a file that is missing or cannot be parsed.
            PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
            if (pi == null) return "unreadable";
            // gate 1: same package as the installed app
            if (!c.getPackageName().equals(pi.packageName)) return "package:" + pi.packageName;
            // gate 2: version (cheap, before the crypto)
            if (pi.getLongVersionCode() != expectedVersionCode)
                return "version:" + pi.getLongVersionCode();
            // gate 3: signer sets must intersect
            Set<String> incoming = digests(pi.signingInfo);
            // These are the installed app's own signers, digested the same way so the two sets are
            // comparable.
            Set<String> installed = digests(
                pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo);
            // If either signer set is unreadable, the check is left to the
            // system installer's own signature verification.
            if (incoming.isEmpty() || installed.isEmpty()) {
                Log.w(TAG, "signers not readable (archive " + incoming.size()
                    + ", installed " + installed.size() + ") - left to the installer");
                // An empty string here means pass, even though no signer comparison took place.
                return "";
            }
            // retainAll turns incoming into the intersection, so one shared digest is enough to
            // pass. For example, archive {A,B} and installed {B} leaves {B} and returns "".
            incoming.retainAll(installed);
            if (incoming.isEmpty()) return "signer";
            return "";
        } catch (Exception e) {
            Log.w(TAG, "inspectApk", e);
            return "unreadable";
        }
    }

    /** SHA-256 digests of the signer set (current signers or rotation history). */
    private static Set<String> digests(SigningInfo signingInfo) {
        Set<String> out = new HashSet<>();
        if (signingInfo == null) return out;
        // With several signers, the current signer set is used. With a single signer, the rotation
        // history is used, which also contains earlier certificates.
        Signature[] sigs = signingInfo.hasMultipleSigners()
            ? signingInfo.getApkContentsSigners()
            : signingInfo.getSigningCertificateHistory();
        if (sigs == null) return out;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature s : sigs) {
                StringBuilder hex = new StringBuilder();
                // md.digest resets the digest, so one instance serves every signature. Each digest
                // becomes 64 lowercase hex characters.
                for (byte b : md.digest(s.toByteArray())) hex.append(String.format("%02x", b));
                out.add(hex.toString());
            }
        } catch (Exception e) {
            // If an exception stops the loop, the digests collected so far are returned. An empty
            // set then leads inspectApk to the "left to the installer" path.
            Log.w(TAG, "digests", e);
        }
        return out;
    }

    /** Whether this app may request package installs; true if it cannot be determined. */
    @UsedByGodot
    public boolean canInstallPackages() {
        try {
            return ctx().getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            Log.w(TAG, "canInstallPackages", e);
            // Returning true when the state is unknown lets the caller go on to installApk(),
            // where the system decides.
            return true;
        }
    }

    /** Opens the system "install unknown apps" settings page for this package.
     *  Adds NEW_TASK when the context is not an Activity. */
    @UsedByGodot
    public boolean openInstallPermissionSettings() {
        try {
            Context c = ctx();
            Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + c.getPackageName()));
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(c instanceof Activity)) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(it);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "openInstallPermissionSettings", e);
            // Returns false if no settings screen could be started.
            return false;
        }
    }

    /**
     * Hands the APK to the system installer through a content:// URI from the
     * update FileProvider, granting read permission on it.
     *
     * @return "" on success; otherwise "missing:&lt;path&gt;" or an error description.
     */
    @UsedByGodot
    public String installApk(String path) {
        try {
            Context c = ctx();
            File apk = new File(path);
            // isFile is false both for a missing path and for a directory.
            if (!apk.isFile()) return "missing:" + path;

            // getUriForFile throws IllegalArgumentException if the file lies outside the paths the
            // provider is configured to share. The outer catch reports that as an error string.
            Uri uri = FileProvider.getUriForFile(c, c.getPackageName() + AUTHORITY_SUFFIX, apk);
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, which it could not read
            // otherwise.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                c.startActivity(it);
            } catch (ActivityNotFoundException notViewCapable) {
                // No activity handles the VIEW intent: fall back to ACTION_INSTALL_PACKAGE.
                Intent piIt = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
                // The fallback needs the same flags. If it also finds no handler, the exception
                // reaches the outer catch.
                piIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                c.startActivity(piIt);
            }
            // An empty string only means the installer screen was launched, not that the install
            // completed.
            return "";
        } catch (Exception e) {
            Log.w(TAG, "installApk", e);
            // Produces text such as "IllegalArgumentException: " followed by the message. A null
            // message appears as "null".
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }
}
