/*
 * Requests a HMS SafetyDetect system-integrity verdict, a signed JWS carrying the caller's nonce,
 * and hands it back to Godot through the same id-and-poll protocol as the keystore gate.
 * sysIntegrity() validates the nonce and posts run() to the main looper. run() checks the HMS
 * version, issues the request, and stores the outcome from the task's completion listener. All
 * writes go through put(), which caps the shared results map. poll() removes a result and forget()
 * drops one.
 */
package com.syvora.game;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityRequest;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityResp;
import com.huawei.hms.support.api.safetydetect.SafetyDetect;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

/**
 * Huawei integrity gate: the HMS SafetyDetect SysIntegrity counterpart of
 * {@link DeviceGatePlugin}.
 *
 * <p>Produces a SafetyDetect {@code SysIntegrity} JWS. The caller's challenge
 * is used as the JWS nonce. The app id and algorithm are passed explicitly.
 * {@link #isAvailable()} probes for HMS; {@link #sysIntegrity(String)} returns
 * an integer id; {@link #poll(int)} returns the result JSON.
 *
 * Result JSON: {@code {"ok":true,"jws":"<jws>","ms":<n>}} on success, or
 * {@code {"ok":false,"error":"<code>"}} on failure.
 */
public class OriginHuaweiGatePlugin extends GodotPlugin {
    private static final String TAG = "OriginHuaweiGate";
    private static final String APP_ID = "YOUR_AGC_APP_ID";
    /**
     * The minimum HMS core version passed to the availability check.
     */
    private static final int HMS_MIN = 50005300;
    /**
     * Inclusive byte bounds for the decoded nonce. A 32-byte nonce passes, while 12 or 80 bytes is
     * rejected before any HMS call.
     */
    private static final int NONCE_MIN = 16, NONCE_MAX = 66;
    private static final int RESULTS_MAX = 16;

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final ConcurrentHashMap<Integer, String> results = new ConcurrentHashMap<>();

    public OriginHuaweiGatePlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "OriginHuaweiGate";
    }

    /** True only when the HMS core is present and usable on this device. */
    @UsedByGodot
    public boolean isAvailable() {
        // Catching Throwable rather than Exception also turns errors into false.
        try {
            Context c = appContext();
            return c != null && hmsUsable(c);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Start the SysIntegrity call; returns a job id to poll(). The argument is
     *  the base64 JWS nonce. */
    @UsedByGodot
    public int sysIntegrity(final String nonceB64) {
        // The id is allocated first so that every early rejection still has a result to poll.
        final int id = nextId.getAndIncrement();
        final byte[] nonce;
        try {
            nonce = Base64.decode(nonceB64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            put(id, fail("bad-nonce", null));
            return id;
        }
        // For example, base64 of 16 bytes is 24 characters and is the smallest input accepted.
        if (nonce.length < NONCE_MIN || nonce.length > NONCE_MAX) {
            put(id, fail("bad-nonce-size", null));
            return id;
        }
        // t0 is taken here, so "ms" includes the wait in the main-thread queue as well as the HMS
        // round trip.
        final long t0 = System.currentTimeMillis();
        try {
            // The HMS call is issued on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> run(id, nonce, t0));
        } catch (Throwable t) {
            put(id, fail(t.getClass().getSimpleName(), t));
        }
        return id;
    }

    /** The result JSON once ready, else "" (still pending). */
    @UsedByGodot
    public String poll(int id) {
        // Removes the result, so each result is returned only once, and an unknown or already-read
        // id returns "".
        String r = results.remove(id);
        return r == null ? "" : r;
    }

    /** Drop a pending or finished result without reading it. */
    @UsedByGodot
    public void forget(int id) {
        // This does not stop a running call. If the job is still pending, its listener stores the
        // result later, and it stays until polled or cleared by put().
        results.remove(id);
    }

    /** Runs on the main thread: dispatches the HMS call and stores its result
     *  from the completion listener. */
    private void run(final int id, final byte[] nonce, final long t0) {
        try {
            Context c = appContext();
            if (c == null) { put(id, fail("no-context", null)); return; }
            // Availability is checked again here, so a job started without calling isAvailable()
            // fails with "no-hms" instead of calling into SafetyDetect.
            if (!hmsUsable(c)) { put(id, fail("no-hms", null)); return; }

            SysIntegrityRequest req = new SysIntegrityRequest();
            req.setNonce(nonce);
            req.setAppId(APP_ID);
            req.setAlg("RS256");
            // sysIntegrity returns a Task immediately; its outcome is delivered only to the
            // listener below.
            Task<SysIntegrityResp> task = SafetyDetect.getClient(c).sysIntegrity(req);
            // Every path stores exactly one result: canceled, failed with a code, or succeeded
            // with a JWS. Exceptions thrown inside the listener are caught so the job still ends
            // with a result.
            task.addOnCompleteListener(t -> {
                try {
                    if (t.isCanceled()) put(id, fail("canceled", null));
                    else if (!t.isSuccessful()) {
                        Exception e = t.getException();
                        put(id, fail(code(e), e));
                    } else {
                        SysIntegrityResp resp = t.getResult();
                        // A null response and an empty JWS are both reported as "empty-result".
                        String jws = resp == null ? null : resp.getResult();
                        if (jws == null || jws.isEmpty()) put(id, fail("empty-result", null));
                        else put(id, ok(jws, t0));
                    }
                } catch (Throwable re) {
                    put(id, fail(re.getClass().getSimpleName(), re));
                }
            });
        } catch (Throwable t) {
            put(id, fail(t.getClass().getSimpleName(), t));
        }
    }

    private static boolean hmsUsable(Context c) {
        // A return of 0 means success; any other status counts as unusable.
        return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(c, HMS_MIN) == 0;
    }

    /** Store a result; once RESULTS_MAX results are pending, all of them are
     *  cleared first so uncollected results cannot pile up. */
    private void put(int id, String json) {
        // After a clear, earlier ids poll as "" indefinitely, exactly like pending jobs. The 17th
        // put with 16 results waiting therefore leaves only itself in the map.
        if (results.size() >= RESULTS_MAX) results.clear();
        results.put(id, json);
    }

    private Context appContext() {
        // getActivity() can be null when the plugin is not attached, and run() reports that as
        // "no-context".
        Activity a = getActivity();
        return a == null ? null : a.getApplicationContext();
    }

    /** A short failure code from an exception: the HMS status code for
     *  ApiException, otherwise the exception's class name. */
    private static String code(Exception e) {
        if (e instanceof ApiException)
            return "hms:" + ((ApiException) e).getStatusCode();
        // If e is null, the code is "error".
        return e == null ? "error" : e.getClass().getSimpleName();
    }

    /**
     * The JWS is stored untruncated; only failure codes are shortened.
     */
    private static String ok(String jws, long t0) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("jws", jws);
            o.put("ms", System.currentTimeMillis() - t0);
            return o.toString();
        } catch (Exception e) {
            return fail("json", null);
        }
    }

    private static String fail(String error, Throwable t) {
        if (t != null) Log.w(TAG, "sysIntegrity: " + error, t);
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            // Truncates the error to 20 characters, so "IllegalStateException" (21) becomes
            // "IllegalStateExceptio". Short codes such as "empty-result" stay whole.
            o.put("error", error.length() > 20 ? error.substring(0, 20) : error);
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"json\"}";
        }
    }
}
