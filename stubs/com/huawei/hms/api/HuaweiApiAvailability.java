/*
 * Stand-in for HMS Core's com.huawei.hms.api.HuaweiApiAvailability: reads the installed HMS Core
 * package and its version from the PackageManager.
 */
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class HuaweiApiAvailability {
    public static final String HMS_CORE = "com.huawei.hwid";
    public static final int SUCCESS = 0, SERVICE_MISSING = 1, SERVICE_VERSION_UPDATE_REQUIRED = 2;
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /** SUCCESS when HMS Core is installed at minVersion or newer. */
    public int isHuaweiMobileServicesAvailable(Context context, int minVersion) {
        try {
            long v = context.getPackageManager().getPackageInfo(HMS_CORE, 0).getLongVersionCode();
            return v >= minVersion ? SUCCESS : SERVICE_VERSION_UPDATE_REQUIRED;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
