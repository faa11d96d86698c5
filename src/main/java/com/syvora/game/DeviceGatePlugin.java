/*
 * Generates a fresh EC signing key in the Android Keystore with the caller's bytes as its
 * attestation challenge, reads back that key's certificate chain as base64 DER strings in JSON,
 * and then deletes the key. attest() decodes the challenge and starts one daemon thread per job.
 * The thread stores its JSON in the shared results map under the job id, and poll() removes it, so
 * each result is handed out once. warm() runs the same path once with a random challenge and
 * discards the output. Every failure becomes an ok:false JSON string rather than an exception
 * reaching Godot.
 */
package com.syvora.game;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device gate: produces an Android Keystore key-attestation certificate chain
 * for a fresh EC key whose attestation challenge is the caller's challenge.
 *
 * <p>{@link #attest(String)} starts a background attestation and returns an
 * integer id; {@link #poll(int)} returns its JSON result once ready (empty
 * string while pending). The result JSON is
 * {@code {"ok":true,"chain":["<der-b64>",...],"ms":<n>}} on success or
 * {@code {"ok":false,"error":"<reason>"}} on failure.
 */
public class DeviceGatePlugin extends GodotPlugin {
    private static final String TAG = "DeviceGate";
    private static final String KEYSTORE = "AndroidKeyStore";

    /**
     * Ids start at 1, and getAndIncrement keeps them unique when several Godot calls arrive at
     * once.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Worker threads write to this map and poll() removes from it on another thread, which is why
     * it is a concurrent map. An entry stays until its id is polled.
     */
    private final ConcurrentHashMap<Integer, String> results = new ConcurrentHashMap<>();
    // Ensures warm() runs at most once per plugin instance (first caller wins).
    private final AtomicBoolean warmed = new AtomicBoolean(false);

    public DeviceGatePlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "DeviceGate";
    }

    /** Start attestation in the background; returns a job id for poll(). */
    @UsedByGodot
    public int attest(final String challengeB64) {
        // The id is taken before decoding, so even a malformed challenge gets a pollable failure
        // result.
        final int id = nextId.getAndIncrement();
        final byte[] challenge;
        try {
            challenge = Base64.decode(challengeB64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            results.put(id, fail("bad-challenge", e));
            return id;
        }
        // Key generation blocks, so it runs off the caller's thread. The lambda stores the result
        // when done, and from then on poll(id) returns it.
        Thread t = new Thread(() -> results.put(id, run(challenge)), "DeviceGate-" + id);
        // As a daemon, a still-running attestation does not keep the process alive.
        t.setDaemon(true);
        t.start();
        return id;
    }

    /** The result JSON once ready, else "" (still pending). */
    @UsedByGodot
    public String poll(int id) {
        // Because remove is used, a second poll for the same id returns "", the same as a pending
        // job, so the caller must keep the first non-empty answer.
        String r = results.remove(id);
        return r == null ? "" : r;
    }

    /** Fire one throwaway background attestation with a random challenge to
     *  prime the Keystore key generation and attestation path for a later
     *  attest(). First caller wins; the resulting chain is discarded.
     *
     *  <p>The throwaway key uses the distinct {@code omwarm_} alias prefix and
     *  the thread runs at minimum priority. The key is deleted after use.
     */
    @UsedByGodot
    public void warm() {
        // compareAndSet flips the flag atomically, so of several concurrent callers exactly one
        // gets past this line.
        if (!warmed.compareAndSet(false, true)) return;
        try {
            Thread t = new Thread(() -> {
                final byte[] nonce = new byte[32];
                new SecureRandom().nextBytes(nonce);
                run(nonce, "omwarm_");
            }, "DeviceGate-warm");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } catch (Throwable ignored) {
            // never let a warmer fault disturb anything
        }
    }

    /** Run the blocking attestation; returns the result JSON. */
    private String run(final byte[] challenge) {
        return run(challenge, "omgate_");
    }

    /** Same as run(byte[]) but with a caller-chosen alias prefix, so the
     *  warm-up key is namespaced separately from a real attest(). */
    private String run(final byte[] challenge, final String aliasPrefix) {
        // The alias is the prefix plus nanoTime, for example "omgate_" followed by the digits.
        // Concurrent jobs therefore use distinct keys as long as their nanoTime readings differ.
        final String alias = aliasPrefix + System.nanoTime();
        // The "ms" figure covers keystore load, key generation and chain read.
        final long t0 = System.currentTimeMillis();
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance(KEYSTORE);
            // load(null) initialises the AndroidKeyStore, which takes no stream or password.
            ks.load(null);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
            // This requests a P-256 signing key with SHA-256. setAttestationChallenge makes the
            // keystore embed the challenge bytes in the attestation certificate it issues for this
            // key.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .build();
            kpg.initialize(spec);
            // The returned key pair is not used; only the certificate chain stored under the alias
            // matters.
            kpg.generateKeyPair();
            Certificate[] chain = ks.getCertificateChain(alias);
            if (chain == null || chain.length == 0) {
                return fail("no-chain", null);
            }
            JSONArray arr = new JSONArray();
            for (Certificate c : chain) {
                // NO_WRAP keeps each certificate on one line with no embedded newlines, in the
                // same order the keystore returned them.
                arr.put(Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP));
            }
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("chain", arr);
            out.put("ms", System.currentTimeMillis() - t0);
            return out.toString();
        } catch (Throwable t) {
            // Never crash the app over the gate; report the failure instead.
            return fail(t.getClass().getSimpleName(), t);
        } finally {
            // The finally block runs after success, after the no-chain return and after failures,
            // so the key never outlives the call. Errors from deleting the key are swallowed so
            // they cannot replace the result already computed.
            try {
                if (ks != null && ks.containsAlias(alias)) {
                    ks.deleteEntry(alias);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Truncates the error to 24 characters. For example, "IllegalArgumentException" is exactly 24
     * and stays whole, while "InvalidAlgorithmParameterException" becomes
     * "InvalidAlgorithmParamete".
     */
    private static String fail(String error, Throwable t) {
        // Only failures with a throwable are logged; "no-chain" passes null and is not logged.
        if (t != null) {
            Log.w(TAG, "attestation failed: " + error, t);
        }
        try {
            JSONObject out = new JSONObject();
            out.put("ok", false);
            out.put("error", error.length() > 24 ? error.substring(0, 24) : error);
            return out.toString();
        } catch (Exception e) {
            // This fixed string is the fallback if building the JSON object itself throws.
            return "{\"ok\":false,\"error\":\"json\"}";
        }
    }

    @UsedByGodot
    public boolean isSupported() {
        // Returns true unconditionally, so callers learn of an unsupported device only from a
        // failed attest() result.
        return true;
    }
}
