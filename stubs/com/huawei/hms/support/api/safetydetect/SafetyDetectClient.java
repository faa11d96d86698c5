/*
 * Stand-in for HMS SafetyDetect's client (a device service). sysIntegrity answers on the main
 * looper with a JWS, base64url header.payload.signature, whose payload carries the request's nonce
 * (base64), app id, the app's package name and the time, signed with an RSA key made for the
 * request's RS256, RS384 or RS512 alg.
 */
package com.huawei.hms.support.api.safetydetect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityRequest;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityResp;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;

public class SafetyDetectClient {
    /** The stand-in's status code for a request that it cannot serve. */
    public static final int BAD_REQUEST = 400;
    private final Context context;

    SafetyDetectClient(Context context) {
        this.context = context;
    }

    public Task<SysIntegrityResp> sysIntegrity(SysIntegrityRequest request) {
        Task<SysIntegrityResp> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                task.complete(new SysIntegrityResp(jws(request)), null);
            } catch (Exception e) {
                task.complete(null, e);
            }
        });
        return task;
    }

    private String jws(SysIntegrityRequest request) throws Exception {
        String alg = request.getAlg();
        if (alg == null || !alg.matches("RS(256|384|512)") || request.getNonce() == null) {
            throw new ApiException(BAD_REQUEST, "unsupported request");
        }
        JSONObject payload = new JSONObject()
                .put("nonce", Base64.encodeToString(request.getNonce(), Base64.NO_WRAP))
                .put("appId", request.getAppId())
                .put("apkPackageName", context.getPackageName())
                .put("timestampMs", System.currentTimeMillis());
        String signed = b64url(new JSONObject().put("alg", alg).toString()) + "." + b64url(payload.toString());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        Signature s = Signature.getInstance("SHA" + alg.substring(2) + "withRSA");
        s.initSign(g.generateKeyPair().getPrivate());
        s.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + b64url(s.sign());
    }

    private static String b64url(String text) {
        return b64url(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
