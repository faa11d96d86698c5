/* Stand-in for HMS SafetyDetect's entry point: hands out a client for the given context. */
package com.huawei.hms.support.api.safetydetect;

import android.content.Context;

public final class SafetyDetect {
    private SafetyDetect() {
    }

    public static SafetyDetectClient getClient(Context context) {
        return new SafetyDetectClient(context);
    }
}
